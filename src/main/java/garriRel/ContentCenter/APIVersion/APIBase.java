/*
 * Contract for a downloader: fetch a request's bytes, record a connection's cookies, and set
 * operators that govern content-length use.
 */
package garriRel.ContentCenter.APIVersion;

import garriRel.ContentCenter.ContentRequest;

import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

public interface APIBase {
	public abstract byte[] download(ContentRequest request);
	public abstract void storeCookies(URLConnection conn);
	void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators);
}
