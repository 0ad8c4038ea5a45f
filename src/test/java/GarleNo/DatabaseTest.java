/*
 * Exercises the app's database singleton under Robolectric, along with Cypher, User and Edizione's
 * PDF block sizing. Each test starts from AppHarness.reset(), a fresh VNPDatabaseCenter, a local
 * HTTP server answering the session URL, two stored headings and 2048 MB of reported free memory.
 * reopen() drops the singleton, so a second instance has to read what the first one wrote; that is
 * how the tests check persistence. Editions are saved under the first heading, and a download
 * counts as complete according to the PDF blocks added to it.
 */
package GarleNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Configs.Configs;
import Configs.ConfigsWithDefaults;

import VNPObjects.Edizione;
import VNPObjects.Testata;

import android.app.ActivityManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import garriRel.Harness;
import garriRel.Utils.RGBColor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mio.prova.corcomo2.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's database (settings, headings, editions, PDF blocks, session), Cypher and User, and the
 * PDF block size of Edizione. No app start: the application's own onCreate gives the singletons.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private HttpServer server;
	/**
	 * Counts the requests that reach /session. Each reply is "S" plus the new count, so the first
	 * fetch gives "S1" and the second "S2".
	 */
	private final AtomicInteger sessions = new AtomicInteger();
	private VNPDatabaseCenter db;
	private Testata gazzetta;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		db = VNPDatabaseCenter.getInstance();
		server = Harness.server();
		server.createContext("/session", ex -> Harness.reply(ex, "text/plain", ("S" + sessions.incrementAndGet()).getBytes("UTF-8")));
		// getSession fetches from whatever URL this setting holds. Pointing it at the local server
		// makes each fetch visible through the counter.
		db.setSetting(ConfigsWithDefaults.GETSESSION.getKey(), Harness.url(server, "/session"));
		// Each row is directory, label and home-purchase flag. getTestateWithLabel returns them in
		// this order, so index 0 is "gazzetta".
		db.syncTestate(Arrays.asList(Arrays.asList("gazzetta", "La Gazzetta", "true"), Arrays.asList("altra", "Altra", "false")));
		gazzetta = db.getTestateWithLabel().get(0);
		// 2048 MB is the amount for which blockSizeComesFromSettingAndMemory expects a block size
		// of 4.
		memory(2048);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A new VNPDatabaseCenter on the same file, as at the next start of the app. */
	private static VNPDatabaseCenter reopen() throws Exception {
		// Clearing the private static field makes the next getInstance build a new object, which
		// has only the stored data to read from.
		java.lang.reflect.Field f = garriRel.Database.DatabaseCenter.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		return VNPDatabaseCenter.getInstance();
	}

	private static void memory(long megabytes) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Converts megabytes to bytes: 2048 becomes 2147483648, and 256 becomes 268435456.
		info.availMem = megabytes * 1048576L;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	private Edizione edition(String key, int lastPage) throws Exception {
		return new Edizione(key, "Ed " + key, new JSONObject().put("lastPage", lastPage).put("price", "1.20"), gazzetta, "http://x/" + key);
	}

	@Test
	public void settingsKeepTheirTypeAcrossANewInstance() throws Exception {
		db.setSetting("s", "testo");
		db.setSetting("c", new RGBColor("#1A3C6E"));
		db.setSetting("i", 7);
		db.setSetting("f", 2.5f);
		db.setSetting("l", 123456789012L);
		db.setSetting("a", new JSONArray("[{\"ID\":\"Home\"}]"));
		db.setSetting("b", Boolean.TRUE);
		// Each value is checked on the live instance and then on a reopened one, so a value that
		// lives only in memory fails the second pass.
		for (VNPDatabaseCenter d : new VNPDatabaseCenter[] { db, reopen() }) {
			assertEquals("testo", d.getSetting("s"));
			assertEquals("#1A3C6E", ((RGBColor) d.getSetting("c")).toHexString());
			assertEquals(7, d.getSetting("i"));
			assertEquals(2.5f, d.getSetting("f"));
			assertEquals(123456789012L, d.getSetting("l"));
			assertEquals("Home", ((JSONArray) d.getSetting("a")).getJSONObject(0).getString("ID"));
			// A Boolean comes back as the string "true", not as a Boolean.
			assertEquals("true", d.getSetting("b"));
		}
	}

	@Test
	public void missingSettingsGiveTheDefault() {
		assertNull(db.getSetting("nessuno"));
		assertEquals("d", db.getSetting("nessuno", "d"));
		// With nothing stored, the ConfigsWithDefaults overload returns the entry's default of
		// 80f. Once a value is stored, that value is returned instead.
		assertEquals(80f, db.getSetting(ConfigsWithDefaults.TABBAR_HOME_MINWIDTH));
		db.setSetting(ConfigsWithDefaults.TABBAR_HOME_MINWIDTH.getKey(), 120f);
		assertEquals(120f, db.getSetting(ConfigsWithDefaults.TABBAR_HOME_MINWIDTH));
	}

	@Test
	public void headingsFollowTheConfigOrderAndAreReplaced() {
		List<Testata> testate = db.getTestateWithLabel();
		assertEquals("gazzetta", testate.get(0).getDirectory());
		assertEquals("altra", testate.get(1).getDirectory());
		// getWrappedTestata builds a lookup key from a directory name alone. An unknown directory
		// gives null.
		Testata altra = db.getTestata(Testata.getWrappedTestata("altra"));
		assertEquals("Altra", altra.getLabel());
		assertFalse(altra.isHomePurchaseEnabled());
		assertTrue(db.getTestata(Testata.getWrappedTestata("gazzetta")).isHomePurchaseEnabled());
		assertNull(db.getTestata(Testata.getWrappedTestata("nessuna")));
		// null (checksum "ok") keeps them; a new list replaces them
		db.syncTestate(null);
		assertEquals(2, db.getTestateWithLabel().size());
		db.syncTestate(Arrays.asList(Arrays.asList("nuova", "Nuova", "false")));
		assertEquals(1, db.getTestateWithLabel().size());
		assertNull(db.getTestata(Testata.getWrappedTestata("gazzetta")));
	}

	@Test
	public void savedEditionIsFoundInItsHeadingOnly() throws Exception {
		edition("240310", 8).save();
		// The probe edition carries only the key, so label, price, pages and thumb all come from
		// the stored row.
		Edizione found = db.getEdition(Testata.getWrappedTestata("gazzetta"), new Edizione("240310", "", null, Testata.getWrappedTestata("gazzetta"), ""));
		assertEquals("Ed 240310", found.getLabel());
		assertEquals(8, found.getLastPage());
		assertEquals("1.20", found.getProductPrice());
		assertEquals("http://x/240310", found.getThumbUrl());
		assertEquals("La Gazzetta", found.getHeading().getLabel());
		assertFalse(found.isOwned());
		// The same key under another heading is not found, which shows the heading is part of the
		// lookup.
		assertNull(db.getEdition(Testata.getWrappedTestata("altra"), found));
	}

	@Test
	public void ownedEditionStaysOwnedUntilTheUserTracesGo() throws Exception {
		// The edition is marked owned before it is saved, and the mark is still visible once the
		// row exists.
		db.addToOwnedEditions(edition("240310", 8));
		edition("240310", 8).save();
		assertTrue(Edizione.getEdition("240310", "gazzetta").isOwned());
		// Clearing the user traces drops the owned mark, while the edition itself can still be
		// loaded.
		db.cleanUserTraces();
		assertFalse(Edizione.getEdition("240310", "gazzetta").isOwned());
	}

	@Test
	public void downloadIsCompleteWhenTheBlocksCoverTheLastPage() throws Exception {
		Edizione e = edition("240310", 8);
		e.save();
		File pdf = new File("blocco.pdf");
		// With lastPage 8 and the block size of 4 this setup gives, two blocks (indexes 0 and 1)
		// are needed before the download counts as complete.
		assertFalse(db.isCompletedDownload("gazzetta", "240310"));
		e.addPdfBlockFile(pdf, 0);
		assertFalse(db.isCompletedDownload("gazzetta", "240310"));
		e.addPdfBlockFile(pdf, 1);
		assertTrue(db.isCompletedDownload("gazzetta", "240310"));
		assertFalse(db.isCompletedDownload("altra", "240310"));
	}

	@Test
	public void blockSizeComesFromSettingAndMemory() {
		// The sequence is: 2048 MB and no setting gives 4; setting "6" gives 6; 256 MB with "6"
		// still set gives 3; setting "1" gives 1.
		assertEquals(4, Edizione.getBlockSizeByMemoryAndSettings());
		db.setSetting("pdfBlockSize", "6");
		assertEquals(6, Edizione.getBlockSizeByMemoryAndSettings());
		memory(256);
		assertEquals(3, Edizione.getBlockSizeByMemoryAndSettings());
		db.setSetting("pdfBlockSize", "1");
		assertEquals(1, Edizione.getBlockSizeByMemoryAndSettings());
	}

	@Test
	public void downloadedBlockSizeIsTheFirstBlocks() throws Exception {
		Edizione e = edition("240310", 8);
		e.save();
		assertEquals(4, e.getDownloadedPdfBlockSize());
		e.addPdfBlockFile(new File("b0.pdf"), 0);
		memory(256);
		// Block 0 was stored at size 4, and lowering the memory afterwards leaves the size
		// reported for this edition at 4. Block 1 therefore still completes the same page split.
		assertEquals(4, e.getDownloadedPdfBlockSize());
		e.addPdfBlockFile(new File("b1.pdf"), 1);
		assertTrue(db.isCompletedDownload("gazzetta", "240310"));
	}

	@Test
	public void sessionIsFetchedOnceAndAgainAfterInvalidation() throws Exception {
		assertEquals("S1", db.getSession());
		assertEquals("S1", db.getSession());
		assertEquals("S1", reopen().getSession());
		// Three reads across two instances made only one request, so the session is stored and not
		// just held in memory.
		assertEquals(1, sessions.get());
		// After invalidation the next read fetches again, and the counter yields "S2".
		VNPDatabaseCenter.getInstance().invalidateSession();
		assertEquals("S2", VNPDatabaseCenter.getInstance().getSession());
	}

	@Test
	public void cypherDecryptsOnlyWithItsKey() {
		String text = new Cypher("chiave").encrypt("utente 42");
		assertEquals("utente 42", new Cypher("chiave").decrypt(text));
		// A wrong key yields null rather than an exception or altered text.
		assertNull(new Cypher("altra chiave").decrypt(text));
	}

	@Test
	public void userStaysLoggedInUntilLogout() throws Exception {
		// The user ID is stored encrypted, using Configs.KEY as a string for the key. getUserID
		// returns the decrypted "42".
		User.getInstance().setUserID(new Cypher("" + Configs.KEY).encrypt("42"));
		assertTrue(User.getInstance().isLogged());
		assertEquals("42", User.getInstance().getUserID());
		// Clearing User's singleton shows the login is reloaded from storage rather than kept in
		// the object.
		java.lang.reflect.Field instance = User.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertTrue(User.getInstance().isLogged());
		assertEquals("42", User.getInstance().getUserID());
		db.addToOwnedEditions(edition("240310", 8));
		// logout also removes the owned editions. This is checked on a fresh User after the field
		// is cleared again.
		User.getInstance().logout();
		instance.set(null, null);
		assertFalse(User.getInstance().isLogged());
		assertFalse(Edizione.getEdition("240310", "gazzetta").isOwned());
	}
}
