package GUI.Layouts;

import VNPObjects.Edizione;
import VNPObjects.Testata;

import GarleNo.VNPDatabaseCenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the home layouts: holds the editions of the current heading and loads them from the
 * urlEdizioni setting.
 */
public abstract class LayoutParent extends RelativeLayout {

	protected ProgressDialog progress = null;
	protected Testata currentHeading = null;
	protected TextView changeEdition = null;
	protected List<Edizione> edizioni = null;
	protected BaseAdapter adapter = null;
	/**
	 * new Handler() binds to the thread that builds the layout, so posted work runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	public LayoutParent(Context context) {
		super(context);
	}

	public LayoutParent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutParent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Fetches the editions of currentHeading on a background thread, then calls reloadCarousel on
	 * the UI thread. The list is saved, so without connection the last one received is shown; when
	 * nothing arrives the previous list (or an empty one) is kept.
	 */
	protected void loadCurrentHeading() {
		// The heading is captured now, so the thread uses the heading current at call time even if
		// currentHeading changes later.
		final Testata heading = this.currentHeading;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentRequest request = new ContentRequest();
				// "$1" becomes the heading directory. If the setting is missing, the URL is empty.
				request.url = VNPDatabaseCenter.getInstance().getSetting("urlEdizioni", "")
						.toString().replace("$1", heading.getDirectory());
				request.mime = MIME.JSON;
				request.save = ContentRequest.FileSystemStates.SAVE;
				request.redownloadIfConnected = true;
				// The request is synchronous, which is why it runs on its own thread.
				request.syncRequest = true;
				Object result = ContentCenter.getInstance().newRequest(request);

				List<Edizione> loaded = null;
				// Only a wrapped JSONArray counts as a response. Anything else leaves loaded null,
				// so the previous list stays.
				if (result instanceof ContentRequestJSONCallback.JSONWrapper
						&& ((ContentRequestJSONCallback.JSONWrapper) result).getWrappedObject() instanceof JSONArray) {
					JSONArray array = ((ContentRequestJSONCallback.JSONWrapper) result).getArray();
					loaded = new ArrayList<Edizione>();
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject editionJson = array.getJSONObject(i);
							Edizione edizione = new Edizione(editionJson.getString("key"), editionJson.optString("label"),
									editionJson, heading, editionJson.optString("thumb"));
							// A stored edition (owned, downloaded) is refreshed and keeps its row up to date
							Edizione stored = VNPDatabaseCenter.getInstance().getEdition(heading, edizione);
							if (stored != null) {
								stored.updateFromJSON(editionJson);
								stored.save();
								edizione = stored;
							}
							loaded.add(edizione);
						} catch (JSONException e) {
							Develop.log(LayoutParent.class, "Edizione non valida: " + e.getMessage());
						}
					}
				}
				Develop.log(LayoutParent.class, "Edizioni di " + heading.getDirectory() + ": "
						+ (loaded == null ? "nessuna risposta" : loaded.size()));

				final List<Edizione> newList = loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (newList != null) {
							edizioni = newList;
						} else if (edizioni == null) {
							edizioni = new ArrayList<Edizione>();
						}
						reloadCarousel();
					}
				});
			}
		}).start();
	}

	protected abstract void reloadCarousel();

	public abstract void unload();
}
