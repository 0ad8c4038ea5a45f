/*
 * Robolectric tests that launch GarleNoAndroidActivity through AppHarness and check the update
 * result, the tab bar's buttons and highlighting, and Home's carousel pages. Each test goes
 * through launch, which asserts that the update returned RESULT_OK and can wait until the carousel
 * has an adapter. The pager and tags helpers search the view tree with AppHarness.find, so they
 * see only the views attached when they are called.
 */
package mio.prova.corcomo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GUI.ExtendedGallery;
import GUI.Home;
import GUI.NavigationBar;
import GUI.NavigationButton;
import GUI.Ricerca;
import GUI.Layouts.LayoutPage;

import VNPObjects.Edizione;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import garriRel.Harness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mio.prova.corcomo2.GUI.Updater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as a user sees it: GarleNoAndroidActivity, its update from the backend stand-in,
 * the tab bar (whose first tab in the stand-in's config is hidden) and Home's Layout3.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Expected order of the tab tags. The bar may hold fewer buttons than there are tags, so only
	 * a prefix is compared, and the last slot belongs to the Plus button.
	 */
	private static final List<String> VISIBLE_TABS = Arrays.asList("Home", "Ricerca", "Preferiti", "Shop", "MyAccount", "Info", "UltimaOra");

	/**
	 * Runs before every test, so each launch starts from the state reset leaves and not from one
	 * left by an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		AppHarness.server();
		AppHarness.reset();
	}

	/** Launches the app; with home, waits for Home's carousel to get the editions. */
	private static GarleNoAndroidActivity launch(boolean home) throws Exception {
		GarleNoAndroidActivity activity = AppHarness.launch().get();
		// The assertion comes straight after launch(), so the update result must already be set
		// when launch() returns.
		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		// Both checks are needed because the gallery can be in the tree before its adapter is set,
		// and the adapter holds the edition pages the tests read.
		if (home)
			Harness.waitFor(() -> pager(activity) != null && pager(activity).getAdapter() != null);
		return activity;
	}

	/**
	 * Returns null while no gallery is attached, which lets waitFor poll it without throwing.
	 */
	private static ExtendedGallery pager(Activity activity) {
		List<ExtendedGallery> found = AppHarness.find(activity.getWindow().getDecorView(), ExtendedGallery.class);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Tags come back in the order find returns the buttons, which the tests treat as the bar's
	 * order.
	 */
	private static List<String> tags(NavigationBar bar) {
		List<String> tags = new ArrayList<String>();
		for (NavigationButton button : AppHarness.find(bar, NavigationButton.class))
			tags.add((String) button.getTag());
		return tags;
	}

	/** A button is highlighted with the tabBarItemSelectedBackground colour (0x2B4F86). */
	private static boolean highlighted(NavigationButton button) {
		// getColor returns ARGB, so the RGB colour is compared with opaque alpha 0xFF in front. A
		// background that is not a ColorDrawable counts as not highlighted.
		return button.getBackground() instanceof ColorDrawable && ((ColorDrawable) button.getBackground()).getColor() == 0xFF2B4F86;
	}

	@Test
	public void launchStartsTheUpdater() {
		// The activity is built directly, not through AppHarness, so the activity started for a
		// result is only queued by the shadow and never run. Peeking leaves it in the queue.
		GarleNoAndroidActivity activity = Robolectric.buildActivity(GarleNoAndroidActivity.class).setup().get();
		assertEquals(Updater.class.getName(), shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void freshAppIsUpdatedAndShowsTabBarAndHome() throws Exception {
		GarleNoAndroidActivity activity = launch(true);
		// The visible tabs in config order as far as the phone's bar holds them, then Plus
		List<String> onBar = tags(activity.getNavigationBar());
		// More than two buttons means at least two config tabs come before Plus, so the prefix
		// check compares something.
		assertTrue(onBar.size() > 2);
		// For example, with six buttons the first five tags must be Home, Ricerca, Preferiti, Shop
		// and MyAccount, and the sixth must be Plus.
		assertEquals(VISIBLE_TABS.subList(0, onBar.size() - 1), onBar.subList(0, onBar.size() - 1));
		assertEquals("Plus", onBar.get(onBar.size() - 1));
		assertTrue(activity.getNavigationBar().getActiveTab() instanceof Home);
		assertEquals("gazzetta", VNPApplication.getInstance().getCurrentHeading().getDirectory());
		@SuppressWarnings("unchecked")
		List<Edizione> firstPage = (List<Edizione>) pager(activity).getAdapter().getItem(0);
		List<String> keys = new ArrayList<String>();
		for (Edizione e : firstPage)
			keys.add(e.getHeading().getDirectory() + "/" + e.getKey());
		assertEquals(Arrays.asList("gazzetta/240310", "gazzetta/240309", "gazzetta/240308", "gazzetta/240307"), keys);
		// The selected view shows page 0, so it holds one LayoutPage per edition of that page.
		assertEquals(4, AppHarness.find(pager(activity).getSelectedView(), LayoutPage.class).size());
	}

	@Test
	public void firstVisibleTabIsHighlightedAndOpenedPastAHiddenOne() throws Exception {
		NavigationBar bar = launch(false).getNavigationBar();
		List<NavigationButton> buttons = AppHarness.find(bar, NavigationButton.class);
		assertEquals("Home", buttons.get(0).getTag());
		assertTrue(highlighted(buttons.get(0)));
		assertFalse(highlighted(buttons.get(1)));
		assertTrue(bar.getActiveTab() instanceof Home);
		// The same button list is read again after openTab, so the highlight must move between the
		// existing buttons without the bar being rebuilt.
		bar.openTab("Ricerca");
		assertEquals("Ricerca", buttons.get(1).getTag());
		assertTrue(highlighted(buttons.get(1)));
		assertFalse(highlighted(buttons.get(0)));
		assertTrue(bar.getActiveTab() instanceof Ricerca);
	}

	@Test
	public void tenEditionsGiveCarouselPagesOfFourFourAndTwo() throws Exception {
		ExtendedGallery pager = pager(launch(true));
		List<Integer> sizes = new ArrayList<Integer>();
		// Ten editions at four per page give ceil(10/4) = 3 pages, sized 4, 4 and 2.
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			sizes.add(((List<?>) pager.getAdapter().getItem(i)).size());
		assertEquals(Arrays.asList(4, 4, 2), sizes);
		// getView with a null convertView builds the third page afresh, and that page must hold
		// just two LayoutPages.
		assertEquals(2, AppHarness.find(pager.getAdapter().getView(2, null, pager), LayoutPage.class).size());
	}
}
