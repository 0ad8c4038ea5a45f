/*
 * Robolectric tests for the editions screens. Each test launches the app against the stub backend,
 * then waits with Harness.waitFor for views that are built asynchronously. It finds views by class
 * with find and taps them by sending MotionEvents to the window's decor view. To check that the
 * reader opened, the tests drain the started activities until they reach a ViewerActivity intent,
 * then read the PDF file named by that intent's data. The activity and root fields are set only by
 * launch, so every helper that uses root needs launch to have run first in the same test.
 */
package GUI.Layouts;

import static mio.prova.corcomo2.AppHarness.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Configs.Configs;

import GUI.CarouselThumb;
import GUI.ExtendedGallery;
import GUI.ImageThumb;
import GUI.NavigationButton;
import GUI.PaperView;
import GUI.Preferiti;
import GUI.WebViewTab;

import GarleNo.Cypher;
import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.Harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mio.prova.corcomo2.AppHarness;
import mio.prova.corcomo2.GUI.DoubleProgress;
import mio.prova.corcomo2.GarleNoAndroidActivity;

import org.ebookdroid.ui.viewer.ViewerActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The Layout3 carousel and its heading change, Layout2 with the purchase button,
 * the reader, the favourites tab. On a phone-sized screen (as the start), taps as touch events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-hdpi")
public class EditionsTest {

	/**
	 * Gives useLayout2 a fresh directory in each test for its edited copy of the backend data.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Stays null until launch runs; tap, textView, button and touch all go through root, so a test
	 * must launch before it uses any of them.
	 */
	private GarleNoAndroidActivity activity;
	private View root;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test's launch starts from the state the harness resets.
		AppHarness.server();
		AppHarness.reset();
	}

	/**
	 * Uses the decor view as root, so the coordinates from getLocationInWindow in touch match the
	 * events sent through root.dispatchTouchEvent.
	 */
	private void launch() throws Exception {
		activity = AppHarness.launch().get();
		root = activity.getWindow().getDecorView();
	}

	@Test
	public void carouselShowsHeadingFourAPageChangesHeadingAndOpensReader() throws Exception {
		launch();
		Harness.waitFor(() -> !find(root, Layout3Page.class).isEmpty());
		ExtendedGallery pager = find(root, ExtendedGallery.class).get(0);
		// 10 editions of the first heading: pages of 4, 4 and 2
		assertEquals(3, pager.getAdapter().getCount());
		// The selected view is the first grid page, which holds 4 cells.
		List<Layout3Page> cells = find(pager.getSelectedView(), Layout3Page.class);
		assertEquals(4, cells.size());
		assertEquals("Gazzetta di sabato", find(cells.get(1), TextView.class).get(0).getText().toString());
		// The cell's image arrives after its text, so the test waits for the drawable instead of
		// asserting it at once.
		Harness.waitFor(() -> find(cells.get(1), ImageView.class).get(0).getDrawable() != null);

		// Choosing item 1 selects the second heading, and the choice is saved under
		// LAST_SECTION_NAME in the SESSION preferences.
		tap(textView("Cambia testata"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[La Gazzetta del Lago, Il Settimanale]", Arrays.toString(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(1);
		assertEquals("settimanale", activity.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("LAST_SECTION_NAME", null));
		// The pager rebuilds for the new heading: 2 grid pages, which means 5 to 8 editions at 4
		// per page.
		Harness.waitFor(() -> pager.getAdapter().getCount() == 2);
		Layout3Page first = find(pager.getSelectedView(), Layout3Page.class).get(0);
		assertEquals("Settimanale n. 9", find(first, TextView.class).get(0).getText().toString());

		// readerPdf waits until the viewer activity has been started with the edition's PDF.
		tap(find(first, ImageThumb.class).get(0));
		String pdf = readerPdf();
		assertTrue(pdf, pdf.contains("Settimanale n. 9 del 01/03/2024") && pdf.contains("Pagina 1 di 12"));

		// After the reset and a new launch, the chosen heading is still the one shown.
		AppHarness.reset();
		launch();
		Harness.waitFor(() -> !find(root, Layout3Page.class).isEmpty());
		assertEquals("Settimanale n. 9", find(find(root, Layout3Page.class).get(0), TextView.class).get(0).getText().toString());

		// Big shows the heading's editions one a page (Layout2), Grid brings the grid back
		tap(layoutSwitch(find(root, Layout3.class).get(0)));
		Harness.waitFor(() -> !find(root, Layout2Page.class).isEmpty());
		assertTrue(find(root, Layout3.class).isEmpty());
		// Layout2 puts one edition on each page, so 5 pages here fit the 2 grid pages seen earlier
		// (4 + 1).
		assertEquals(5, find(root, ExtendedGallery.class).get(0).getAdapter().getCount());
		tap(layoutSwitch(find(root, Layout2.class).get(0)));
		Harness.waitFor(() -> !find(root, Layout3Page.class).isEmpty());
		assertTrue(find(root, Layout2.class).isEmpty());
	}

	@Test
	public void layout2ButtonShowsStatusBuysInShopAndOpensReader() throws Exception {
		// The edited config must be in place before launch.
		useLayout2();
		launch();
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		// the free 240305 becomes owned through the background download; the tab is opened again
		Harness.waitFor(() -> db.isCompletedDownload("gazzetta", "240305"));
		// Tapping Home rebuilds the tab, so the pages pick up the download that has just finished.
		tap(button("Home"));
		Harness.waitFor(() -> !find(root, Layout2Page.class).isEmpty());
		ExtendedGallery pager = find(root, ExtendedGallery.class).get(0);
		assertEquals(10, pager.getAdapter().getCount());
		// Each call selects a position first: 5 is the owned edition (READ), 9 is not downloaded
		// (DOWNLOAD), and 0 is paid, with its price shown only here.
		assertButton(pager, 5, "READ", "Leggi", View.GONE);
		assertButton(pager, 9, "DOWNLOAD", "Scarica", View.GONE);
		PurchasableButtonView button = assertButton(pager, 0, "PREVIEW", "Anteprima", View.VISIBLE);
		// The sub-views are looked up by ids equal to the hash codes of these name strings.
		Button price = button.findViewById("priceText".hashCode()), acquista = button.findViewById("acquistaButton".hashCode());
		assertEquals("€ 1.20", price.getText().toString());

		// Both the preview button and the cover thumb open the same edition's PDF.
		tap(button.findViewById("anteprimaButton".hashCode()));
		assertTrue(readerPdf().contains("Gazzetta di domenica del 10/03/2024"));
		tap(find(pager.getSelectedView(), ImageThumb.class).get(0));
		assertTrue(readerPdf().contains("Gazzetta di domenica del 10/03/2024"));

		// Tapping the price moves the button to READY_TO_PURCHASE and shows the purchase button,
		// whose text joins the price and "Acquista".
		tap(price);
		assertEquals(PurchasableButtonView.PurchasableButtonStatus.READY_TO_PURCHASE, button.getStatus());
		assertEquals(View.VISIBLE, acquista.getVisibility());
		assertEquals("€ 1.20 - Acquista", acquista.getText().toString());
		// The purchase button opens the shop web tab with the edition and heading in its query.
		tap(acquista);
		WebViewTab shop = (WebViewTab) activity.getNavigationBar().getActiveTab();
		assertTrue(find(shop, WebView.class).get(0).getUrl().endsWith("/shop?edition=240310&heading=gazzetta"));
	}

	@Test
	public void layout2WithoutHomePurchaseShowsNoPrice() throws Exception {
		useLayout2();
		// Selects the other heading before launch; its first edition's button shows PREVIEW with
		// no price.
		RuntimeEnvironment.getApplication().getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().putString("LAST_SECTION_NAME", "settimanale").commit();
		launch();
		Harness.waitFor(() -> !find(root, Layout2Page.class).isEmpty());
		assertButton(find(root, ExtendedGallery.class).get(0), 0, "PREVIEW", "Anteprima", View.GONE);
	}

	/** Layout2 builds its pages while the button label image is not saved yet (it comes later). */
	@Test
	public void layout2BuildsBeforeTheLabelImageIsSaved() throws Exception {
		useLayout2();
		launch();
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		// Adding a query to the label URL after launch means the image at the new URL has not been
		// fetched when Home is rebuilt; the test passes only if the pages still appear.
		db.setSetting("layoutButtonLabelBig", db.getSetting("layoutButtonLabelBig") + "?v=2");
		tap(button("Home"));
		Harness.waitFor(() -> !find(root, Layout2Page.class).isEmpty());
	}

	/** A favourite thumb inflated from a layout has no object yet: it builds as an empty container. */
	@Test
	public void thumbFromLayoutAttributesBuilds() {
		// An attribute set with no attributes gives a thumb with no object, which holds a single
		// child.
		assertEquals(1, new CarouselThumb<>(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).getChildCount());
	}

	/** A thumb whose image and default image are both missing asks once, not again and again. */
	@Test
	public void missingDefaultImageIsAskedOnce() throws Exception {
		// server() returns the stub, whose request log the test counts.
		StubServer stub = AppHarness.server();
		String missing = "http://apps.newsreader.example/img/mancante.png";
		// The same missing URL serves as both the image and the default image, so falling back
		// leads to the same failing request.
		VNPDatabaseCenter.getInstance().setSetting("DefaultPreferiti", missing);
		new ImageThumb<>(RuntimeEnvironment.getApplication(), missing, true).load();
		Harness.waitFor(() -> stub.requests.contains(missing));
		// Leaves a second for any repeated request to reach the stub; exactly 1 request may match.
		Thread.sleep(1000);
		assertEquals(1, stub.requests.stream().filter(missing::equals).count());
	}

	@Test
	public void externalPdfOpensInReaderAndMissingOneShowsConnessioneAssente() throws Exception {
		launch();
		// Asks for page 99 of the free edition: the app shows the toast and starts no reader.
		PaperView.getInstance().openExternalPdf("http://apps.newsreader.example/pdf?key=240305&testata=gazzetta&page=99");
		Harness.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Connessione assente: riprova più tardi.", ShadowToast.getTextOfLatestToast());
		// nextReader also consumes the started activities, so the later readerPdf sees only
		// activities started after this point.
		assertNull(nextReader());

		PaperView.getInstance().openExternalPdf("http://apps.newsreader.example/pdf?key=240305&testata=gazzetta&page=2");
		assertTrue(readerPdf().contains("Pagina 2 di 8"));
	}

	@Test
	public void favouritesShowProgressDeleteForGoodAndOpen() throws Exception {
		launch();
		// logged in: the session reads the owned edition's pages
		AppHarness.login("mario", "mario123");
		// Sets the user id to "101" encrypted with the app key before favourites are synced, so
		// the sync asks for that user's favourites.
		User.getInstance().setUserID(new Cypher(Configs.KEY.toString()).encrypt("101"));
		VNPDatabaseCenter.getInstance().syncPreferiti();
		tap(button("Preferiti"));
		ExtendedGallery gallery = find(find(root, Preferiti.class).get(0), ExtendedGallery.class).get(0);
		Harness.waitFor(() -> gallery.getChildCount() == 2);
		// Child 0 is the whole edition and child 1 a single page, in that order.
		CarouselThumb<?> edition = (CarouselThumb<?>) gallery.getChildAt(0), page = (CarouselThumb<?>) gallery.getChildAt(1);
		// the edition is not downloaded: cloud and progress, the thumb dimmed
		assertEquals(" Gazzetta di sabato ", label(edition));
		assertEquals(View.VISIBLE, icons(edition).get(0).getVisibility());
		assertEquals(View.VISIBLE, find(edition, DoubleProgress.class).get(0).getVisibility());
		assertTrue(find(edition, ImageThumb.class).get(0).getAlpha() < 1);
		assertEquals(" Il Settimanale 23/02/2024 P. 3 ", label(page));

		// A long press shows the delete icon: index 1 on the edition, after its cloud icon, and
		// index 0 on the page, which has no cloud icon.
		longPress(edition);
		assertEquals(View.VISIBLE, icons(edition).get(1).getVisibility());
		assertEquals(View.VISIBLE, icons(page).get(0).getVisibility());
		// Deleting removes the thumb from the gallery and the favourite from the database, leaving
		// 1.
		tap(icons(edition).get(1));
		Harness.waitFor(() -> gallery.getChildCount() == 1);
		assertEquals(1, VNPDatabaseCenter.getInstance().getPreferiti().size());

		// Opening the tab again shows that the deletion held.
		tap(button("Preferiti"));
		ExtendedGallery reopened = find(find(root, Preferiti.class).get(0), ExtendedGallery.class).get(0);
		Harness.waitFor(() -> reopened.getChildCount() == 1);
		assertEquals(" Il Settimanale 23/02/2024 P. 3 ", label((CarouselThumb<?>) reopened.getChildAt(0)));
		tap(find(reopened.getChildAt(0), ImageThumb.class).get(0));
		String pdf = readerPdf();
		assertTrue(pdf, pdf.contains("Settimanale n. 8 del 23/02/2024") && pdf.contains("Pagina 3 di"));
	}

	/** A stand-in on a copy of the data with layout 2 in the config. */
	private void useLayout2() throws Exception {
		// The copied config has "layout = 3" replaced by "layout = 2"; if that text is missing,
		// replace changes nothing and the app stays on layout 3.
		AppHarness.useServer(AppHarness.serverOn(AppHarness.data(temp.newFolder(), "config.txt", c -> c.replace("layout = 3", "layout = 2"))));
	}

	/** Shows the edition at the position and checks its button: status, text, price visibility. */
	private static PurchasableButtonView assertButton(ExtendedGallery pager, int position, String status, String text, int priceVisibility) {
		// Selecting and then idling the main looper lets the selected page be built before its
		// button is read.
		pager.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		PurchasableButtonView button = find(pager.getSelectedView(), PurchasableButtonView.class).get(0);
		assertEquals(status, button.getStatus().name());
		assertEquals(text, ((Button) button.findViewById("anteprimaButton".hashCode())).getText().toString());
		assertEquals(priceVisibility, button.findViewById("priceText".hashCode()).getVisibility());
		return button;
	}

	private NavigationButton button(String tab) {
		// Navigation buttons carry their tab id as their tag.
		return (NavigationButton) root.findViewWithTag(tab);
	}

	private TextView textView(String text) {
		// Returns the first TextView, in the order find gives, whose text contains the given text;
		// if none matches it throws, so the test fails at this point instead of on a null.
		for (TextView t : find(root, TextView.class))
			if (t.getText().toString().contains(text))
				return t;
		throw new AssertionError("no " + text);
	}

	/** The layout's switch button: the image with a listener in one of its containers. */
	private static ImageView layoutSwitch(LayoutParent layout) {
		// Looks only at direct children: the RelativeLayouts of the layout, then the ImageViews of
		// each one, and returns the first image that has a click listener.
		for (RelativeLayout container : children(layout, RelativeLayout.class))
			for (ImageView image : children(container, ImageView.class))
				if (image.hasOnClickListeners())
					return image;
		throw new AssertionError("no layout switch");
	}

	/** The thumb's label: the last text of its container. */
	private static String label(CarouselThumb<?> thumb) {
		// The thumb's child 0 is its container; the label is the last TextView among that
		// container's direct children.
		List<TextView> texts = children((ViewGroup) thumb.getChildAt(0), TextView.class);
		return texts.get(texts.size() - 1).getText().toString();
	}

	/** The thumb's icons: cloud (editions only), then the delete button. */
	public static List<ImageView> icons(CarouselThumb<?> thumb) {
		return children((ViewGroup) thumb.getChildAt(0), ImageView.class);
	}

	private static <T> List<T> children(ViewGroup group, Class<T> type) {
		// Keeps direct children of the given type in index order and returns an empty list if
		// there are none.
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < group.getChildCount(); i++)
			if (type.isInstance(group.getChildAt(i)))
				found.add(type.cast(group.getChildAt(i)));
		return found;
	}

	private void tap(View target) {
		// Lifts the finger 50 ms after the down event, well short of a long press.
		touch(target, 50);
	}

	private void longPress(View target) {
		touch(target, -1);
	}

	/** Down and up on the middle of the view; a negative time holds it past the long press. */
	private void touch(View target, long millis) {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		// For example, a view at (100, 200) that is 80 by 40 is touched at (140, 220).
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (millis < 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// For a tap the up time is down + 50; for -1, down - 1 would be earlier than the down
		// event, so the current uptime is used instead.
		root.dispatchTouchEvent(MotionEvent.obtain(down, Math.max(down + millis, SystemClock.uptimeMillis()), MotionEvent.ACTION_UP, x, y, 0));
		// Runs the click handlers that the up event posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the PDF the app next opens in the reader (waits for it). */
	public static String readerPdf() throws Exception {
		// A one-element array lets the waiting lambda store the intent it finds.
		Intent[] reader = new Intent[1];
		Harness.waitFor(() -> (reader[0] = nextReader()) != null);
		assertNotNull(reader[0].getData());
		// ISO-8859-1 turns each byte into one character, so the binary PDF decodes without errors
		// and its plain text can be searched.
		return new String(Files.readAllBytes(new File(reader[0].getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
	}

	/** The next reader started, passing over the other started activities; null if none. */
	static Intent nextReader() {
		// Each getNextStartedActivity call removes that intent; intents for other activities are
		// dropped while the loop passes over them.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(ViewerActivity.class.getName()))
				return i;
		return null;
	}

}
