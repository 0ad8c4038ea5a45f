package GUI;

import static mio.prova.corcomo2.AppHarness.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Configs.DeviceInfo;

import GUI.Layouts.Layout3;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import garriRel.Harness;
import garriRel.Utils.Encryptor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import mio.prova.corcomo2.AppHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import stubserver.StubServer;

/**
 * The tab bar as GarleNoAndroidActivity builds it on the started app, on the stand-in's config:
 * its first tab (HomeWeb) is hidden; Home, Ricerca, Preferiti, Shop, MyAccount, Info, UltimaOra.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

	private static final String BASE = "http://apps.newsreader.example";
	private static final int SELECTED = 0xFF2B4F86;
	/**
	 * values-sw600dp makes deviceType TABLET; xhdpi gives scale density 2. DeviceInfo reads both
	 * once per class loader, so tablet tests name an instrumented package (that matches no class)
	 * only to run in a Robolectric sandbox of their own.
	 */
	private static final String TABLET = "sw600dp-w800dp-h1280dp-xhdpi";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NavigationBar bar;

	@Before
	public void setUp() throws Exception {
		AppHarness.server();
		AppHarness.reset();
	}

	private void start() throws Exception {
		bar = AppHarness.launch().get().getNavigationBar();
		Harness.waitFor(() -> !find(bar, NavigationButton.class).isEmpty());
	}

	private List<String> tags() {
		List<String> tags = new ArrayList<String>();
		for (NavigationButton b : find(bar, NavigationButton.class))
			tags.add((String) b.getTag());
		return tags;
	}

	private NavigationButton button(String id) {
		return (NavigationButton) bar.findViewWithTag(id);
	}

	private static boolean highlighted(View v) {
		return v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == SELECTED;
	}

	private void tap(String id) {
		button(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps Plus and chooses the tab from the list. */
	private void choose(String id) {
		tap("Plus");
		ListView list = find(bar.getActiveTab(), ListView.class).get(0);
		int position = items(list).indexOf(id);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<String> items(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			ids.add((String) list.getAdapter().getItem(i));
		return ids;
	}

	private WebView webView() {
		return find(bar.getActiveTab(), WebView.class).get(0);
	}

	private String loaded() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	private boolean follow(String url) {
		WebView view = webView();
		boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return handled;
	}

	private static Bitmap bitmap(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** Visible tabs in config order, icons and labels from the settings, the first one open. */
	@Test
	public void barShowsVisibleTabsWithFirstOpen() throws Exception {
		start();
		// 320 px / 80 = 4 slots: the hidden first tab takes none
		assertEquals(List.of("Home", "Ricerca", "Preferiti", "Plus"), tags());
		String[] labels = { "Edicola", "Cerca", "Preferiti", "Altro" };
		for (int i = 0; i < labels.length; i++) {
			NavigationButton b = button(tags().get(i));
			assertEquals(labels[i], find(b, TextView.class).get(0).getText().toString());
			Bitmap icon = bitmap(find(b, ImageView.class).get(0));
			assertNotNull(tags().get(i), icon);
		}
		assertTrue(highlighted(button("Home")));
		assertFalse(highlighted(button("Ricerca")) || highlighted(button("Plus")));
		assertTrue(bar.getActiveTab() instanceof Home);
		assertNotNull(bar.getActiveTab().getParent());
	}

	/** Plus lists the tabs past the cut over the current tab; a choice opens it; Plus again closes the list. */
	@Test
	public void plusListsTheOtherTabs() throws Exception {
		start();
		Tab home = bar.getActiveTab();
		tap("Plus");
		Tab selector = bar.getActiveTab();
		assertTrue(selector instanceof PlusSelector);
		assertNotNull("the tab stays under the list", home.getParent());
		ListView list = find(selector, ListView.class).get(0);
		assertEquals(List.of("Shop", "MyAccount", "Info", "UltimaOra"), items(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Negozio", ((TextView) row.findViewById(mio.prova.corcomo2.R.id.bottomtext)).getText().toString());
		assertNotNull(bitmap((ImageView) row.findViewById(mio.prova.corcomo2.R.id.icon)));

		list.performItemClick(row, 0, 0);
		assertTrue(bar.getActiveTab() instanceof WebViewTab);
		assertEquals(BASE + "/shop", loaded());
		assertNull(home.getParent());
		assertNull(selector.getParent());
		assertTrue(highlighted(button("Plus")));
		assertFalse(highlighted(button("Home")));

		Tab shop = bar.getActiveTab();
		tap("Plus");
		assertTrue(bar.getActiveTab() instanceof PlusSelector);
		tap("Plus");
		assertSame(shop, bar.getActiveTab());
		assertNotNull(shop.getParent());
		assertTrue(find(bar.getRootView(), PlusSelector.class).isEmpty());
	}

	/** Home, Ricerca, Preferiti open; a web tab's page, headers, back/forward bar and external links. */
	@Test
	public void tabsOpenAndWebTabLoadsItsPage() throws Exception {
		start();
		tap("Ricerca");
		assertTrue(bar.getActiveTab() instanceof Ricerca);
		assertTrue(highlighted(button("Ricerca")) && !highlighted(button("Home")));
		tap("Home");
		assertTrue(bar.getActiveTab() instanceof Home);
		tap("Preferiti");
		assertTrue(bar.getActiveTab() instanceof Preferiti);

		choose("Shop");
		assertEquals(View.GONE, find(bar.getActiveTab(), LinearLayout.class).get(0).getVisibility());
		choose("Info");
		assertEquals(BASE + "/info", loaded());
		Map<String, String> headers = shadowOf(webView()).getLastAdditionalHttpHeaders();
		assertEquals("0", des(headers.get("userId")));
		assertTrue(System.currentTimeMillis() - Long.parseLong(des(headers.get("appNoCache"))) < 60000);
		assertEquals("0123456789abcdef", headers.get("appSerialNumber"));
		assertEquals("true", headers.get("app"));
		assertEquals(DeviceInfo.getDeviceInfo().getTag(), headers.get("device"));
		LinearLayout backForward = find(bar.getActiveTab(), LinearLayout.class).get(0);
		assertEquals(View.VISIBLE, backForward.getVisibility());
		shadowOf(webView()).pushEntryToHistory(BASE + "/info");
		shadowOf(webView()).pushEntryToHistory(BASE + "/info?p=2");
		backForward.getChildAt(0).performClick();
		assertEquals(BASE + "/info", webView().getUrl());

		assertTrue(follow("http://www.altrosito.example/pagina"));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.altrosito.example/pagina", browser.getDataString());
		assertEquals(BASE + "/info", loaded());
	}

	/** The text of a header DES-encrypted with the app key (DesEncryptor keys with its first 8 bytes). */
	private static String des(String header) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(Configs.Configs.KEY.toString().getBytes("UTF-8"))));
		return new String(c.doFinal(Encryptor.decode(header)), "UTF-8");
	}

	/** The search form's values go URL-encoded into urlRicerca in the results tab. */
	@Test
	public void searchLoadsResultsWithTheFormValues() throws Exception {
		start();
		tap("Ricerca");
		List<EditText> fields = find(bar.getActiveTab(), EditText.class);
		fields.get(0).setText("lago d'estate");
		find(bar.getActiveTab(), Spinner.class).get(0).setSelection(1);
		fields.get(1).setText("01/03/2024");
		fields.get(2).setText("10/03/2024");
		fields.get(3).setText("notizie brevi");
		find(bar.getActiveTab(), Button.class).get(0).performClick();
		assertTrue(bar.getActiveTab() instanceof WebViewTab);
		assertEquals(BASE + "/ricerca?query=lago+d%27estate&testata=settimanale&dal=01%2F03%2F2024&al=10%2F03%2F2024&type=notizie+brevi", loaded());
	}

	/** openLogin opens MyAccount, openRegistration its registration page. */
	@Test
	public void loginAndRegistrationOpenMyAccount() throws Exception {
		start();
		bar.openLogin();
		assertTrue(bar.getActiveTab() instanceof WebViewTab);
		assertEquals(BASE + "/myaccount", loaded());
		assertTrue(highlighted(button("Plus")) && !highlighted(button("Home")));
		bar.openRegistration();
		assertEquals(BASE + "/registrazione", loaded());
	}

	/** shop:// opens Shop with the edition bound, inapp://login logs in, http loads in the tab. */
	@Test
	public void webTabLinks() throws Exception {
		start();
		tap("Ricerca");
		find(bar.getActiveTab(), Button.class).get(0).performClick();
		// the results page's link to buy an edition
		assertTrue(follow("shop://Shop?edition=240310&heading=gazzetta"));
		assertEquals(BASE + "/shop?edition=240310&heading=gazzetta", loaded());
		// Shop is past the phone bar's cut: Plus takes the highlight
		assertNull(button("Ricerca").getBackground());
		assertNotNull(button("Plus").getBackground());

		String id = URLEncoder.encode(Encryptor.encryptAes("101", Configs.Configs.KEY.toString()), "UTF-8");
		assertTrue(follow("inapp://login?userId=" + id));
		assertEquals("101", User.getInstance().getUserID());
		// the user's favourites come in: gazzetta/240309 and settimanale/240223 page 3
		Harness.waitFor(() -> VNPDatabaseCenter.getInstance().getPreferiti().size() == 2);

		// Shop does not open other hosts in the browser
		assertTrue(follow("http://www.altrosito.example/pagina"));
		assertEquals("http://www.altrosito.example/pagina", loaded());
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(last == null || !Intent.ACTION_VIEW.equals(last.getAction()));
	}

	/** A tablet at density 2 takes 40 px more per tab (the bar is cut), and Layout3's header shows the Logo. */
	@Test
	@Config(qualifiers = TABLET, instrumentedPackages = "tablet")
	public void tabletBarAndLogo() throws Exception {
		StubServer stub = AppHarness.useServer(AppHarness.serverOn(AppHarness.data(folder.newFolder("data"), "config.txt",
				c -> c.replace("tabBarItemsHomeMinWidth = 80", "tabBarItemsHomeMinWidth = 200"))));
		try {
			start();
			assertTrue(DeviceInfo.isTablet());
			// 1600 px / 7 tabs = 228 >= 200, but < 240: 1600 / 240 = 6 slots, 5 tabs and Plus
			assertEquals(List.of("Home", "Ricerca", "Preferiti", "Shop", "MyAccount", "Plus"), tags());
			Layout3 layout = find(bar.getActiveTab(), Layout3.class).get(0);
			ViewGroup header = (ViewGroup) layout.getChildAt(1);
			Bitmap logo = bitmap(find(header, ImageView.class).get(0));
			assertEquals(200, logo.getWidth());
			assertEquals(80, logo.getHeight());
		} finally {
			stub.stop();
			AppHarness.server();
		}
	}

	/** Amazon devices leave Shop off the bar: a tab after it is highlighted on its own button. */
	@Test
	@Config(qualifiers = TABLET, instrumentedPackages = "amazon")
	public void amazonBarWithoutShop() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		start();
		assertEquals(List.of("Home", "Ricerca", "Preferiti", "MyAccount", "Info", "UltimaOra"), tags());
		bar.openLogin();
		assertTrue(highlighted(button("MyAccount")));
		assertFalse(highlighted(button("Info")));
	}

	/** A button inflated from a layout has no ID: it builds, untagged. */
	@Test
	public void buttonFromLayoutAttributesBuilds() throws Exception {
		start();
		assertNull(new NavigationButton(bar.getContext(), Robolectric.buildAttributeSet().build()).getTag());
	}

}
