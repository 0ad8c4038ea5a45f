/*
 * Robolectric tests of MultimediaActivity. Each test builds the activity with one intent extra
 * (jsonArticle, url or html) plus the article template saved by the app's update, then checks what
 * its WebView loads, which links it handles, which activities it starts and what it logs under
 * AnalyticsTracker. setUp launches the app and waits until the template appears in the TEMPLATES
 * shared preferences, so every test depends on that update finishing. The helpers read results
 * through Robolectric shadows: the last HTML given to loadDataWithBaseURL, the web view client's
 * handling of a URL, started intents and log entries.
 */
package mio.prova.corcomo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Configs.ConfigsWithDefaults;

import GUI.PaperView;
import GUI.WebViewTab;

import GarleNo.VNPDatabaseCenter;

import VNPObjects.Edizione;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import garriRel.Harness;
import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.ebookdroid.ui.viewer.ViewerActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The article and multimedia viewer, opened as the reader opens it, on the app
 * started against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {

	/**
	 * Prefix of every URL the tests fetch or pass as a link.
	 */
	private static final String BASE = "http://apps.newsreader.example";

	/**
	 * Gives each test a fresh folder for the data that articoloNelTemplate passes to
	 * AppHarness.data.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String template;

	@Before
	public void setUp() throws Exception {
		AppHarness.server();
		AppHarness.reset();
		AppHarness.launch();
		// the update stores the article template (urlArticoloEsploso)
		Harness.waitFor(() -> stored() != null);
		template = stored();
	}

	private static String stored() {
		// Returns null until the key is written, which is what the wait in setUp polls. Mode 0 is
		// Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("TEMPLATES", 0).getString("TEMPLATE_ARTICOLO", null);
	}

	/** An article of the stand-in, as the reader has it. */
	private static JSONObject article() throws Exception {
		// Fetches the article list for page 2 of edition 240305, decodes the body as UTF-8 and
		// keeps only the first article.
		try (InputStream in = new URL(BASE + "/articoli?key=240305&testata=gazzetta&page=2").openStream()) {
			return new org.json.JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
		}
	}

	private static MultimediaActivity open(String extra, String value, String template) {
		// The template extra is always passed, even when the main extra is a URL or raw HTML.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultimediaActivity.class).putExtra(extra, value).putExtra("template", template);
		return Robolectric.buildActivity(MultimediaActivity.class, intent).setup().get();
	}

	private static WebView page(MultimediaActivity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	private static String html(MultimediaActivity a) {
		// Only the latest loadDataWithBaseURL call is visible, which is why the waits check it for
		// null before reading data.
		return shadowOf(page(a)).getLastLoadDataWithBaseURL().data;
	}

	/** The page link as the web view hands it to its client. */
	private static boolean click(MultimediaActivity a, String url) {
		// Calls the client as the web view would on a link. True means the activity handled the
		// link itself and the page does not navigate.
		return shadowOf(page(a)).getWebViewClient().shouldOverrideUrlLoading(page(a), url);
	}

	private static boolean tracked(String action) {
		// The message must contain "action=<name> " with a trailing space, so an action whose name
		// is a prefix of another does not match it.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker"))
			if (item.msg.contains("action=" + action + " "))
				return true;
		return false;
	}

	private static String b64(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
	}

	/** The stored template (version 2) filled with the article; version 3: templateArt.html, Base64 fields, columns. */
	@Test
	public void articoloNelTemplate() throws Exception {
		JSONObject art = article();
		// Each listed field must appear in the filled HTML, and no $titolo placeholder may be left
		// over.
		String html = html(open("jsonArticle", art.toString(), template));
		for (String key : new String[] { "titolo", "sottotitolo", "sezione", "firma", "testo", "occhiello" })
			assertTrue(key, html.contains(art.getString(key)));
		assertFalse(html.contains("$titolo"));
		assertTrue(tracked(AnalyticsTracker.OPEN_ARTICLE));

		// With VERSIONE at 3.0, titolo and testo are read as Base64 and must appear decoded, with
		// their accented letters intact.
		VNPDatabaseCenter.getInstance().setSetting(ConfigsWithDefaults.VERSIONE.getKey(), "3.0");
		art.put("titolo", b64("Perché il lago")).put("testo", b64("Le regate è primavera"));
		MultimediaActivity a = open("jsonArticle", art.toString(), template);
		html = html(a);
		assertTrue(html.contains("<h1>Perché il lago</h1>"));
		assertTrue(html.contains("Le regate è primavera"));
		assertTrue(html.contains("<div class=\"sezione\">" + art.getString("sezione") + "</div>"));
		assertTrue(html.contains("column-count: 2;"));
		assertTrue(html.contains("app://chiudi"));
		assertEquals(View.GONE, a.findViewById(R.id.topbar).getVisibility());

		// a news link under a versione 3 data folder: the stand-in sends titolo and testo as Base64
		JSONObject plain = article();
		String url = plain.getString("url"), titolo = plain.getString("titolo"), testo = plain.getString("testo");
		// Moves AppHarness onto a server using a copy of the data whose config.txt says versione =
		// 3. The fetched news article must then still show its decoded title.
		AppHarness.useServer(AppHarness.serverOn(AppHarness.data(temp.newFolder(), "config.txt", c -> c.replace("versione = 2", "versione = 3"))));
		MultimediaActivity n = open("url", "multimedia://" + new JSONObject().put("type", "news").put("url", url).put("title", "N"), template);
		// The news article is fetched in the background, so the test waits until its text is in
		// the loaded HTML.
		Harness.waitFor(() -> shadowOf(page(n)).getLastLoadDataWithBaseURL() != null && html(n).contains(testo));
		assertTrue(html(n).contains("<h1>" + titolo + "</h1>"));
	}

	/** multimedia:// links of each type, and a plain URL loaded with the app's headers. */
	@Test
	public void linkMultimediali() throws Exception {
		JSONObject art = article();
		String testo = art.getString("testo");
		MultimediaActivity a = open("url", "multimedia://" + new JSONObject().put("type", "news").put("url", art.getString("url")).put("title", "N"), template);
		Harness.waitFor(() -> shadowOf(page(a)).getLastLoadDataWithBaseURL() != null && html(a).contains(testo));
		assertTrue(tracked(AnalyticsTracker.OPEN_MULTIMEDIA));

		MultimediaActivity v = open("url", "multimedia://" + new JSONObject().put("type", "video").put("url", BASE + "/video/regate.mp4").put("title", "V"), template);
		VideoView video = (VideoView) v.findViewById(R.id.videoview);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(BASE + "/video/regate.mp4", shadowOf(video).getVideoURIString());

		// A PDF file link must end up in ViewerActivity with a file: URI, so the PDF is opened
		// from local storage, not from its HTTP URL.
		MultimediaActivity f = open("url", "multimedia://" + new JSONObject().put("type", "file").put("url", BASE + "/pdf?key=240305&testata=gazzetta&page=1&nome=allegato.pdf").put("title", "F"), template);
		// the last activity started is the Updater of the launch until the reader starts
		Harness.waitFor(() -> String.valueOf(shadowOf(f).peekNextStartedActivity().getComponent()).contains(ViewerActivity.class.getName()));
		// getNextStartedActivity takes the intent out of the queue, which peek only looked at.
		Intent reader = shadowOf(f).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("file", reader.getData().getScheme());

		// A file that is not a PDF is handed to the system at once, with ACTION_VIEW on its remote
		// URL.
		MultimediaActivity d = open("url", "multimedia://" + new JSONObject().put("type", "file").put("url", BASE + "/allegato.docx").put("title", "D"), template);
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(BASE + "/allegato.docx"), view.getData());

		// A plain URL goes to loadUrl with extra headers. appSerialNumber is compared with a fixed
		// value, while userId and appNoCache are only checked for presence.
		MultimediaActivity p = open("url", BASE + "/info", template);
		assertEquals(BASE + "/info", shadowOf(page(p)).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(page(p)).getLastAdditionalHttpHeaders();
		assertEquals("true", headers.get("app"));
		assertEquals("0123456789abcdef", headers.get("appSerialNumber"));
		assertNotNull(headers.get("userId"));
		assertNotNull(headers.get("appNoCache"));
	}

	/** The page's own links: chiudi, inappbilling://, shop:// close the viewer; share.app shares the article. */
	@Test
	public void linkNellaPagina() throws Exception {
		MultimediaActivity a = open("html", "<p>x</p>", template);
		assertTrue(click(a, "app://chiudi"));
		assertTrue(a.isFinishing());

		MultimediaActivity b = open("html", "<p>x</p>", template);
		// A purchase link also finishes the viewer and logs the checkout action.
		assertTrue(click(b, "inappbilling://buy?productId=gazzetta.240310&edition=240310&heading=gazzetta&consumable=false"));
		assertTrue(b.isFinishing());
		assertTrue(tracked(AnalyticsTracker.END_CHECKOUT_HOME));

		MultimediaActivity s = open("html", "<p>x</p>", template);
		assertTrue(click(s, "shop://Shop"));
		assertTrue(s.isFinishing());
		assertTrue(GarleNoAndroidActivity.getInstance().getNavigationBar().getActiveTab() instanceof WebViewTab);

		// the reader open on the edition, its page thumbs loaded: the article's share image among them
		ContentRequest thumb = PaperView.downloadThumb(Edizione.getEdition("240305", "gazzetta"), 1);
		// Set before the request is queued, because the article's share image must already be
		// among the thumbnails when the share link is clicked.
		thumb.syncRequest = true;
		ContentCenter.getInstance().newRequest(thumb);
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
		JSONObject art = article();
		MultimediaActivity sh = open("jsonArticle", art.toString(), template);
		assertTrue(click(sh, "http://apps.newsreader.example/share.app"));
		Intent[] chooser = new Intent[1];
		// The chooser is started from the ViewerActivity, not from the article's activity, so the
		// wait polls that activity's started intents until one is ACTION_CHOOSER. The one-slot
		// array lets the lambda hand the intent out.
		Harness.waitFor(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
		// The chooser wraps the send intent, whose text must contain the article's shareLink and
		// whose stream must hold the image.
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(art.getString("shareLink")));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** An audio article: the page's toggle plays it; the page resumes with the viewer, leaves fullscreen; the player ends with it. */
	@Test
	public void audioPausaESchermoIntero() throws Exception {
		String mp3 = BASE + "/audio/regate.mp3";
		// Registering media info lets the shadow player prepare this URL: 1000 ms long, with a
		// preparation delay of 0 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultimediaActivity.class).putExtra("jsonArticle", article().put("mp3", mp3).toString()).putExtra("template", template);
		ActivityController<MultimediaActivity> c = Robolectric.buildActivity(MultimediaActivity.class, intent).setup();
		MultimediaActivity a = c.get();
		// The page script reaches the activity through the object named Android. The test calls
		// toggle by reflection, as the script would, after checking that it carries
		// @JavascriptInterface.
		Object bridge = shadowOf(page(a)).getJavascriptInterface("Android");
		Method toggle = bridge.getClass().getMethod("toggle");
		assertTrue(toggle.isAnnotationPresent(JavascriptInterface.class));
		toggle.invoke(bridge);
		// player is a private field of the activity, read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(a, "player");
		assertTrue(player.isPlaying());

		// Pausing and resuming the activity must also resume its web view.
		c.pause().resume();
		assertTrue(shadowOf(page(a)).wasOnResumeCalled());

		WebChromeClient chrome = shadowOf(page(a)).getWebChromeClient();
		FrameLayout full = new FrameLayout(a);
		full.addView(new View(a));
		// Entering and leaving fullscreen with a custom view must leave the web view in the
		// layout.
		chrome.onShowCustomView(full, () -> { });
		chrome.onHideCustomView();
		assertNotNull(a.findViewById(R.id.webview));

		// Destroying the activity must release the player, which puts the shadow into state END.
		c.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
