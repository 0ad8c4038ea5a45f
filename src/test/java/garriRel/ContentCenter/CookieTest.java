/*
 * Checks cookie handling against a local server whose /login sets three cookies, one of them
 * already expired, and whose /check records the Cookie header it receives. One test goes through
 * ContentCenter with the default cookie handler that the harness installs. The other clears that
 * handler and drives the loader's own CookieManager by hand on plain URL connections.
 */
package garriRel.ContentCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import garriRel.Harness;

import java.net.CookieHandler;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CookieTest {

	private HttpServer server;
	private final List<String> cookiesSeen = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		Harness.resetFramework();
		server = Harness.server();
		server.createContext("/login", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sess=abc; Path=/; HttpOnly");
			// Expired at the epoch, so it must not be sent back on any later request.
			ex.getResponseHeaders().add("Set-Cookie", "old=x; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
			ex.getResponseHeaders().add("Set-Cookie", "lang=it; Path=/");
			Harness.reply(ex, "text/plain", "in".getBytes("UTF-8"));
		});
		server.createContext("/check", ex -> {
			// Records the header list as a string, so one header holding two cookies appears as
			// [sess=abc; lang=it].
			cookiesSeen.add(String.valueOf(ex.getRequestHeaders().get("Cookie")));
			Harness.reply(ex, "text/plain", "ok".getBytes("UTF-8"));
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Object text(String path) {
		ContentRequest r = new ContentRequest(Harness.url(server, path), MIME.TEXT);
		r.syncRequest = true;
		return ContentCenter.getInstance().newRequest(r);
	}

	@Test
	public void setCookieFromTheServerGoesBackOnTheNextRequest() {
		assertEquals("in", text("/login"));
		assertEquals("ok", text("/check"));
		assertEquals(1, cookiesSeen.size());
		assertTrue(cookiesSeen.get(0), cookiesSeen.get(0).contains("sess=abc") && cookiesSeen.get(0).contains("lang=it"));
		// cookies are parted by "; ", not by commas
		assertTrue(cookiesSeen.get(0), !cookiesSeen.get(0).contains(","));
		assertTrue(!cookiesSeen.get(0).contains("old=x"));
		// Shared with the web views
		assertTrue(android.webkit.CookieManager.getInstance().getCookie(Harness.url(server, "/")).contains("sess=abc"));
	}

	@Test
	public void cookieStoreSendsItsStoredCookiesButNotTheExpiredOnes() throws Exception {
		// With the default handler cleared, only the explicit storeCookies and setCookies calls
		// below can carry cookies.
		CookieHandler.setDefault(null);
		CookieManager cookies = ContentCenter.getInstance().getCookieManager();
		URLConnection login = new URL(Harness.url(server, "/login")).openConnection();
		// Has to run before the check request is prepared, since setCookies can only send what has
		// already been stored.
		cookies.storeCookies(login);
		login.getInputStream().close();

		URLConnection check = new URL(Harness.url(server, "/check")).openConnection();
		assertTrue(cookies.checkValidity(check));
		cookies.setCookies(check);
		check.getInputStream().close();
		// A single Cookie header holding both live cookies, with the expired one left out.
		assertEquals(List.of("[sess=abc; lang=it]"), cookiesSeen);
	}
}
