/*
 * Downloads the body of a ContentRequest over a URLConnection, and parses Set-Cookie headers into
 * a per-host cookie store that it gets from the CookieManager. download builds the URL (an
 * optional APIManager rewrite, then the preparse handler), sets timeouts and cookies, connects,
 * checks the MIME type, then reads the body. The body goes either into a buffer of the announced
 * length or into an array that grows one chunk at a time. Failures go to the request's failed
 * listener, when one is set, and download then returns null. The constructor reads the
 * ContentCenter singleton, so that singleton must exist before an instance is made.
 */
package garriRel.ContentCenter.APIVersion;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.CookieManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("deprecation")
public class API10 implements APIBase {

	/**
	 * Parses every Set-Cookie header of a connection into store under the connection's host, as
	 * cookie name mapped to a map holding the cookie's own name/value pair plus its attributes; it
	 * returns true in every case.
	 */
	class CookieStorer extends AsyncTask<URLConnection, Void, Boolean> {

		@Override
		protected Boolean doInBackground(URLConnection... params) {

			try {

				URLConnection conn = params[0];

				Map<String, String> cookie = null;

				String host = conn.getURL().getHost();

				Map<String, Map<String, String>> domainStore;

				// The host entry is created on first sight, so later cookies for the same host
				// land in the same map.
				if (store.containsKey(host)) {
					domainStore = store.get(host);
				} else {
					domainStore = new HashMap<String, Map<String, String>>();
					store.put(host, domainStore);
				}

				// ---------- loop for parsing the cookie ----------
				String headerName = null, cookieName, cookieValue;
				// Index 0 is skipped because HttpURLConnection reports the status line there with
				// a null key, which would end this loop at once; the loop stops at the first null
				// key.
				for (int i = 1; (headerName = conn.getHeaderFieldKey(i)) != null; i++) {

					if (headerName.equalsIgnoreCase("Set-Cookie")) {
						cookie = new HashMap<String, String>();
						StringTokenizer st = new StringTokenizer(conn.getHeaderField(i), ";");

						// the specification dictates that the first name/value
						// pair
						// in the string is the cookie name and value, so let's
						// handle them as a special case:

						if (st.hasMoreTokens()) {
							String token = st.nextToken();
							// A first token without '=' is no cookie: the header is skipped.
							if (token.indexOf('=') < 0)
								continue;
							cookieName = token.substring(0, token.indexOf('='));
							cookieValue = token.substring(token.indexOf('=') + 1, token.length());
							// A later cookie with the same name on this host replaces the earlier
							// map. Example: "id=42; Path=/" stores id mapped to {id=42, path=/},
							// the attribute value keeping any spaces after '='.
							domainStore.put(cookieName, cookie);
							cookie.put(cookieName, cookieValue);
						}

						while (st.hasMoreTokens()) {
							String token = st.nextToken();
							// attributes such as HttpOnly or Secure carry no value
							if (token.indexOf('=') < 0) {
								cookie.put(token.trim().toLowerCase(), "");
								continue;
							}
							// Attribute names are trimmed and lowercased, but the cookie name keeps
							// its original case.
							cookie.put(token.substring(0, token.indexOf('=')).trim().toLowerCase(), token.substring(token.indexOf('=') + 1, token.length()));
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
			return true;
		}

	};

	/**
	 * Source of the cookie store and of the validity check and cookie calls made in download.
	 */
	CookieManager cookieManager;
	/**
	 * Stays null until the setter runs, and while it is null or empty the announced content length
	 * is never used.
	 */
	private List<Hashtable<String, String>> wrongMobileOperators = null;

	/**
	 * Host, then cookie name, then that cookie's name/value and attribute pairs; CookieStorer
	 * writes into it.
	 */
	Map<String, Map<String, Map<String, String>>> store;

	public API10() {
		cookieManager = ContentCenter.getInstance().getCookieManager();
		store = cookieManager.getCookieStore();
	}

	@Override
	public void storeCookies(URLConnection conn) {

		if (conn != null)
			try {
				// get() blocks the caller until the background parse finishes, so the cookies are
				// stored before this method returns; interrupts and task failures are ignored.
				new CookieStorer().execute(conn).get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
	}

	@Override
	public byte[] download(ContentRequest cr) {
		Develop.log(getClass(), "DWN START EXECUTOR");

		InputStream input = null;
		BufferedInputStream bis = null;
		byte[] response = null;
		try {

			String apiurl = cr.url;

			// The encrypted rewrite runs before the preparse handler, so the handler sees the
			// rewritten URL.
			if (cr.needsCrypt)

				apiurl = APIManager.getInstance().getRequest(apiurl);
			if (cr.preparseHandler != null)
				apiurl = cr.preparseHandler.preparseUrl(apiurl);

			URL url = new URL(apiurl);
			URLConnection urlObj = url.openConnection();

			Develop.log(getClass(), "DWN OPENED CONNECTION");

			urlObj.setConnectTimeout(ContentCenter.CONNECTION_TIMEOUT);
			urlObj.setReadTimeout(ContentCenter.READ_TIMEOUT);
			Develop.log(getClass(), "DWN CONNECTION TIMEOUT ");

			// Fires before connect, so it also runs for requests that fail later.
			if (cr.downloadStartedListener != null) {
				cr.downloadStartedListener.onContentRequestStarted(cr);
			}
			// Cookies are attached only when checkValidity accepts the connection, but
			// cookieManager.storeCookies is called for every request that needs cookies.
			if (cr.needsCookie) {
				if (cookieManager.checkValidity(urlObj)) {
					cookieManager.setCookies(urlObj);
				}
					cookieManager.storeCookies(urlObj);
			}

			try {
				// Any connect failure is reported as IO_EXCEPTION here, without reaching the outer
				// catch blocks.
				urlObj.connect();
			} catch (Exception x) {
				if (cr.downloadFailedListener != null) {
					cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.IO_EXCEPTION);
				}
				return null;
			}
			Develop.log(getClass(), "DWN CONNECTION CONNECT");

			String contentType = urlObj.getContentType();

			// A null content type passes; only a non-null type that the request's mime rejects
			// stops the download.
			if (!cr.mime.isValid(contentType) && contentType != null) {
				if (cr.downloadFailedListener != null) {
					cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.INVALID_MIME);
				}
				return null;
			}

			input = urlObj.getInputStream();

			int bytesRead = 0;
			int downloadedBytes = 0;
			int contentLength = -1;
			int size = 0;

			boolean isWrong = false;
			// The operator code is compared with mcc followed by mnc, so entries with mcc "222"
			// and mnc "10" match a network operator string of "22210".
			if (wrongMobileOperators != null) {
				TelephonyManager telephonyManager = (TelephonyManager) UniversalGetter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				String opCod = telephonyManager.getNetworkOperator();

				for (Hashtable<String, String> operator : wrongMobileOperators) {
					String mcc = operator.get("mcc");
					String mnc = operator.get("mnc");
					if ((mcc + mnc).equals(opCod)) {
						isWrong = true;
						break;
					}
				}
			}

			// the content length is only trusted when a list of wrong
			// operators is set and the current operator is not in it
			if (isWrong == false)
				if (wrongMobileOperators != null && wrongMobileOperators.size() > 0)
					contentLength = urlObj.getContentLength();

			bis = new BufferedInputStream(input, ContentCenter.BUFFER_SIZE);
			if (cr.downloadUpdateProgressListener != null) {
				// This first call always reports zero progress, with contentLength being -1 when the length
				// is not trusted.
				cr.downloadUpdateProgressListener.onContentRequestUpdateProgress(cr, downloadedBytes, bytesRead, contentLength);
			}
			// An unknown length (-1) or a zero length takes the growing path. After reads of 8192
			// and 100 bytes, data holds 8292 bytes. Each chunk recopies everything read so far.
			if (contentLength <= 0) {

				byte[] data = new byte[0];
				byte[] buff = new byte[ContentCenter.BUFFER_SIZE];
				int len;

				while ((len = bis.read(buff)) >= 0) {
					if (cr.canceled) {
						if (cr.downloadFailedListener != null) {
							cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.CANCELED);
						}
						return null;
					}
					size += len;
					if (cr.downloadUpdateProgressListener != null) {
						cr.downloadUpdateProgressListener.onContentRequestUpdateProgress(cr, size, len, contentLength);
					}

					byte[] newbuff = new byte[data.length + len];
					System.arraycopy(data, 0, newbuff, 0, data.length);
					System.arraycopy(buff, 0, newbuff, data.length, len);
					data = newbuff;

					// A fresh buffer is taken for each read.
					buff = new byte[ContentCenter.BUFFER_SIZE];
				}
				bis.close();

				response = data;

			} else {
				// A fixed buffer of the announced size is filled in place, so the loop never
				// writes past contentLength.
				response = new byte[contentLength];

				// With contentLength 1000, reads of 600 and 400 bytes end the loop with
				// downloadedBytes at 1000. If the stream ends after 600 bytes, read returns -1,
				// the loop breaks, and the length check below reports DATA_LENGHT.
				while (downloadedBytes < contentLength) {
					if (cr.canceled == true) {
						if (cr.downloadFailedListener != null) {
							cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.CANCELED);
						}
						return null;
					}

					bytesRead = bis.read(response, downloadedBytes, response.length - downloadedBytes);

					if (bytesRead == -1)
						break;

					downloadedBytes += bytesRead;

					if (cr.downloadUpdateProgressListener != null) {
						cr.downloadUpdateProgressListener.onContentRequestUpdateProgress(cr, downloadedBytes, bytesRead, contentLength);
					}
				}
				bis.close();

				if (downloadedBytes != contentLength) {
					if (cr.downloadFailedListener != null) {
						cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.DATA_LENGHT);
					}
					return null;
				}
			}

		} catch (MalformedURLException e1) {
			if (cr.downloadFailedListener != null) {
				cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.MALFORMED_URL);
			}
			return null;
		} catch (IOException e1) {

			e1.printStackTrace();

			Develop.log(getClass(), "CR: Error 21 -> " + e1.getMessage());

			if (cr.downloadFailedListener != null) {
				cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.IO_EXCEPTION);
			}
			return null;
		} catch (Exception e) {
			if (cr.downloadFailedListener != null) {
				cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.INVALID_MIME);
			}
			return null;
		} finally {

			// Both streams are closed again on every exit path, including the early returns;
			// errors while closing are ignored.
			try {
				if (input != null)
					input.close();
				if (bis != null)
					bis.close();
			} catch (IOException e1) {
			}

		}
		// The result is null on every reported failure, and the full body otherwise.
		return response;
	}

	/**
	 * Passing null or an empty list sends every later download down the growing-array path.
	 */
	@Override
	public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators) {
		this.wrongMobileOperators = wrongMobileOperators;
	}

}
