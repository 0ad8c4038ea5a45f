/*
 * Stand-in for outside code: the Google Play in-app billing helper (market.util), not rebuilt.
 * There is no store on these machines, so it answers unpaid: setup succeeds, a purchase flow is
 * cancelled by the user, the inventory is empty. Only a test's own call may put a paid purchase
 * (setTestPaidOrder) or owned purchases (addTestOwned) in; resetTest clears them. The owned
 * purchases are shared by every helper, as the store account would be. Listeners are called
 * directly, on the calling thread.
 */
package market.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static String testPaidOrder = null;

	private boolean disposed = false;

	/** The context and the key are not kept: there is no store to bind to or to sign. */
	public IabHelper(Context context, String publicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers at once: cancelled by the user (the purchase carries the sku and payload, no order
	 * id), or, when a test has set a paid order, paid with that order id; a paid purchase is owned
	 * until consumed.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Only disposal is checked here. Unlike the real helper, which throws when setup has not
		// finished, this stub also lets a flow run before startSetup.
		checkNotDisposed();
		String orderId;
		synchronized (IabHelper.class) {
			orderId = testPaidOrder;
			testPaidOrder = null;
		}
		if (orderId == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), new Purchase(sku, null, extraData));
			return;
		}
		Purchase purchase = new Purchase(sku, orderId, extraData);
		synchronized (IabHelper.class) {
			owned.put(sku, purchase);
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	/** No flow waits for an activity result (purchases are answered at launch): always false. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The real helper returns true for the request code of its pending flow and delivers the
		// result there; this stub always returns false.
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		Inventory inv;
		synchronized (IabHelper.class) {
			inv = new Inventory(owned);
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	/** Removes the purchase from the owned ones; fails when it is not owned. */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		boolean removed;
		synchronized (IabHelper.class) {
			removed = purchase != null && owned.remove(purchase.getSku()) != null;
		}
		listener.onConsumeFinished(purchase, removed
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
	}

	public void dispose() {
		disposed = true;
	}

	private void checkNotDisposed() {
		if (disposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	/** Test hook: the next purchase flow is paid, with this order id. */
	public static synchronized void setTestPaidOrder(String orderId) {
		testPaidOrder = orderId;
	}

	/** Test hook: the purchase is owned (the inventory holds it) until consumed. */
	public static synchronized void addTestOwned(Purchase purchase) {
		owned.put(purchase.getSku(), purchase);
	}

	/** Test hook: no paid order pending, nothing owned. */
	public static synchronized void resetTest() {
		testPaidOrder = null;
		owned.clear();
	}
}
