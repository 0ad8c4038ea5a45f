/*
 * Covers the configuration update that runs at app start. The cases are: the first download of
 * typed settings, images, the article template and the login check; later starts that send the
 * stored checksum; changed server data; failures from an unreachable server, a broken image or no
 * network; a commit that throws part-way; a software-version change; and a login the server
 * already knows. Most tests launch through AppHarness, which records the Updater's result in
 * updateResult. They then inspect the database after reset() forces a fresh instance. The server's
 * request log is read from an index taken before each action, so earlier requests do not count.
 */
package Networking;

import static mio.prova.corcomo2.AppHarness.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Configs.ConfigsWithDefaults;

import GUI.NavigationButton;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import garriRel.Harness;
import garriRel.Utils.RGBColor;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mio.prova.corcomo2.AppHarness;
import mio.prova.corcomo2.GUI.DoubleProgress;
import mio.prova.corcomo2.GUI.Updater;
import mio.prova.corcomo2.GarleNoAndroidActivity;
import mio.prova.corcomo2.VNPApplication;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The configuration update paths: the app started through AppHarness against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VersioningCenterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the default stub server from setUp, or the one installed by
	 * theLoginCheckLogsInAUserKnownByTheDevice. requested() reads its log.
	 */
	private StubServer server;
	/** Stand-ins on changed data, stopped after the test. */
	private final List<StubServer> others = new ArrayList<StubServer>();
	/**
	 * Looked up on each call, because AppHarness.reset() replaces the singleton.
	 */
	private static VNPDatabaseCenter db() {
		return VNPDatabaseCenter.getInstance();
	}

	@Before
	public void setUp() throws Exception {
		server = AppHarness.server();
		AppHarness.reset();
	}

	@After
	public void tearDown() {
		for (StubServer s : others)
			s.stop();
	}

	@Test
	public void firstStartStoresTypedConfigImagesTemplateAndLoginCheckWithTheBarFull() throws Exception {
		// Requests logged before this index are excluded from the checks below.
		int from = server.requests.size();
		GarleNoAndroidActivity main = Robolectric.buildActivity(GarleNoAndroidActivity.class).setup().get();
		// The main activity starts the Updater for a result. That intent is replayed here to build
		// the Updater by hand, so its looper can be stepped.
		Intent forUpdater = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<Updater> updater = Robolectric.buildActivity(Updater.class, forUpdater).setup();
		// The bar is the DoubleProgress's first child. Its primary and secondary values are what
		// the loop records.
		ProgressBar bar = (ProgressBar) find(updater.get().getWindow().getDecorView(), DoubleProgress.class).get(0).getChildAt(0);
		// every task posted to the UI thread run one at a time, the bar read after each
		List<int[]> seen = new ArrayList<int[]>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		// The loop stops once the Updater is finishing and no task is left, or after 20 seconds.
		// An idle looper while the Updater still runs means work is pending elsewhere, so it
		// sleeps briefly.
		while (!(updater.get().isFinishing() && looper.isIdle()) && System.currentTimeMillis() < end) {
			if (looper.isIdle())
				Thread.sleep(5);
			else {
				looper.runOneTask();
				seen.add(new int[] { bar.getProgress(), bar.getSecondaryProgress() });
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(updater.get()).getResultCode());
		// Snapshots are read in order. The secondary value must never drop. configPhase keeps the
		// highest primary seen while the secondary is still 0. half records whether the secondary
		// ever sat at exactly 50.
		int configPhase = 0, secondary = 0;
		boolean half = false;
		for (int[] s : seen) {
			assertTrue("secondary never goes back", s[1] >= secondary);
			secondary = s[1];
			configPhase = secondary == 0 ? Math.max(configPhase, s[0]) : configPhase;
			half |= secondary == 50;
		}
		assertTrue("the config nodes move the bar", configPhase > 0);
		assertTrue("the image phase starts at 50", half);
		// The last snapshot must show the secondary value at 100, out of a max of 100.
		assertEquals(100, secondary);
		assertEquals(100, bar.getMax());

		// read back from the database as a new start would
		AppHarness.reset();
		RGBColor splash = (RGBColor) db().getSetting(ConfigsWithDefaults.BGSPLASHSCREEN.getKey());
		// The colour is stored as an RGBColor, not as text.
		assertEquals("#F0F0EB", splash.toHexString());
		// The value is stored as a float.
		assertEquals(65f, db().getSetting("tabBarHomeHeight"));
		JSONArray tabs = (JSONArray) db().getSetting(ConfigsWithDefaults.TABSSTRUCTURE.getKey());
		assertEquals("HomeWeb", tabs.getJSONObject(0).getString("ID"));
		assertFalse(tabs.getJSONObject(0).getBoolean("Visible"));
		assertEquals("Edicola Demo", db().getSetting(ConfigsWithDefaults.NOME.getKey()));

		List<String> images = new ArrayList<String>();
		for (String r : server.requests.subList(from, server.requests.size()))
			if (r.contains("/img/"))
				images.add(r);
		// Each request containing "/img/" is one image download; this configuration yields 28.
		assertEquals(28, images.size());
		// The setting named after an image holds its remote URL; the first image is "Default".
		assertEquals(images.get(0), db().getSetting("Default"));
		File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		for (String url : images) {
			// The Files table maps each remote URL to its local copy, which must exist under the
			// app's files directory.
			Cursor c = db().rawQuery("SELECT FIL_LocalPath FROM Files WHERE FIL_RemoteUrl = ?", new String[] { url });
			assertTrue(url, c.moveToFirst());
			File saved = new File(c.getString(0));
			c.close();
			assertTrue(saved.getPath(), saved.isFile() && saved.getPath().startsWith(filesDir.getPath()));
		}

		String template = RuntimeEnvironment.getApplication().getSharedPreferences("TEMPLATES", Context.MODE_PRIVATE).getString("TEMPLATE_ARTICOLO", "");
		assertTrue(template, template.contains("$titolo"));
		// The login check is sent with $appsn filled in, while the stored setting keeps the
		// placeholder.
		assertTrue(requested(from, "/checklogin?appsn=0123456789abcdef"));
		assertEquals("http://apps.newsreader.example/checklogin?appsn=$appsn", db().getSetting(ConfigsWithDefaults.ACCOUNTCHECK.getKey()));
	}

	@Test
	public void secondStartSendsTheStoredChecksumAndKeepsTheConfig() throws Exception {
		// The first launch stores the configuration. home records the tab bar and heading for the
		// later comparison.
		String home = home(AppHarness.launch().get());
		String checksum = (String) db().getSetting(ConfigsWithDefaults.CHECKSUM.getKey());
		Object timestamp = db().getSetting(ConfigsWithDefaults.TIMESTAMP.getKey());
		db().setSetting(ConfigsWithDefaults.NOME.getKey(), "Nome locale");
		// Both values are overwritten locally, so the next start shows which of them it rewrites.
		db().setSetting(ConfigsWithDefaults.TIMESTAMP.getKey(), 1L);
		int from = server.requests.size();

		AppHarness.reset();
		GarleNoAndroidActivity main = AppHarness.launch().get();

		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		// The trailing "&" stops a longer checksum that starts with the same text from matching.
		assertTrue(requested(from, "/conf/?checksum=" + checksum + "&"));
		// "ok": only the timestamp is written, the rest stays as stored
		assertEquals("Nome locale", db().getSetting(ConfigsWithDefaults.NOME.getKey()));
		// The timestamp goes back from 1 to the value stored by the first start.
		assertEquals(timestamp, db().getSetting(ConfigsWithDefaults.TIMESTAMP.getKey()));
		assertEquals(checksum, db().getSetting(ConfigsWithDefaults.CHECKSUM.getKey()));
		assertEquals(home, home(main));
	}

	@Test
	public void changedServerDataReplacesTheSettingsOnTheNextStart() throws Exception {
		AppHarness.launch();
		// Changes the name, the red part of the splash colour from 240 to 16 and the home tab
		// title. It also removes the UltimaOra tab's header line together with the two lines after
		// it.
		File data = data("config.txt", c -> c.replace("nome = Edicola Demo", "nome = Edicola Nuova").replace("bgSplashScreen_r = 240", "bgSplashScreen_r = 16")
				.replace("strTabHome = Edicola", "strTabHome = Prima pagina").replaceAll("\\[tab UltimaOra[^\\n]*\\n[^\\n]*\\n[^\\n]*\\n", ""));
		// useServer points the app at a server over the edited copy, and serverOn registers that
		// server for tearDown.
		AppHarness.useServer(serverOn(data));

		AppHarness.reset();
		AppHarness.launch();

		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		assertEquals("Edicola Nuova", db().getSetting(ConfigsWithDefaults.NOME.getKey()));
		// Red 16 is 0x10, so #F0F0EB becomes #10F0EB.
		assertEquals("#10F0EB", db().getSetting(ConfigsWithDefaults.BGSPLASHSCREEN.getKey()).toString());
		assertEquals("Prima pagina", db().getSetting("strTabHome"));
		assertFalse(db().getSetting(ConfigsWithDefaults.TABSSTRUCTURE.getKey()).toString().contains("UltimaOra"));
	}

	@Test
	public void unreachableServerFailsTheFirstStartButNotOneWithAStoredConfig() throws Exception {
		// No one listens on this port, so a connection through it is refused.
		String closed = closedPort();
		System.setProperty("http.proxyPort", closed);
		GarleNoAndroidActivity main = AppHarness.launch().get();
		// On a first start there is no stored configuration to fall back on.
		assertEquals(Updater.RESULT_GENERIC_FAIL, AppHarness.updateResult);
		assertEquals("Connessione assente", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());

		// With the server back, one launch stores a configuration. The proxy port is then pointed
		// at the closed port again before the third launch.
		AppHarness.server();
		AppHarness.launch();
		System.setProperty("http.proxyPort", closed);
		AppHarness.reset();
		main = AppHarness.launch().get();
		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		assertFalse(main.isFinishing());
		// The stored configuration still builds the home tabs.
		assertTrue(home(main).startsWith("[Home"));
	}

	@Test
	public void aFailedImageFailsTheUpdateAndTheNextOneSucceedsOnceItIsBack() throws Exception {
		// Giving the logo a width of 0 makes that one image fail.
		AppHarness.useServer(serverOn(data("images.txt", c -> c.replace("Logo | 200x80", "Logo | 0x80"))));
		GarleNoAndroidActivity main = AppHarness.launch().get();
		assertEquals(Updater.RESULT_GENERIC_FAIL, AppHarness.updateResult);
		assertTrue(main.isFinishing());

		// the image back, in the same process
		AppHarness.server();
		// The retry runs in the same process right after the failure and must succeed.
		main = AppHarness.launch().get();
		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		assertNotNull(db().getSetting(ConfigsWithDefaults.CHECKSUM.getKey()));
		assertEquals("http://apps.newsreader.example/img/Logo.png", db().getSetting("Logo"));
	}

	@Test
	public void aLoginCheckAnswerWithoutIsLoggedLeavesTheEndToTheImagePhase() throws Exception {
		// Points the login check at another endpoint whose answer has no isLogged. The update must
		// still finish through the image phase.
		AppHarness.useServer(serverOn(data("config.txt", c -> c.replace("urlCheckLogin = http://apps.newsreader.example/checklogin", "urlCheckLogin = http://apps.newsreader.example/appfirststart"))));
		AppHarness.launch();
		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		assertNotNull(db().getSetting(ConfigsWithDefaults.CHECKSUM.getKey()));
	}

	@Test
	public void aCommitThatThrowsPartWayLeavesTheDatabaseAsItWas() throws Exception {
		// UpdateCache is an inner class, so it is built on the VersioningCenter instance.
		VersioningCenter.UpdateCache cache = VersioningCenter.getInstance().new UpdateCache();
		cache.checksum = "nuovo";
		cache.nome = "Edicola Nuova";
		cache.testateList = List.of(List.of("gazzetta")); // a row short of its columns
		// The testate row has fewer columns than commit reads, so commit throws. After reset the
		// name must still be absent, so nothing set on the cache was kept.
		assertThrows(IndexOutOfBoundsException.class, cache::commit);
		AppHarness.reset();
		assertNull(db().getSetting(ConfigsWithDefaults.NOME.getKey()));
	}

	@Test
	public void anotherSoftwareVersionAsksForTheWholeConfig() throws Exception {
		AppHarness.launch();
		// The stored version "0.9" differs from the running one, which forces a full request.
		RuntimeEnvironment.getApplication().getSharedPreferences("CONF", Context.MODE_PRIVATE).edit().putString("CONF_SOFTWARE_VERSION", "0.9").commit();
		db().setSetting(ConfigsWithDefaults.NOME.getKey(), "Nome locale");
		int from = server.requests.size();

		AppHarness.reset();
		AppHarness.launch();

		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		// Checksum 0 asks for the whole configuration, so the local name is replaced by the
		// server's.
		assertTrue(requested(from, "/conf/?checksum=0&"));
		assertEquals("Edicola Demo", db().getSetting(ConfigsWithDefaults.NOME.getKey()));
		// The force flag is cleared once the full configuration is in.
		assertFalse(VNPApplication.getInstance().isForceReloadConf());
	}

	@Test
	public void theLoginCheckLogsInAUserKnownByTheDevice() throws Exception {
		// mario logged in on this device before (the MyAccount form carries the appsn), on a
		// stand-in of this test's own
		server = AppHarness.useServer(serverOn(new File("stubs/server/data")));
		// NO_PROXY ignores any proxy property and connects straight to this server's port.
		HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/login").openConnection(java.net.Proxy.NO_PROXY);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// The appsn sent with the login ties this device to the user.
			out.write("user=mario&password=mario123&appsn=0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, post.getResponseCode());

		AppHarness.launch();

		assertEquals(Activity.RESULT_OK, AppHarness.updateResult);
		assertTrue(User.getInstance().isLogged());
		// The login check answers for this device, and the app logs in user 101 without a local
		// login step.
		assertEquals("101", User.getInstance().getUserID());
	}

	@Test
	public void networkDownGoesStraightToTheFailurePath() throws Exception {
		// Both Wi-Fi and mobile are reported as disconnected.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		int from = server.requests.size();

		GarleNoAndroidActivity main = AppHarness.launch().get();

		assertEquals(Updater.RESULT_GENERIC_FAIL, AppHarness.updateResult);
		assertTrue(main.isFinishing());
		// Neither the first-start request nor the config request may be made.
		assertFalse(requested(from, "/appfirststart") || requested(from, "/conf"));
	}

	// ---------------------------------------------------------------- helpers

	/** The tab bar and the heading the home screen shows. */
	private static String home(GarleNoAndroidActivity main) throws Exception {
		// Waits until the tab bar has buttons. It then lists their tags in order, followed by the
		// current heading's label.
		View root = main.getWindow().getDecorView();
		Harness.waitFor(() -> !find(root, NavigationButton.class).isEmpty());
		List<Object> tabs = new ArrayList<Object>();
		for (NavigationButton b : find(root, NavigationButton.class))
			tabs.add(b.getTag());
		return tabs + " " + VNPApplication.getInstance().getCurrentHeading().getLabel();
	}

	private StubServer serverOn(File data) throws Exception {
		// Kept in others so that tearDown stops it.
		others.add(AppHarness.serverOn(data));
		return others.get(others.size() - 1);
	}

	private boolean requested(int from, String part) {
		// Only requests from index from onward are checked.
		for (String r : server.requests.subList(from, server.requests.size()))
			if (r.contains(part))
				return true;
		return false;
	}

	/** A copy of the stand-in's data with one file edited. */
	private File data(String file, java.util.function.UnaryOperator<String> edit) throws Exception {
		// Each call gets a new temporary folder, so an edit made in one call does not carry into
		// another.
		return AppHarness.data(tmp.newFolder(), file, edit);
	}

	private static String closedPort() throws Exception {
		// Port 0 lets the system pick a free port. Closing the socket at the end of the block
		// leaves no listener on it.
		try (ServerSocket s = new ServerSocket(0)) {
			return "" + s.getLocalPort();
		}
	}

}
