/*
 * Shows a web page in a VNPWebView that sits below a back/forward bar, which starts hidden. The
 * constructor reads the page address from the setting named "url" plus the tab ID and builds the
 * views through init, but it loads nothing. bindObject and setSearchInfo only change the stored
 * address, so load, or reloadTab which calls it, must follow before the change appears on screen.
 * loadRegistration sets the address and loads it in one step.
 */
package GUI;

import VNPObjects.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import garriRel.Helper.Develop;
import garriRel.Utils.IDUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mio.prova.corcomo2.VNPApplication;

/**
 * Tab web: carica in una VNPWebView la pagina del setting url&lt;ID&gt; (urlShop, urlMyAccount, ...)
 */
public class WebViewTab extends Tab {

	private VNPDatabaseCenter databaseInstance = null;
	private VNPWebView webView = null;
	private LinearLayout navigationBar = null;
	private String url = null;

	public WebViewTab(Context context, String ID) {
		super(context, ID);
		this.databaseInstance = VNPDatabaseCenter.getInstance();
		// A missing setting gives "" and never null, so the string operations in bindObject and
		// load always have an address to work on.
		this.url = databaseInstance.getSetting("url" + ID, "").toString();
		// init runs here because the Tab constructor leaves that call to the subclass; webView and
		// navigationBar stay null until it has run.
		init();
	}

	@Override
	public void init() {
		// Barra avanti/indietro sopra la pagina, nascosta finche' setShowNavigationBar non la mostra
		navigationBar = new LinearLayout(getContext());
		// The bar needs an ID so the web view can be placed BELOW it; while the bar is GONE, the
		// page fills the whole tab.
		navigationBar.setId(IDUtils.getNewID());
		navigationBar.setBackgroundColor(Color.DKGRAY);
		navigationBar.setVisibility(View.GONE);
		Button back = new Button(getContext());
		back.setText("<");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener reads the webView field at click time, so it acts on the web view
				// that init created most recently.
				if (webView.canGoBack())
					webView.goBack();
			}
		});
		navigationBar.addView(back);
		Button forward = new Button(getContext());
		forward.setText(">");
		forward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward())
					webView.goForward();
			}
		});
		navigationBar.addView(forward);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(navigationBar, params);

		webView = new VNPWebView(getContext());
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, navigationBar.getId());
		addView(webView, params);
	}

	public void setShowNavigationBar(boolean value) {
		navigationBar.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	public void setOpenExternalUrlInNewWindow(boolean value) {
		// The flag is stored in the VNPWebView itself, so it is lost when init builds a new web
		// view and must be set again after that.
		webView.setOpenExternalUrlInNewWindow(value);
	}

	/**
	 * Associa un oggetto alla pagina: un'edizione aggiunge edition e heading all'url
	 */
	public void bindObject(Object object) {
		if (object instanceof Edizione) {
			Edizione edition = (Edizione) object;
			// Example: address "shop", edition key "k" and heading directory "d" become
			// "shop?edition=k&heading=d"; an address that already contains "?" gets "&" instead.
			// Each call appends the parameters again.
			url += (url.contains("?") ? "&" : "?") + "edition=" + encode(edition.getKey()) + "&heading=" + encode(edition.getHeading().getDirectory());
		}
	}

	/**
	 * Imposta come pagina i risultati della ricerca (urlRicerca)
	 */
	public void setSearchInfo(String query, String testata, String dal, String al, String type) {
		// Every occurrence of each $ placeholder in the urlRicerca template is replaced by its
		// URL-encoded value, and a null argument becomes "". A placeholder missing from the
		// template stays unfilled, and the page is not loaded here.
		url = databaseInstance.getSetting("urlRicerca", "").toString()
				.replace("$query", encode(query))
				.replace("$testata", encode(testata))
				.replace("$dal", encode(dal))
				.replace("$al", encode(al))
				.replace("$type", encode(type));
	}

	/**
	 * Carica la pagina di registrazione (urlRegistrazione)
	 */
	public void loadRegistration() {
		url = databaseInstance.getSetting("urlRegistrazione", "").toString();
		load();
	}

	public void load() {
		Develop.log(this.getClass(), "LOAD " + ID + " " + url);
		VNPApplication.getInstance().syncCookies(getContext());
		webView.loadUrl(url);
	}

	private static String encode(String value) {
		try {
			// Java always supports UTF-8, so the catch is not expected to run; for example, "a b"
			// is encoded as "a+b".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public void reloadTab() {
		// Reloads the current address and keeps the existing views, whereas Tab.reloadTab would
		// call unload and init.
		load();
	}

	@Override
	public void unload() {
		// Loading stops before the views are removed and the web view is destroyed; the webView
		// field keeps pointing to the destroyed view until init runs again.
		webView.stopLoading();
		removeAllViews();
		webView.destroy();
	}
}
