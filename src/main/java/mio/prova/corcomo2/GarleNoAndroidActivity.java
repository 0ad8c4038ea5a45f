/*
 * Starts the Updater activity for a result, and only when it returns RESULT_OK builds the tab
 * screen, starts in-app billing and starts DownloadIssueInBackground; any other update result
 * shows the connection-missing message and closes the activity. Results with other request codes
 * are passed on to the billing helper. The static instance is set in onCreate and cleared in
 * onDestroy.
 */
package mio.prova.corcomo2;

import Configs.ConfigsWithDefaults;

import GUI.NavigationBar;

import GarleNo.InappBillingListener;
import GarleNo.VNPDatabaseCenter;

import Networking.DownloadIssueInBackground;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.Toast;

import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import market.util.IabHelper;
import market.util.IabResult;

import mio.prova.corcomo2.GUI.Updater;

/**
 * Activity principale: fa eseguire l'aggiornamento a {@link Updater} e, se riesce, costruisce la
 * schermata con i tab sopra la {@link NavigationBar}.
 */
public class GarleNoAndroidActivity extends BaseActivity {

	/**
	 * Tells the Updater result apart from billing purchase results, which arrive in the same
	 * onActivityResult.
	 */
	private static final int REQUEST_UPDATE = 1;

	/**
	 * Null before onCreate and after onDestroy, so callers of getInstance must handle null.
	 */
	private static GarleNoAndroidActivity instance = null;
	private NavigationBar navigationBar = null;
	/**
	 * Stays null until the update succeeds, so every use checks it first.
	 */
	private IabHelper iabHelper = null;

	public static GarleNoAndroidActivity getInstance() {
		return instance;
	}

	public NavigationBar getNavigationBar() {
		return navigationBar;
	}

	public IabHelper getIabHelper() {
		return iabHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		startActivityForResult(new Intent(this, Updater.class), REQUEST_UPDATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code other than REQUEST_UPDATE is treated as a billing result.
		if (requestCode != REQUEST_UPDATE) {
			// i risultati degli acquisti vanno al billing
			if (iabHelper != null)
				iabHelper.handleActivityResult(requestCode, resultCode, data);
			return;
		}
		// onResume arriva dopo: le viste create qui devono gia' trovare questa Activity
		UniversalGetter.setInstancer(this);
		Develop.log(this.getClass(), "Aggiornamento terminato: " + resultCode);
		if (resultCode == RESULT_OK) {
			initScreen();
			initBilling();
			new DownloadIssueInBackground().start();
		} else {
			Toast.makeText(this, VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.CONNESSIONEASSENTE.getKey(), "Connessione assente").toString(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/** Il contenitore dei tab sopra la barra di navigazione. */
	private void initScreen() {
		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout swapper = new RelativeLayout(this);
		navigationBar = new NavigationBar(this, swapper);
		navigationBar.setId(IDUtils.getNewID());
		// The bar height comes from the TABBAR_HOME_HEIGHT setting in dp; a value that does not
		// parse as a float throws NumberFormatException.
		float height = Float.parseFloat(VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.TABBAR_HOME_HEIGHT).toString());
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(height));
		barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container.addView(navigationBar, barParams);
		RelativeLayout.LayoutParams swapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The ABOVE rule needs the bar's id, which is why setId runs before this; the tab content
		// then ends at the top edge of the bar.
		swapperParams.addRule(RelativeLayout.ABOVE, navigationBar.getId());
		container.addView(swapper, swapperParams);
		setContentView(container);
	}

	/** Avvia il billing e rimanda al server gli acquisti rimasti in sospeso. */
	private void initBilling() {
		iabHelper = new IabHelper(this, VNPDatabaseCenter.getInstance().getSetting("inappBillingKey", "").toString());
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Develop.log(GarleNoAndroidActivity.this.getClass(), "Billing: " + result);
				// iabHelper is checked again because onDestroy may dispose of it and set it to
				// null before setup finishes.
				if (result.isSuccess() && iabHelper != null)
					iabHelper.queryInventoryAsync(new InappBillingListener(iabHelper));
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (iabHelper != null)
			iabHelper.dispose();
		iabHelper = null;
		// Cleared only if it still points here, so destroying an old activity does not clear a
		// newer one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
