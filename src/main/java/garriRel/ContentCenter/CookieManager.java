package garriRel.ContentCenter;

import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Cookie store shared by ContentCenter and the download strategies: host -> cookie name -> the
 * cookie's own name=value plus its lower-cased attributes (expires, path, ...).
 */
public class CookieManager {
	/**
	 * The store is keyed by the exact host. There is no domain or path matching, so cookies stored
	 * for one host are not sent to its subdomains.
	 */
	private final Map<String, Map<String, Map<String, String>>> store = new HashMap<String, Map<String, Map<String, String>>>();

	public Map<String, Map<String, Map<String, String>>> getCookieStore() {
		return store;
	}

	/**
	 * True when the store holds cookies for the connection's host that have not expired.
	 */
	public boolean checkValidity(URLConnection conn) {
		Map<String, Map<String, String>> domainStore = store.get(conn.getURL().getHost());
		if (domainStore == null)
			return false;
		// A single unexpired cookie is enough for the host to count as valid.
		for (Map<String, String> cookie : domainStore.values()) {
			if (!isExpired(cookie))
				return true;
		}
		return false;
	}

	/**
	 * Sets the Cookie request header from the host's cookies that have not expired.
	 */
	public void setCookies(URLConnection conn) {
		Map<String, Map<String, String>> domainStore = store.get(conn.getURL().getHost());
		if (domainStore == null)
			return;
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> entry : domainStore.entrySet()) {
			if (isExpired(entry.getValue()))
				continue;
			if (header.length() > 0)
				header.append("; ");
			// The value is read from the cookie's own map under the cookie's name.
			header.append(entry.getKey()).append('=').append(entry.getValue().get(entry.getKey()));
		}
		// If every cookie has expired, the header is still set, with an empty value.
		conn.setRequestProperty("Cookie", header.toString());
	}

	public void storeCookies(URLConnection conn) {
		ContentCenter.getInstance().downloadFunctions.storeCookies(conn);
	}

	private boolean isExpired(Map<String, String> cookie) {
		for (Map.Entry<String, String> attribute : cookie.entrySet()) {
			if (attribute.getKey().trim().equals("expires")) {
				try {
					// The raw expires value goes inside a dummy cookie so HttpCookie can parse the
					// date. A date it cannot parse counts as not expired.
					return HttpCookie.parse("c=v; expires=" + attribute.getValue().trim()).get(0).hasExpired();
				} catch (IllegalArgumentException e) {
					return false;
				}
			}
		}
		// A cookie with no expires attribute never counts as expired.
		return false;
	}
}
