/*
 * Exercises the content loader end to end against a local HTTP server started for each test. Every
 * request is built by request(), which records each failure type into the shared events list, so
 * tests can check both returned values and the order of reported failures. Synchronous requests
 * return their result from newRequest. Asynchronous ones return null and deliver through
 * callbacks, which the tests await by idling the main looper. Saving to disk is checked through
 * the Files table and by stopping the server before a later request, so only the stored copy can
 * answer.
 */
package garriRel.ContentCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import garriRel.Harness;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener.FailType;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.Database.DatabaseCenter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentCenterTest {

	/**
	 * Restarted for each test on a port the system picks, so every URL must come from Harness.url.
	 */
	private HttpServer server;
	/**
	 * Synchronized because failed listeners and list hooks may add to it from worker threads while
	 * the test thread reads it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// Must run before the server and any request, so singletons left by earlier tests are
		// rebuilt on this test's Application.
		Harness.resetFramework();
		server = Harness.server();
		server.createContext("/data.json", ex -> Harness.reply(ex, "application/json", "{\"key\":\"ed1\",\"lastPage\":12}".getBytes("UTF-8")));
		server.createContext("/page.png", ex -> Harness.reply(ex, "image/png", png()));
		server.createContext("/page.html", ex -> Harness.reply(ex, "text/html", "<p>x</p>".getBytes("UTF-8")));
		// Announces 100 bytes and sends 40
		server.createContext("/short", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			// Declaring 100 bytes while only 40 follow makes the body shorter than its header, the
			// case the DATA_LENGHT test depends on.
			ex.sendResponseHeaders(200, 100);
			ex.getResponseBody().write("x".repeat(40).getBytes("UTF-8"));
			ex.close();
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * The sync flag chooses between a direct return value and callback delivery; the failed
	 * listener records only the FailType name, for example INVALID_MIME.
	 */
	private ContentRequest request(String path, MIME mime, boolean sync) {
		ContentRequest r = new ContentRequest(Harness.url(server, path), mime);
		r.syncRequest = sync;
		r.downloadFailedListener = (req, ft) -> events.add(ft.toString());
		return r;
	}

	private static byte[] png() throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4 by 3 picture, so a width of 4 and a height of 3 in the tests identify this exact
		// image after decoding.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void syncJsonRequestGivesParsedWrapper() throws Exception {
		JSONWrapper w = (JSONWrapper) ContentCenter.getInstance().newRequest(request("/data.json", MIME.JSON, true));
		assertTrue(w.allOk());
		assertEquals("ed1", w.getObject().getString("key"));
		assertEquals(12, w.getObject().getInt("lastPage"));
	}

	@Test
	public void asyncImageIsSavedRecordedAndThenServedFromFileWithServerStopped() throws Exception {
		ContentRequest r = request("/page.png", MIME.IMAGE, false);
		r.save = ContentRequest.FileSystemStates.SAVE;
		Bitmap[] got = new Bitmap[1];
		r.downloadCallback = (ContentRequestImageCallback) (bitmap, req) -> got[0] = bitmap;
		// Asynchronous, so the call returns null and the bitmap arrives through the callback.
		assertNull(ContentCenter.getInstance().newRequest(r));
		Harness.waitFor(() -> got[0] != null);
		assertEquals(4, got[0].getWidth());

		// The saved record is looked up by remote URL; FIL_MIME holds the enum's name.
		Cursor c = DatabaseCenter.getInstance().rawQuery("SELECT FIL_LocalPath, FIL_MIME FROM Files WHERE FIL_RemoteUrl = ?", new String[] { r.url });
		assertTrue(c.moveToFirst());
		File saved = new File(c.getString(0));
		assertEquals("IMAGE", c.getString(1));
		c.close();
		assertTrue(saved.isFile());
		assertTrue(saved.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));

		// With the server stopped, a successful second request can only have been served from the
		// saved file, and no failure may have been reported.
		server.stop(0);
		Bitmap again = (Bitmap) ContentCenter.getInstance().newRequest(request("/page.png", MIME.IMAGE, true));
		assertEquals(3, again.getHeight());
		assertTrue(events.isEmpty());
	}

	@Test
	public void wrongContentTypeIsReportedAsInvalidMime() {
		// A text/html reply does not satisfy MIME.JSON, so the request yields null and exactly one
		// INVALID_MIME event.
		assertNull(ContentCenter.getInstance().newRequest(request("/page.html", MIME.JSON, true)));
		assertEquals(List.of("INVALID_MIME"), events);
	}

	@Test
	public void shortBodyIsDataLenghtOnlyWhereTheLengthIsTrusted() {
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// The operator string 22201 is the concatenation of the mcc 222 and mnc 01 listed just
		// below.
		shadowOf(tm).setNetworkOperator("22201");
		ContentCenter cc = ContentCenter.getInstance();

		// The current operator is listed as sending wrong lengths: the body is taken as it comes
		cc.setWrongMobileOperators(List.of(operator("222", "01")));
		assertEquals(40, ((String) cc.newRequest(request("/short", MIME.TEXT, true))).length());

		cc.setWrongMobileOperators(List.of(operator("262", "01")));
		// Once a different operator is listed, the 40-byte body against the announced 100 is
		// rejected.
		assertNull(cc.newRequest(request("/short", MIME.TEXT, true)));
		assertEquals(List.of("DATA_LENGHT"), events);
	}

	private static Hashtable<String, String> operator(String mcc, String mnc) {
		Hashtable<String, String> op = new Hashtable<String, String>();
		op.put("mcc", mcc);
		op.put("mnc", mnc);
		return op;
	}

	@Test
	public void requestListRunsInOrderAndReportsThroughItsHooks() throws Exception {
		ContentRequestList list = new ContentRequestList("batch");
		// Three requests: valid JSON, then an HTML page asked for as JSON that must fail its MIME
		// check, then the same page asked for as HTML.
		list.pushRequest(request("/data.json", MIME.JSON, false));
		list.pushRequest(request("/page.html", MIME.JSON, false));
		list.pushRequest(request("/page.html", MIME.HTML, false));
		List<String> progress = Collections.synchronizedList(new ArrayList<String>());
		list.onSuccess = (r, fs) -> events.add("ok " + r.mime + " " + URI.create(r.url).getPath());
		list.onFail = (r, ft) -> events.add("hook " + ft + " " + URI.create(r.url).getPath());
		list.onProgress = (r, step, bytes, total) -> progress.add(r.mime + " " + URI.create(r.url).getPath());

		ContentCenter.getInstance().processRequestList(list);
		// Four events are expected: two successes, plus the failed request's own listener entry
		// and the list hook's entry.
		Harness.waitFor(() -> events.size() == 4);

		// The request's own failed listener runs first, then the list's hook
		assertEquals(List.of("ok JSON /data.json", "INVALID_MIME", "hook INVALID_MIME /page.html", "ok HTML /page.html"), events);
		assertTrue(progress.contains("JSON /data.json") && progress.contains("HTML /page.html"));
		// hadError still reports the middle failure even though the last request succeeded.
		assertTrue(list.hadError() && list.isLast());
	}

	/** Items already on disk reach their callbacks too, also a JSON text that does not parse. */
	@Test
	public void requestListHandsStoredItemsToTheirCallbacks() throws Exception {
		// Served with a JSON type but not parseable, so its stored text must reach
		// onDownloadFinishedButFailedParsing.
		server.createContext("/bad.json", ex -> Harness.reply(ex, "application/json", "{non json".getBytes("UTF-8")));
		ContentRequest json = request("/bad.json", MIME.JSON, true), html = request("/page.html", MIME.HTML, true);
		json.downloadCallback = new ContentRequestJSONCallback() {
			public void onDownloadFinished(org.json.JSONObject o, ContentRequest r) {}
			public void onDownloadFinished(org.json.JSONArray a, ContentRequest r) {}
			public void onDownloadFinished(JSONWrapper w, ContentRequest r) {}
			public void onDownloadFinishedButFailedParsing(String text, ContentRequest r) { events.add(text); }
		};
		html.downloadCallback = (ContentRequestTextCallback) text -> events.add(text);
		ContentRequestList list = new ContentRequestList("stored");
		for (ContentRequest r : new ContentRequest[] { json, html }) {
			r.save = ContentRequest.FileSystemStates.SAVE;
			// The synchronous fetch saves each body to disk; the request is then switched to
			// asynchronous for the list run.
			assertNotNull(ContentCenter.getInstance().newRequest(r));
			r.syncRequest = false;
			list.pushRequest(r);
		}
		// Stopped before the list runs, so both callbacks can only be fed from the saved files.
		server.stop(0);

		ContentCenter.getInstance().processRequestList(list);
		Harness.waitFor(() -> events.size() == 2);
		assertEquals(List.of("{non json", "<p>x</p>"), events);
	}
}
