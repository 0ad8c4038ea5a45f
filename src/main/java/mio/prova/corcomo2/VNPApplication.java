package mio.prova.corcomo2;

import Configs.ConfigsWithDefaults;

import GarleNo.VNPDatabaseCenter;

import VNPObjects.Testata;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.WebkitCookieManagerProxy;

import java.net.CookieHandler;
import java.util.List;

import mio.prova.corcomo2.Network.BroadcastReceiverConnectionEvent;

/**
 * Application dell'edicola: prepara i servizi condivisi all'avvio e tiene le informazioni
 * dell'applicazione (versione, store, font, testata corrente).
 */
public class VNPApplication extends Application {

	private static VNPApplication instance = null;

	/** Preferenze con la versione del software che ha salvato la configurazione. */
	private static final String PREFS_CONF = "CONF";
	private static final String CONF_SOFTWARE_VERSION = "CONF_SOFTWARE_VERSION";

	private String softwareVersion = null;
	private String storeVersion = null;
	private String storeLink = null;
	private String newVersionMessage = null;
	private String urlPushStoreToken = null;

	public static VNPApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Set before the services below are created.
		UniversalGetter.setContext(this);
		// Il database dell'app per primo, cosi' FilesystemManager usa lo stesso
		VNPDatabaseCenter.getInstance();
		// WebView e download condividono la stessa sessione
		CookieHandler.setDefault(new WebkitCookieManagerProxy());
		FilesystemManager.getInstance().setLocalDrawableClass(R.drawable.class);
		ContentCenter.getInstance().setWrongMobileOperators(VNPDatabaseCenter.getInstance().getWrongMobileOperators());
		registerReceiver(new BroadcastReceiverConnectionEvent(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** versionName del pacchetto. */
	public String getSoftwareVersion() {
		// Cached after the first call. A missing package is cached as "" and never retried.
		if (softwareVersion == null) {
			try {
				softwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				softwareVersion = "";
			}
		}
		return softwareVersion;
	}

	/**
	 * Vero se la configurazione salvata non e' stata scaricata da questa versione del software
	 * (o non c'e'): allora si chiede al server la configurazione completa.
	 */
	public boolean isForceReloadConf() {
		// A missing stored version is null and never equals the current one, so the first run
		// always forces a full reload.
		return !getSoftwareVersion().equals(getSharedPreferences(PREFS_CONF, MODE_PRIVATE).getString(CONF_SOFTWARE_VERSION, null));
	}

	/** Registra che la configurazione salvata e' di questa versione del software. */
	public void storeConfVersion() {
		// commit writes the preference before returning.
		getSharedPreferences(PREFS_CONF, MODE_PRIVATE).edit().putString(CONF_SOFTWARE_VERSION, getSoftwareVersion()).commit();
	}

	public void setStoreVersion(String storeVersion) {
		this.storeVersion = storeVersion;
	}

	public void setStoreLink(String storeLink) {
		this.storeLink = storeLink;
	}

	public void setNewVersionMessage(String newVersionMessage) {
		this.newVersionMessage = newVersionMessage;
	}

	public void setUrlPushStoreToken(String urlPushStoreToken) {
		this.urlPushStoreToken = urlPushStoreToken;
	}

	/**
	 * Salva il vendor id per le notifiche push. Su queste macchine non c'e' un servizio push, quindi
	 * nessuna registrazione viene fatta.
	 */
	public void checkRegistrationIdForPush(String vendorId) {
		Develop.log(this.getClass(), "Push vendor id: " + vendorId);
		VNPDatabaseCenter.getInstance().setSetting(ConfigsWithDefaults.PUSH_VENDOR_ID.getKey(), vendorId);
	}

	/** Il font dell'impostazione Font dagli asset, altrimenti quello di sistema. */
	public Typeface getFont() {
		String font = VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.FONT).toString();
		// An empty setting skips the request and returns the system font.
		if (font.length() > 0) {
			try {
				// A result that is not a Typeface throws ClassCastException, which the catch below
				// handles like a missing font.
				Typeface t = (Typeface) ContentCenter.getInstance().newRequest(new ContentRequest("typeface://" + font));
				if (t != null)
					return t;
			} catch (RuntimeException e) {
				Develop.log(this.getClass(), "Font non trovato: " + font);
			}
		}
		return Typeface.DEFAULT;
	}

	/** La testata scelta per ultima (salvata da Layout3), altrimenti la prima. */
	public Testata getCurrentHeading() {
		String dir = getSharedPreferences("SESSION", MODE_PRIVATE).getString("LAST_SECTION_NAME", null);
		// If the saved directory is no longer stored, the first heading is used instead; the
		// result is null when there are none.
		Testata testata = dir != null ? VNPDatabaseCenter.getInstance().getTestata(Testata.getWrappedTestata(dir)) : null;
		if (testata == null) {
			List<Testata> testate = VNPDatabaseCenter.getInstance().getTestateWithLabel();
			if (!testate.isEmpty())
				testata = testate.get(0);
		}
		return testata;
	}

	/** Scrive i cookie del webkit, cosi' una WebView invia la sessione. */
	@SuppressWarnings("deprecation")
	public void syncCookies(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().flush();
		} else {
			// Before LOLLIPOP, CookieSyncManager must be created before sync can be called.
			CookieSyncManager.createInstance(context).sync();
		}
	}

	/** Memoria disponibile in MB. */
	public static int readMemoryRAMAvalaible() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) instance.getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
		// Example: 805306368 available bytes divided by 1048576 (1024 × 1024) gives 768 MB.
		return (int) (mi.availMem / 1048576L);
	}
}
