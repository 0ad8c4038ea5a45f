/*
 * Runs the app update behind a full-screen, portrait-locked splash screen. onCreate sets the
 * splash background from a stored color setting, adds the splash and header images, adds a thin
 * DoubleProgress bar, a hidden spinner and a text label, and then passes those three views to the
 * VersioningCenter singleton. It registers itself as that center's only update-ended listener
 * before calling startUpdate. When one of the two callbacks arrives, it sets the result code for
 * the calling activity and finishes. The views and service instances are kept in static fields, so
 * each new onCreate overwrites the ones left by an earlier instance.
 */
package mio.prova.corcomo2.GUI;

import Configs.ConfigsWithDefaults;

import Networking.VersioningCenter;

import GarleNo.VNPDatabaseCenter;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Events.Listeners.UpdateEndedListener;
import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.IDUtils;
import garriRel.Utils.RGBColor;
import garriRel.Utils.UnitUtils;

import mio.prova.corcomo2.BaseActivity;
import mio.prova.corcomo2.VNPApplication;

/**
 * Activity utilizzata esclusivamente per eseguire l'aggiornamento dell'applicazione. Al termine dell'operazione, torna alla
 * Activity chiamante con il codice di risultato {@link #RESULT_OK} in caso l'operazione abbia avuto successo, altrimenti
 * {@link #RESULT_GENERIC_FAIL}.
 */
public class Updater extends BaseActivity implements UpdateEndedListener {

	// splash screen variables
	private RelativeLayout container = null;
	/**
	 * These fields are static, so they are shared by every Updater instance and hold the views of
	 * the most recent onCreate.
	 */
	private static ImageView virtualcomLogo = null;
	private static ImageView testataLogo = null;
	private static DoubleProgress progressBar = null;
	private static TextView labelLoading = null;
	private static ProgressBar loading = null;
	private static VersioningCenter versioningInstance = null;
	private static VNPDatabaseCenter databaseInstance = null;
	private static ContentCenter contentCenterInstance = null;
	
	// Colore per la gestione del bg
	private static RGBColor BGSPLASHSCREEN = null;
	private Bitmap testataLogoBmp = null; // Rilasciata al termine per evitare di perdere memoria

	/** L'aggiornamento č avvenuto con errori. */
	public static final int RESULT_GENERIC_FAIL = 1;

	/**
	 * Costruttore della classe
	 */
	public Updater() {
		// The framework calls this constructor, so no views exist yet and it can only log.
		Develop.log(this.getClass(), "creation");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// SENSOR_PORTRAIT exists only from API 9, so Froyo and earlier fall back to the fixed
		// PORTRAIT.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			// The lock goes to the activity returned by UniversalGetter.getActivity(), not through
			// this activity's own setRequestedOrientation.
			UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
//----------------------- Orientamento
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature and flags must be set before setContentView, which comes later in
		// this method.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			// When UniversalGetter has no activity, no orientation is locked here.
			if (UniversalGetter.getActivity() != null)
				UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (UniversalGetter.getActivity() != null)
				UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		
//----------------------- Splash screen
		container = new RelativeLayout(this);
		setContentView(container);
		
		versioningInstance = VersioningCenter.getInstance();
		// Clearing the list first makes this activity the only update-ended listener, so earlier
		// listeners get no further callbacks.
		versioningInstance.clearListenersList();
		versioningInstance.addUpdateEndedListener(this);
		
		databaseInstance = VNPDatabaseCenter.getInstance();
		contentCenterInstance = ContentCenter.getInstance();
		try {
			// The setting stored under this key is expected to be an RGBColor object.
			BGSPLASHSCREEN = (RGBColor)databaseInstance.getSetting(ConfigsWithDefaults.BGSPLASHSCREEN.getKey());
			if (BGSPLASHSCREEN == null) {
				// When the keyed setting is null, the lookup falls back to the default-backed
				// config; the splash image is added only on this path.
				BGSPLASHSCREEN = (RGBColor)databaseInstance.getSetting(ConfigsWithDefaults.BGSPLASHSCREEN);
				//---- Loading image
				virtualcomLogo = new ImageView(this);
				// This splash request is released by the matching request in onDestroy.
				virtualcomLogo.setImageBitmap((Bitmap)contentCenterInstance.newRequest(new ContentRequest("drawable://splash")));
				virtualcomLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
				params.addRule(RelativeLayout.CENTER_HORIZONTAL); 
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				container.addView(virtualcomLogo, params); 	
			}
		} catch (Exception e) {
			// If the lookup or the cast throws, the setting is read as a color string and parsed
			// into an RGBColor.
			BGSPLASHSCREEN = new RGBColor((String)databaseInstance.getSetting(ConfigsWithDefaults.BGSPLASHSCREEN));
		}
		// Every path above must leave BGSPLASHSCREEN non-null, or this call fails.
		container.setBackgroundColor(BGSPLASHSCREEN.getColor());
		
		Develop.log(this.getClass(), "INIZIOOOO");
		testataLogo = new ImageView(this);
		ContentRequest request = new ContentRequest();
		// The header image URL comes from the "Default" setting; if it is null, or the fetch
		// returns null, the ImageView is still added but stays empty.
		request.url = (String)databaseInstance.getSetting("Default");
		if (request.url != null) {
			request.mime = MIME.IMAGE;
			// NOCACHE asks ContentCenter not to cache the header image.
			request.cache = ContentRequest.CacheStates.NOCACHE;
			testataLogoBmp = (Bitmap)ContentCenter.getInstance().newRequest(request);
			if (testataLogoBmp != null)
				testataLogo.setImageBitmap(testataLogoBmp);
		}
		testataLogo.setScaleType(ImageView.ScaleType.CENTER);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(testataLogo, params2);
		// The three-argument constructor leaves fullFields false, so only the bar shows;
		// getContainerHeight gives the pixels for 6dp, and with no layout rules the bar sits at
		// the top of the container.
		progressBar = new DoubleProgress(this, null, android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, progressBar.getContainerHeight());
		container.addView(progressBar, params);
				
		//----- Loading message
		loading = new ProgressBar(UniversalGetter.getContext());
		loading.setIndeterminate(true);
		// The spinner starts hidden; its reference is passed to VersioningCenter below.
		loading.setVisibility(View.INVISIBLE);
		loading.setId(IDUtils.getNewID());
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(loading, params3);
		labelLoading = new TextView(UniversalGetter.getContext());
		labelLoading.setTypeface(VNPApplication.getInstance().getFont());
		labelLoading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		labelLoading.setTextColor(Color.DKGRAY);
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params4.addRule(RelativeLayout.BELOW, loading.getId());
		// The label goes below the centred spinner with a 60dp top margin.
		params4.topMargin = UnitUtils.dpToPX(60);
		params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(labelLoading, params4);
		
		// All three views are handed over before startUpdate, so the center has them from the
		// moment the update begins.
		versioningInstance.setProgressBar(progressBar);
		versioningInstance.setProgressLoading(loading);
		versioningInstance.setLabaelLoading(labelLoading);
		versioningInstance.startUpdate();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is consumed so the user cannot leave while the update runs; every other key goes to
		// the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Develop.log(this.getClass(), "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Develop.log(this.getClass(), "onStop");
	}
	
	@Override
	protected void onDestroy() {
		Develop.log(this.getClass(), "onDestroy");
		// The header bitmap is recycled before super.onDestroy, which frees its pixels once the
		// screen is gone.
		if (testataLogoBmp != null)
			testataLogoBmp.recycle();
		contentCenterInstance.release(new ContentRequest("drawable://splash"));
		super.onDestroy();
	}
	
	@Override
	public void onUpdateSucceeded(UpdateSucceededEvent event) {
		Develop.log(this.getClass(), "Finisco");
		// RESULT_OK is Activity's -1, which differs from RESULT_GENERIC_FAIL (1) and
		// RESULT_CANCELED (0), so the caller can tell the outcomes apart.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onUpdateFailed(UpdateFailedEvent event) {
		// The failure code reaches the calling activity's onActivityResult once finish closes this
		// screen.
		setResult(RESULT_GENERIC_FAIL);
		finish();
	}
}
