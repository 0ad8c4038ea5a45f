/*
 * Shows a placeholder spinner, then one bitmap fetched through ContentCenter for a url, scaled to
 * optional bounds. load builds a ContentRequest whose result arrives either as the return value or
 * through its callbacks, and each path hands the bitmap to setImage. setImage swaps the bitmap
 * into the ImageView on the handler's thread. A per-load counter makes callbacks from earlier
 * loads do nothing, and the loaded flag blocks repeat requests until unload or setUrl clears it.
 * On a failed or empty download the thumb retries, first with the same url and then with a
 * fallback url read from the database settings.
 */
package GUI;

import VNPObjects.Thumbable;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Utils.UnitUtils;

public class ImageThumb<T extends Thumbable> extends Thumb<T> {

	private ProgressBar loadingWidget = null;
	private ImageView image = null;
	private String url = null;
	/**
	 * Bound to the Looper of the thread that constructs the thumb; every view change below is
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * True once a request has been issued for the current url, even while its download is still
	 * pending, so load does nothing until unload resets it.
	 */
	private boolean loaded = false;
	private ContentRequest request = null;
	/**
	 * setImage scales only when both bounds are positive; zero, the default, keeps the bitmap's
	 * own size.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	private Bitmap imageBmp = null;
	/**
	 * When true, the current url is a fallback: load skips redownloadIfConnected, and a further
	 * failure moves to the DefaultPreferiti setting.
	 */
	private boolean defaultURL = false;
	/**
	 * Incremented by every load; each load's callbacks capture the value and act only while it is
	 * still current.
	 */
	private int tagImage = 0;
	private int oldTagImage = 0;
	private VNPDatabaseCenter databaseInstance;
	
	public ImageThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.databaseInstance = VNPDatabaseCenter.getInstance();
        init();
    }
	
	public ImageThumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.databaseInstance = VNPDatabaseCenter.getInstance();
		
		init();
	}
	
	/**
	 * Only stores the url; nothing is fetched until load is called.
	 */
	public ImageThumb(Context context, String url, boolean defaultURL) {
		super(context);
		this.databaseInstance = VNPDatabaseCenter.getInstance();
		
		this.url = url;
		this.defaultURL = defaultURL;
		
		init();
	}
	
	public ImageThumb(Context context, String url) {
		this(context, url, false);
	}
	
	public void load() {
		load(null);
	}
	
	public void load(final ImageLoadedCallback callback) {
		if(loaded == false) {
			request = new ContentRequest();
			request.url = url;
			request.mime = MIME.IMAGE;
			request.save = ContentRequest.FileSystemStates.SAVE;
			request.cache = ContentRequest.CacheStates.CACHE;
			if(defaultURL == false) {
				Log.d("IMAGE", "Effettuo il download... " + url);
				request.redownloadIfConnected = true;
			}
			
			tagImage++;
			
			// Finestra temporale per evitare settaggi indesiderati sull'immagine temporanea
			final int tempTagImage = tagImage;
			
			// On failure the first retry keeps request.url but sets defaultURL, which drops
			// redownloadIfConnected. A failure while already default switches url to the
			// "DefaultPreferiti" setting, and stops once that url itself has failed.
			request.downloadFailedListener = new ContentRequestFailedListener() {
				
				@Override
				public void onContentRequestFailed(ContentRequest request, FailType failType) {
					// Ignored when a newer load has started since this request was made.
					if(tempTagImage == tagImage) {
						url = defaultURL ? (String) databaseInstance.getSetting("DefaultPreferiti", "") : request.url;
						if(defaultURL && url.equals(request.url)) return;
						defaultURL = true;
						loaded = false;
						load(callback);
					}
				}
				
			};
			
			request.downloadCallback = new ContentRequestImageCallback() {
				
				@Override
				public void onDownloadFinished(Bitmap downloadedBitmap,
						ContentRequest request) {
					if(tempTagImage == tagImage) {
						// A null bitmap takes the same fallback path as the failure listener
						// above.
						if(downloadedBitmap == null) {
							url = defaultURL ? (String) databaseInstance.getSetting("DefaultPreferiti", "") : request.url;
							if(defaultURL && url.equals(request.url)) return;
							defaultURL = true;
							loaded = false;
							load(callback);
							return;
						}
						Develop.log(getClass(), "Scaricata con successo");
						setImage(downloadedBitmap);
						notifyToCallback(callback);
					}
				}
			};
			
			// A non-null return is shown right away; on null the result is left to the callbacks
			// set above.
			Bitmap bmp = (Bitmap) ContentCenter.getInstance().newRequest(request);
			if(bmp != null) {
				if(tempTagImage == tagImage) {
					setImage(bmp);
					notifyToCallback(callback);
					Log.d("IMAGE", "Ho bitmap");
				}
				else {
					Log.d("IMAGE", "Tag image errato");
				}
			}
			else {
				Log.d("IMAGE", "Non ho bitmap");
			}
			// If the request called back synchronously and started a newer load, that load owns
			// the flag and this one leaves it alone.
			if(tempTagImage == tagImage) {
				loaded = true;
			}
		}
		else {
			Log.d("IMAGE", "Già Caricata...");
		}
	}
	
	public void setMaxWidth(int width) {
		maxWidth = width;
	}
	
	public void setMaxHeight(int height) {
		maxHeight = height;
	}
	
	private void notifyToCallback(ImageLoadedCallback callback) {
		if(callback != null) {
			callback.onImageLoaded();
		}
	}
	
	/**
	 * Releases a loaded thumb's image and request and marks it not loaded, so the next load issues
	 * a fresh request.
	 */
	public void unload() {
		if(loaded == true) {
			unsetImage();
		}
		loaded = false;
	}
	
	private void init() {
		loadingWidget = new ProgressBar(getContext());
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(loadingWidget, params1);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		this.setLayoutParams(params2);
		
		image = new ImageView(getContext());
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		param3.addRule(RelativeLayout.CENTER_IN_PARENT);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		this.addView(image, param3);
		
	}
	
	/**
	 * Clears any loaded image and stores the new url; the new url is fetched only on the next
	 * load.
	 */
	public void setUrl(String url) {
		unload();
		this.url = url;
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				loadingWidget.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
	/**
	 * The request is released at once, while the bitmap and views are cleared later on the
	 * handler's thread, so loaded is set false there again after unload has already set it.
	 */
	private void unsetImage() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				loadingWidget.setVisibility(View.GONE);
				image.setImageBitmap(null);
				ContentCenter.getInstance().release(imageBmp);
				imageBmp = null;
				loaded = false;
			}
		});
		ContentCenter.getInstance().release(request);
	}
	
	/**
	 * Null bitmaps are ignored, leaving the spinner in place.
	 */
	private void setImage(final Bitmap img) {
		if(img != null) {
			handler.post(new Runnable() {
	
				@Override
				public void run() {
						
						imageBmp = img;
						loadingWidget.setVisibility(View.GONE);
						// The spinner is taken out of the layout, not only hidden.
						ImageThumb.this.removeView(loadingWidget);
						// Fits the width first, then the height if needed: with bounds 200x100, a
						// 400x300 bitmap gets scale 0.5 for 200x150, which is too tall, so scale
						// becomes 100/300 and the result is 133x100 after truncation.
						if(maxWidth > 0 && maxHeight > 0) {
							float scale = maxWidth/ (float)img.getWidth();
							
							float newHeight = img.getHeight() * scale;
							float newWidth = img.getWidth() * scale;
							
							if(newHeight > maxHeight) {
								scale = maxHeight / (float) img.getHeight();
								newHeight = img.getHeight() * scale;
								newWidth = img.getWidth() * scale;
							}
							imageBmp = Bitmap.createScaledBitmap(img, (int)newWidth, (int)newHeight, true);
						}
						image.setImageBitmap(imageBmp);
						
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						// A 6 dp bottom margin keeps the image off the lower edge of the thumb.
						params.setMargins(0, 0, 0, UnitUtils.dpToPX(6.0F));
						image.setScaleType(ImageView.ScaleType.FIT_CENTER);
						image.setLayoutParams(params);
				}
			});
		}
	}
	
	/**
	 * Called right after setImage is posted, so the bitmap may not be on screen yet.
	 */
	public static interface ImageLoadedCallback {
		public void onImageLoaded();
	}

}
