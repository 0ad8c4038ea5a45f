package GUI.Layouts;

import GUI.ExtendedGallery;
import GUI.Home;

import VNPObjects.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;

import java.util.ArrayList;
import java.util.List;

import mio.prova.corcomo2.VNPApplication;

/**
 * Home layout with one Layout2Page per edition of the current heading, one page per fling.
 */
public class Layout2 extends LayoutParent implements ListObjectAdapterDelegate<Edizione> {

	private ImageView background = null;
	private Bitmap backgroundBmp = null;
	private ExtendedGallery pager = null;
	private final List<Layout2Page> pages = new ArrayList<Layout2Page>();

	/**
	 * Same signature as Layout3; this layout has no layout switch, so it keeps no reference to
	 * the Home.
	 */
	public Layout2(Context context, Home parent) {
		super(context);
		this.init();
	}

	private void init() {
		Develop.log(this.getClass(), "home layout2");
		// Dismissed in reloadCarousel once the editions are set
		progress = new ProgressDialog(UniversalGetter.getContext());
		progress.setMessage((String) VNPDatabaseCenter.getInstance().getSetting("strCaricamento"));
		progress.show();

		currentHeading = VNPApplication.getInstance().getCurrentHeading();

		this.background = new ImageView(this.getContext());
		ContentRequest request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("backgroundHome");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		this.backgroundBmp = (Bitmap) ContentCenter.getInstance().newRequest(request);
		this.background.setScaleType(ScaleType.CENTER_CROP);
		this.background.setImageBitmap(this.backgroundBmp);
		this.addView(this.background, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		this.pager = new ExtendedGallery(this.getContext());
		this.addView(this.pager, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		this.loadCurrentHeading();
	}

	@Override
	protected void reloadCarousel() {
		unloadPages();
		this.adapter = new ListObjectAdapter<Edizione>(UniversalGetter.getContext(), this, this.edizioni);
		this.pager.setAdapter(this.adapter);
		if (this.progress != null)
			this.progress.dismiss();
	}

	@Override
	public void initView(int position, View itemView, Edizione item) {
		Layout2Page page = new Layout2Page(UniversalGetter.getContext(), item);
		pages.add(page);
		((ViewGroup) itemView).addView(page, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void unloadPages() {
		for (Layout2Page page : pages)
			page.unload();
		pages.clear();
	}

	@Override
	public void unload() {
		unloadPages();
		this.removeAllViews();
		ContentCenter.getInstance().release(this.backgroundBmp);
	}
}
