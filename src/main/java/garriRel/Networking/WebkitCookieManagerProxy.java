package garriRel.Networking;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The default CookieHandler of the app: a java.net.CookieManager that also hands every cookie it
 * receives to android.webkit.CookieManager, so web views and downloads share one session.
 */
public class WebkitCookieManagerProxy extends CookieManager {
	private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

	public WebkitCookieManagerProxy() {
		// A null store selects the default in-memory store. ACCEPT_ALL takes cookies from every
		// host.
		super(null, CookiePolicy.ACCEPT_ALL);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		super.put(uri, responseHeaders);
		if (uri == null || responseHeaders == null)
			return;
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			// The status line shows up under a null key. Header names are matched ignoring case.
			if (header.getKey() != null && (header.getKey().equalsIgnoreCase("Set-Cookie") || header.getKey().equalsIgnoreCase("Set-Cookie2"))) {
				// Each raw header value goes to webkit unchanged, under the full request URI.
				for (String value : header.getValue())
					webkitCookieManager.setCookie(uri.toString(), value);
			}
		}
	}

	/** The cookies held, for every host. */
	public List<HttpCookie> getCookies() {
		return getCookieStore().getCookies();
	}
}
