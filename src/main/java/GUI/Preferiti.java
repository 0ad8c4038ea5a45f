package GUI;

import Configs.ConfigsWithDefaults;

import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VNPObjects.Thumbable;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Events.ItemVisibleEvent;
import garriRel.Helper.Develop;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab dei preferiti: edizioni e pagine salvate, come CarouselThumb in una ExtendedGallery.<br>
 * Una pressione lunga mostra (o nasconde) i bottoni di eliminazione; un tocco apre il preferito.
 */
@SuppressWarnings("deprecation")
public class Preferiti extends Tab {

	private VNPDatabaseCenter databaseInstance = null;
	private ExtendedGallery gallery = null;
	private BaseAdapter adapter = null;
	private final List<Thumbable> preferiti = new ArrayList<Thumbable>();
	private boolean modifica = false;
	private Bitmap backgroundBmp = null;

	public Preferiti(Context context) {
		super(context, "preferiti");
		init();
	}

	@Override
	public void init() {
		databaseInstance = VNPDatabaseCenter.getInstance();

		/* Background */
		ContentRequest request = new ContentRequest();
		// The background is chosen by the orientation at init time only.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		request.url = (String) databaseInstance.getSetting(landscape ? ConfigsWithDefaults.BGPREFERITILAND : ConfigsWithDefaults.BGPREFERITI);
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		backgroundBmp = (Bitmap) ContentCenter.getInstance().newRequest(request);
		ImageView background = new ImageView(getContext());
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		background.setImageBitmap(backgroundBmp);
		addView(background, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		preferiti.clear();
		// The adapter reads this list, and deletions remove entries from it.
		preferiti.addAll(databaseInstance.getPreferiti());
		Develop.log(this.getClass(), "PREFERITI " + preferiti.size());

		gallery = new ExtendedGallery(getContext());
		gallery.setSpacing(UnitUtils.dpToPX(10));
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return preferiti.size();
			}

			@Override
			public Object getItem(int position) {
				return preferiti.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Before the first layout the gallery's height is 0, so 300dp is used instead. The
				// width is two thirds of the height, so 300 gives 200.
				int height = gallery.getHeight() > 0 ? gallery.getHeight() : UnitUtils.dpToPX(300);
				int width = height * 2 / 3;
				// Senza adapter il thumb non chiede un nuovo getView quando l'immagine arriva:
				// l'ImageThumb si aggiorna da solo
				CarouselThumb<Thumbable> thumb = new CarouselThumb<Thumbable>(getContext(), width, height, null, preferiti.get(position));
				// Gallery vuole i propri LayoutParams (il container del thumb ha 10px di margine per lato)
				thumb.setLayoutParams(new Gallery.LayoutParams(width + 20, height));
				// New thumbs follow the current edit mode, including those created after the long
				// press.
				if (modifica)
					thumb.showDeleteButton();
				thumb.visibilityStateChanged(new ItemVisibleEvent(Preferiti.this, true));
				return thumb;
			}
		};
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap that deleted a favourite doesn't also open one.
				if (!eliminaSelezionati())
					apri(preferiti.get(position));
			}
		});
		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the thumbs currently attached to the gallery are switched here. Thumbs
				// created later take the mode in getView.
				modifica = !modifica;
				for (int i = 0; i < gallery.getChildCount(); i++) {
					if (gallery.getChildAt(i) instanceof CarouselThumb) {
						CarouselThumb<?> thumb = (CarouselThumb<?>) gallery.getChildAt(i);
						if (modifica)
							thumb.showDeleteButton();
						else
							thumb.hideDeleteButton();
					}
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(0, UnitUtils.dpToPX(20), 0, UnitUtils.dpToPX(20));
		addView(gallery, params);
	}

	/**
	 * Il bottone di eliminazione consuma il tocco (la gallery non riceve il click) e segna il thumb
	 * con un click postato: il controllo e' postato dopo di lui.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The touch is dispatched first, so the delete button can mark its thumb before the posted
		// check runs.
		boolean result = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			post(new Runnable() {
				@Override
				public void run() {
					eliminaSelezionati();
				}
			});
		}
		return result;
	}

	/**
	 * Rimuove i preferiti il cui bottone di eliminazione e' stato premuto
	 * @return true se ne ha rimosso almeno uno
	 */
	private boolean eliminaSelezionati() {
		// gallery is null after unload, so a check posted late does nothing.
		if (gallery == null)
			return false;
		boolean eliminato = false;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			if (gallery.getChildAt(i) instanceof CarouselThumb) {
				CarouselThumb<?> thumb = (CarouselThumb<?>) gallery.getChildAt(i);
				if (thumb.isClickedOnDeleteButton()) {
					thumb.setClickedOnDeleteButton(false);
					Thumbable preferito = thumb.getObject();
					Develop.log(this.getClass(), "ELIMINA " + preferito);
					databaseInstance.removePreferito(preferito);
					// The favourite is removed from both the database and the list. The adapter is
					// notified once, after the loop.
					preferiti.remove(preferito);
					eliminato = true;
				}
			}
		}
		if (eliminato)
			adapter.notifyDataSetChanged();
		return eliminato;
	}

	/**
	 * Apre il preferito nel lettore: una pagina alla sua pagina, un'edizione alla prima
	 */
	private void apri(Thumbable preferito) {
		if (preferito instanceof Pagina)
			PaperView.getInstance().openPage((Pagina) preferito);
		else
			PaperView.getInstance().openEdition((Edizione) preferito);
	}

	@Override
	public void unload() {
		if (gallery != null) {
			for (int i = 0; i < gallery.getChildCount(); i++) {
				if (gallery.getChildAt(i) instanceof CarouselThumb)
					((CarouselThumb<?>) gallery.getChildAt(i)).unload();
			}
		}
		// Nulling gallery turns later eliminaSelezionati calls into no-ops.
		gallery = null;
		removeAllViews();
		// The bitmap is released only after the views that showed it are removed.
		ContentCenter.getInstance().release(backgroundBmp);
		backgroundBmp = null;
	}
}
