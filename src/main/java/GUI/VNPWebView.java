package GUI;

import Configs.DeviceInfo;

import VNPObjects.Edizione;

import GarleNo.InappBillingListener;
import GarleNo.InappRestoreBillingListener;
import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import market.util.IabHelper;

import mio.prova.corcomo2.GarleNoAndroidActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView dell'app: ogni pagina e' caricata con gli header che il server si aspetta
 * (userId, appSerialNumber, appNoCache, app, device) e i link dell'app
 * (inappbilling://, shop://, inapp://login) sono gestiti da processCallbackUrl.
 */
public class VNPWebView extends WebView {

	private static final int PURCHASE_REQUEST_CODE = 10001;

	private boolean openExternalUrlInNewWindow = false;

	public VNPWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps the raw url when decoding fails, for example a stray % that URLDecoder
				// rejects with IllegalArgumentException.
				String decodedUrl = url;
				try {
					decodedUrl = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				}
				if (processCallbackUrl(decodedUrl, view)) {
					return true;
				}
				// Returning false leaves any other non-http scheme to the WebView itself.
				if (!url.startsWith("http")) {
					return false;
				}
				// Il link di ritorno dal login della pagina MyAccount
				if (decodedUrl.contains("&login=true")) {
					User.getInstance().login();
				}
				// currentHost is null before the first page, so the first link always loads inside
				// the view.
				String currentHost = view.getUrl() != null ? Uri.parse(view.getUrl()).getHost() : null;
				String host = Uri.parse(url).getHost();
				// Hosts are compared ignoring case; a subdomain counts as a different host.
				if (openExternalUrlInNewWindow && currentHost != null && host != null && !host.equalsIgnoreCase(currentHost)) {
					openInBrowser(getContext(), url);
				} else {
					// Goes through the overridden loadUrl rather than returning false, so the app
					// headers are sent on every navigation too.
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	/**
	 * I link verso altri host si aprono nel browser
	 */
	public void setOpenExternalUrlInNewWindow(boolean value) {
		this.openExternalUrlInNewWindow = value;
	}

	/**
	 * Carica l'url con gli header dell'app
	 */
	@Override
	public void loadUrl(String url) {
		// javascript: urls run in the current page and are loaded without headers.
		if (url != null && url.startsWith("javascript:")) {
			super.loadUrl(url);
			return;
		}
		Develop.log(this.getClass(), "LOAD " + url);
		super.loadUrl(url, getHeaders());
	}

	/**
	 * Gli stessi header che manda MultimediaActivity; userId e appNoCache cambiano col tempo
	 */
	private static Map<String, String> getHeaders() {
		// One timestamp feeds both tokens, so userId and appNoCache are built from the same time.
		String time = String.valueOf(new Date().getTime());
		Map<String, String> header = new HashMap<String, String>();
		header.put("userId", User.getInstance().getEncryptedUserIDWithToken(time));
		header.put("appSerialNumber", DeviceUtils.getDeviceID());
		header.put("appNoCache", User.getInstance().getEncryptedToken(time));
		header.put("app", "true");
		header.put("device", DeviceInfo.getDeviceInfo().getTag());
		return header;
	}

	private static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}

	/**
	 * Valore del parametro name nella query dell'url (gia' decodificato), null se manca
	 */
	private static String getParametro(String url, String name) {
		// Pairs are split on &, so a decoded value containing & is cut there; the first = splits
		// name from value, e.g. "a=b=c" gives "b=c" for a. The first matching pair wins.
		int start = url.indexOf('?');
		if (start < 0)
			return null;
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 skips pairs with an empty name.
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return pair.substring(eq + 1);
		}
		return null;
	}

	/**
	 * Gestisce i link dell'app (url gia' decodificato):<br>
	 * inappbilling://buy?productId=..&amp;edition=..&amp;heading=..&amp;consumable=.. avvia l'acquisto,<br>
	 * inappbilling://restore ripristina gli acquisti,<br>
	 * shop://TabID apre il tab (con ?edition=..&amp;heading=.. compra l'edizione),<br>
	 * inapp://login?userId=.. imposta l'utente e sincronizza acquisti e preferiti.<br>
	 * Con view null (link di InappBillingListener) un link http si apre nel browser.
	 * @return true se il link e' stato gestito
	 */
	public static boolean processCallbackUrl(String url, WebView view) {
		Develop.log(VNPWebView.class, "CALLBACK " + url);
		if (url == null)
			return false;
		if (url.startsWith("inappbilling://buy")) {
			GarleNoAndroidActivity activity = GarleNoAndroidActivity.getInstance();
			IabHelper helper = activity.getIabHelper();
			String productId = getParametro(url, "productId");
			JSONObject payload = new JSONObject();
			// A missing parameter leaves its key out of the payload; a missing consumable reads as
			// false.
			try {
				payload.put("edition", getParametro(url, "edition"));
				payload.put("heading", getParametro(url, "heading"));
				payload.put("purchaseProductID", productId);
				payload.put("isConsumable", Boolean.parseBoolean(getParametro(url, "consumable")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The payload goes with the purchase, so edition, heading and product travel with it.
			helper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, new InappBillingListener(helper), payload.toString());
			return true;
		}
		if (url.startsWith("inappbilling://restore")) {
			GarleNoAndroidActivity activity = GarleNoAndroidActivity.getInstance();
			IabHelper helper = activity.getIabHelper();
			// The dialog is handed to the listener; nothing here dismisses it.
			ProgressDialog progress = ProgressDialog.show(activity, "", (String) VNPDatabaseCenter.getInstance().getSetting("strCaricamento"));
			helper.queryInventoryAsync(new InappRestoreBillingListener(helper, progress));
			return true;
		}
		if (url.startsWith("shop://")) {
			String tab = url.substring("shop://".length());
			if (tab.indexOf('?') >= 0)
				tab = tab.substring(0, tab.indexOf('?'));
			if (tab.endsWith("/"))
				tab = tab.substring(0, tab.length() - 1);
			String edition = getParametro(url, "edition");
			String heading = getParametro(url, "heading");
			NavigationBar bar = GarleNoAndroidActivity.getInstance().getNavigationBar();
			// Both edition and heading are needed to buy; with either missing the tab is only
			// opened.
			if (edition != null && heading != null) {
				bar.buyEdition(Edizione.getEdition(edition, heading));
			} else {
				bar.openTab(tab);
			}
			return true;
		}
		if (url.startsWith("inapp://login")) {
			String userId = getParametro(url, "userId");
			// Without userId the link is unhandled and, not being http, goes back to the WebView.
			if (userId == null)
				return false;
			User.getInstance().setUserID(userId);
			// Both syncs make synchronous network requests, so they run off the calling thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					VNPDatabaseCenter.getInstance().syncDownloadedEditions();
					VNPDatabaseCenter.getInstance().syncPreferiti();
				}
			}).start();
			return true;
		}
		// With a view, http links are left to shouldOverrideUrlLoading.
		if (view == null && url.startsWith("http")) {
			openInBrowser(UniversalGetter.getActivity(), url);
			return true;
		}
		return false;
	}
}
