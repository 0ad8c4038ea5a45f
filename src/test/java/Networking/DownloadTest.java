/*
 * Drives the background edition download that runs after a configuration update, with the app
 * launched by AppHarness against a local stub server. The first test waits for two editions to
 * complete, then cuts the network. It fetches a page block, a thumbnail and articles through
 * PaperView's requests, which must all come from stored sections. A second download run must leave
 * the stored block alone, and a favourite of the edition must show as fully downloaded. The second
 * test runs the download with no stored configuration and expects the external cache directory to
 * end up empty.
 */
package Networking;

import static mio.prova.corcomo2.AppHarness.find;
import static GUI.Layouts.EditionsTest.icons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Configs.Configs;

import GUI.CarouselThumb;
import GUI.ImageThumb;
import GUI.PaperView;
import GUI.Preferiti;

import VNPObjects.Edizione;
import VNPObjects.Pagina;

import GarleNo.Cypher;
import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.graphics.Bitmap;
import android.view.View;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.Harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mio.prova.corcomo2.AppHarness;
import mio.prova.corcomo2.GUI.DoubleProgress;
import mio.prova.corcomo2.GarleNoAndroidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The background download started after the update, on the stand-in's sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-hdpi")
public class DownloadTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.server();
		AppHarness.reset();
	}

	@Test
	public void sectionsAreStoredForTheReaderOwnedCompleteAndSkippedNextRun() throws Exception {
		GarleNoAndroidActivity activity = AppHarness.launch().get();
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		// waitFor polls until each heading's edition is fully stored, since both downloads run in
		// the background after launch.
		Harness.waitFor(() -> db.isCompletedDownload("gazzetta", "240305"));
		Harness.waitFor(() -> db.isCompletedDownload("settimanale", "240202"));
		Edizione edition = Edizione.getEdition("240305", "gazzetta");
		assertTrue(edition.isOwned());

		// with the backend out of reach, PaperView's requests find what the sections held
		System.setProperty("http.proxyPort", "1");
		File block = (File) fetch(PaperView.downloadPage(edition, new Pagina(edition, 1, "", "", "")));
		String pdf = new String(Files.readAllBytes(block.toPath()), StandardCharsets.ISO_8859_1);
		// a block holds several pages: the backend's own PDF request gives one
		assertTrue(pdf, pdf.contains("Pagina 1 di 8") && pdf.contains("Pagina " + edition.getDownloadedPdfBlockSize() + " di 8"));
		assertTrue(fetch(PaperView.downloadThumb(edition, 2)) instanceof Bitmap);
		Object articles = fetch(PaperView.downloadArticle(edition, 2));
		assertEquals("Articolo 1 di pagina 3", ((ContentRequestJSONCallback.JSONWrapper) articles).getArray().getJSONObject(0).getString("titolo"));

		// the next run finds the download complete and does not fetch it again (a new save would
		// replace the file)
		AppHarness.server();
		// run() is called directly here, outside the app's start-up.
		new DownloadIssueInBackground().run();
		assertTrue(block.exists());
		// The same file comes back, so nothing was downloaded over it.
		assertEquals(block, fetch(PaperView.downloadPage(edition, new Pagina(edition, 1, "", "", ""))));

		// a favourite of it shows no cloud and no progress, at full opacity
		User.getInstance().setUserID(new Cypher(Configs.KEY.toString()).encrypt("102"));
		db.syncPreferiti();
		View root = activity.getWindow().getDecorView();
		root.findViewWithTag("Preferiti").performClick();
		Harness.waitFor(() -> !find(root, CarouselThumb.class).isEmpty());
		CarouselThumb<?> thumb = find(find(root, Preferiti.class).get(0), CarouselThumb.class).get(0);
		assertEquals("240305", ((Edizione) thumb.getObject()).getKey());
		// A hidden cloud icon, hidden progress and alpha 1 are how a completed download looks on a
		// carousel thumb.
		assertEquals(View.GONE, icons(thumb).get(0).getVisibility());
		assertEquals(View.GONE, find(thumb, DoubleProgress.class).get(0).getVisibility());
		assertEquals(1f, find(thumb, ImageThumb.class).get(0).getAlpha(), 0f);
	}

	@Test
	public void sectionsOfHeadingsNotStoredAreSkippedAndTheirArchivesDeleted() throws Exception {
		// no configuration stored yet, so no heading is known
		VNPDatabaseCenter.getInstance().setSetting("urlSectionsForAutodownload", "http://apps.newsreader.example/autodownload?user=$1&appsn=$2");
		new DownloadIssueInBackground().run();
		// The archives of unknown headings are deleted, which leaves the cache directory empty.
		assertEquals(0, RuntimeEnvironment.getApplication().getExternalCacheDir().list().length);
	}

	private static Object fetch(ContentRequest request) {
		// With syncRequest set, newRequest returns the loaded object, and fetch hands it back.
		request.syncRequest = true;
		return ContentCenter.getInstance().newRequest(request);
	}
}
