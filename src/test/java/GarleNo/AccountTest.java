package GarleNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GUI.Home;
import GUI.VNPWebView;

import VNPObjects.Edizione;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import garriRel.Harness;
import garriRel.Networking.APIManager;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import market.util.IabHelper;
import market.util.Inventory;
import market.util.Purchase;

import mio.prova.corcomo2.AnalyticsTracker;
import mio.prova.corcomo2.AppHarness;
import mio.prova.corcomo2.GarleNoAndroidActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Purchases, restore, login and logout, short links, on the app started against
 * the backend stand-in and the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final String BASE = "http://apps.newsreader.example";

	private GarleNoAndroidActivity main;

	@Before
	public void setUp() throws Exception {
		IabHelper.resetTest();
		AppHarness.server();
		AppHarness.reset();
		main = AppHarness.launch().get();
	}

	private static String buy(String heading, String edition, boolean consumable) {
		return "inappbilling://buy?productId=" + heading + "." + edition + "&edition=" + edition + "&heading=" + heading + "&consumable=" + consumable;
	}

	private static Purchase owned(String heading, String edition, String orderId, boolean consumable) throws Exception {
		String payload = new JSONObject().put("edition", edition).put("heading", heading).put("purchaseProductID", heading + "." + edition).put("isConsumable", consumable).toString();
		Purchase p = new Purchase(heading + "." + edition, orderId, payload);
		IabHelper.addTestOwned(p);
		return p;
	}

	private static boolean tracked(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private static String pending(String orderId) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PENDING_PURCHASE", 0).getString(orderId, "");
	}

	private static Inventory inventory() {
		Inventory[] inv = new Inventory[1];
		GarleNoAndroidActivity.getInstance().getIabHelper().queryInventoryAsync((r, i) -> inv[0] = i);
		return inv[0];
	}

	/** The proxy setting on a port where nothing listens: the server is down. */
	private static void serverDown() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + s.getLocalPort());
		}
	}

	/** A restart of the app's process as far as the user goes: the same data, new singletons. */
	private static void restart() throws Exception {
		for (Class<?> c : new Class<?>[] { User.class, garriRel.Database.DatabaseCenter.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Unpaid → cancelled, no order; paid → order sent, OK alert, consumed, link followed; a used order → KO. */
	@Test
	public void acquisto() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(VNPWebView.processCallbackUrl(buy("gazzetta", "240310", true), null));
		assertTrue(tracked("action=" + AnalyticsTracker.END_CHECKOUT_HOME + " label=gazzetta.240310-" + AnalyticsTracker.CHECKOUT_CANCELED));
		// no order sent: the order's progress dialog never came up
		assertSame(before, ShadowDialog.getLatestDialog());

		main.getNavigationBar().openTab("Ricerca");
		IabHelper.setTestPaidOrder("GPA.0001");
		VNPWebView.processCallbackUrl(buy("gazzetta", "240310", true), null);
		Harness.waitFor(() -> alert().startsWith("Acquisto completato"));
		assertTrue(tracked("label=gazzetta.240310-" + AnalyticsTracker.CHECKOUT_COMPLETED));
		assertNull(inventory().getPurchase("gazzetta.240310"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getNavigationBar().getActiveTab() instanceof Home);

		IabHelper.setTestPaidOrder("GPA.0001");
		VNPWebView.processCallbackUrl(buy("gazzetta", "240309", false), null);
		Harness.waitFor(() -> alert().startsWith("Acquisto non valido"));
	}

	/** Server down → kept in PENDING_PURCHASE, sent again after paymentCompletedRetrySeconds and at the next start. */
	@Test
	public void acquistoInSospeso() throws Exception {
		serverDown();
		IabHelper.setTestPaidOrder("GPA.0002");
		VNPWebView.processCallbackUrl(buy("gazzetta", "240309", false), null);
		Harness.waitFor(() -> !pending("GPA.0002").isEmpty());
		AppHarness.server();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Harness.waitFor(() -> alert().startsWith("Acquisto completato"));
		assertEquals("", pending("GPA.0002"));

		serverDown();
		IabHelper.setTestPaidOrder("GPA.0003");
		VNPWebView.processCallbackUrl(buy("gazzetta", "240308", false), null);
		Harness.waitFor(() -> !pending("GPA.0003").isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		AppHarness.server();
		owned("gazzetta", "240306", "GPA.C1", true);
		main.finish();
		AppHarness.launch();
		Harness.waitFor(() -> alert().contains("08/03/2024"));
		assertEquals("", pending("GPA.0003"));
		// at the start a consumable not pending is consumed, a paid edition stays owned
		assertNull(inventory().getPurchase("gazzetta.240306"));
		assertNotNull(inventory().getPurchase("gazzetta.240309"));
	}

	/** Nothing owned → the app's "nothing to restore"; owned items → posted, the server's message. */
	@Test
	public void ripristino() throws Exception {
		assertTrue(VNPWebView.processCallbackUrl("inappbilling://restore", null));
		Harness.waitFor(() -> alert().equals("Nessun acquisto da ripristinare."));

		owned("gazzetta", "240307", "GPA.R1", false);
		owned("settimanale", "240223", "GPA.R2", false);
		// a purchase still pending is left to its own retry
		owned("gazzetta", "240306", "GPA.R3", false);
		RuntimeEnvironment.getApplication().getSharedPreferences("PENDING_PURCHASE", 0).edit().putString("GPA.R3", "in sospeso").commit();
		VNPWebView.processCallbackUrl("inappbilling://restore", null);
		Harness.waitFor(() -> alert().equals("Acquisti ripristinati: 2."));
	}

	/** Login through the stand-in, synced and kept across a restart; logout, also after a restart. */
	@Test
	public void loginELogout() throws Exception {
		assertEquals(200, AppHarness.login("mario", "mario123"));

		VNPWebView web = new VNPWebView(main);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + "/myaccount?ritorno=1&login=true"));
		Harness.waitFor(() -> VNPDatabaseCenter.getInstance().getPreferiti().size() == 2);
		assertEquals("101", User.getInstance().getUserID());
		assertTrue(Edizione.getEdition("240309", "gazzetta").isOwned());
		assertTrue(Edizione.getEdition("240223", "settimanale").isOwned());

		String time = "1700000000000";
		String header = User.getInstance().getEncryptedUserIDWithToken(time);
		restart();
		assertTrue(User.getInstance().isLogged());
		assertEquals("101", User.getInstance().getUserID());
		assertNotEquals(User.getInstance().getEncryptedToken(time), User.getInstance().getEncryptedToken("1700000000001"));

		User.getInstance().logout();
		assertFalse(User.getInstance().isLogged());
		// stored as the start reads it back
		assertEquals("0", new Cypher("" + Configs.Configs.KEY).decrypt((String) VNPDatabaseCenter.getInstance().getSetting("__USERID")));
		assertNotEquals(header, User.getInstance().getEncryptedUserIDWithToken(time));
		assertEquals(0, VNPDatabaseCenter.getInstance().getPreferiti().size());
		assertFalse(Edizione.getEdition("240309", "gazzetta").isOwned());
		restart();
		assertFalse(User.getInstance().isLogged());
	}

	/** getTinyUrl hands the stand-in's short URL, which leads to the long one, to the listener. */
	@Test
	public void linkBreve() throws Exception {
		// the second with a query of its own and a fragment, which must reach the service too
		for (String lungo : new String[] { "http://www.newsreader.example/gazzetta/240305/2/1", "http://www.newsreader.example/cerca?q=lago&p=2#art3" }) {
			String[] breve = new String[1];
			APIManager.getInstance().getTinyUrl(lungo, new APIManager.APIManagerResponseListener() {
				@Override
				public void responseReceived(String response) {
					breve[0] = response;
				}

				@Override
				public void responseReceived(JSONObject response) {
				}
			});
			Harness.waitFor(() -> breve[0] != null);
			assertTrue(breve[0], breve[0].startsWith("http://tinyurl.com/"));
			HttpURLConnection c = (HttpURLConnection) new URL(breve[0]).openConnection();
			c.setInstanceFollowRedirects(false);
			assertEquals(lungo, c.getHeaderField("Location"));
		}
	}
}
