/*
 * Downloads the bytes for a ContentRequest and records Set-Cookie headers, each on a background
 * AsyncTask that the calling thread waits on with get(). download runs Downloader, which builds
 * the URL, adds cookies from the default cookie handler, checks the MIME type and reads the body,
 * reporting start, progress and failures through the request's listeners. storeCookies runs
 * CookieStorer, which parses Set-Cookie headers into the cookie store shared with the
 * ContentCenter's CookieManager, keyed by host and then cookie name. The wrongMobileOperators
 * list, set from outside, decides whether the declared content length is used.
 */
package garriRel.ContentCenter.APIVersion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.CookieManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener.FailType;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;
import garriRel.Networking.WebkitCookieManagerProxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

public class API11 implements APIBase {
	/**
	 * Null until setWrongMobileOperators is called; each entry's "mcc" and "mnc" values are joined
	 * and compared with the device's network operator string.
	 */
	private List<Hashtable<String, String>> wrongMobileOperators = null;
	
	/**
	 * Both fields are taken from the ContentCenter singleton when this object is created, so that
	 * instance must already exist; store is the same map the CookieManager holds.
	 */
	CookieManager cookieManager = ContentCenter.getInstance().getCookieManager();
	Map<String, Map<String, Map<String, String>>> store = cookieManager.getCookieStore();
	
	/**
	 * Blocks the caller until Downloader finishes on the thread pool executor. Returns null if the
	 * wait is interrupted or the task throws, and also on every download failure, since those
	 * return an empty ByteArr.
	 */
	@SuppressLint("NewApi")
	public byte[] download(ContentRequest request) {
		try {
			return (new Downloader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request).get().result;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Waits for CookieStorer to finish; a null connection is ignored. This uses execute(), not the
	 * thread pool executor used in download.
	 */
	@SuppressLint("NewApi")
	public void storeCookies(URLConnection conn) {
		if (conn != null) {
			try {
				(new CookieStorer()).execute(conn).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always returns true, even when parsing throws; exceptions are only printed.
	 */
	class CookieStorer extends AsyncTask<URLConnection, Void, Boolean> {

		@Override
		protected Boolean doInBackground(URLConnection... params) {
			try {
				URLConnection conn = params[0];
				// Header indexes are read from 1 upward until one has no key; only Set-Cookie
				// headers are parsed.
				int i = 1;
				
		        String domain = conn.getURL().getHost();
		        Map<String, Map<String, String>> domainStore; // this is where the cookies for this domain are stored
		        // The per-host map is created on first use and put into the shared store, so later
		        // headers for the same host add to it.
		        if (store.containsKey(domain))
					domainStore = store.get(domain);
		        else {
		            domainStore = new HashMap<String, Map<String, String>>();
		            store.put(domain, domainStore);
		        }
				
		        String headerName;
				while ((headerName = conn.getHeaderFieldKey(i)) != null) {
			        if (!headerName.equalsIgnoreCase("Set-Cookie")) {
			            i++;
			            continue;
			        }
			        Map<String, String> cookie = new HashMap<String, String>();
			        
			        StringTokenizer st = new StringTokenizer(conn.getHeaderField(i), ";");
			        
			        // the specification dictates that the first name/value pair
			        // in the string is the cookie name and value, so let's handle
			        // them as a special case: 
			        if (st.hasMoreTokens()) {
			            String token  = st.nextToken();
			            // A first token without '=' is no cookie: the header is skipped.
			            if (token.indexOf('=') < 0) {
			                i++;
			                continue;
			            }
			            String name = token.substring(0, token.indexOf('='));
			            String value = token.substring(token.indexOf('=') + 1, token.length());
			            // The cookie map is stored under its name before it is filled, so a later
			            // cookie with the same name replaces the earlier one. For "sid=abc;
			            // Path=/" the map holds sid to abc and path to /.
			            domainStore.put(name, cookie);
			            cookie.put(name, value);
			        }
			        while (st.hasMoreTokens()) {
			            String token  = st.nextToken();
			            // Attribute names are trimmed and lower-cased, for example " Path=/" gives
			            // key "path"; attributes such as HttpOnly or Secure carry no value.
			            int eq = token.indexOf('=');
			            cookie.put((eq < 0 ? token : token.substring(0, eq)).trim().toLowerCase(),
			                eq < 0 ? "" : token.substring(eq + 1, token.length()));
			        }
			         i++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}
	}

	/**
	 * Holds the task result; result stays null on every failure path, which download then returns
	 * as null.
	 */
	public class ByteArr {
		public byte[] result = null;
	}
	public class Downloader extends AsyncTask<ContentRequest, Void, ByteArr> {

		@Override
		protected ByteArr doInBackground(ContentRequest ... params) {
			ContentRequest request = params[0];
			
			// Stays -1 unless the declared length is used, which sends the body through the
			// unknown-length read loop below.
			int contentLength = -1;
			byte[] data = null;
			
			InputStream inputStream = null;

			int total = 0;
			int count = 0;

			URL url = null;
			
			BufferedInputStream inputBuffer = null;
			try {
				Develop.log(getClass(), "DWN CR: 1");
				
				String urlString = request.url;

				// Encryption via APIManager is applied before the preparse handler, so the handler
				// sees the transformed URL.
				if (request.needsCrypt)
					urlString = APIManager.getInstance().getRequest(urlString);
				
				if (request.preparseHandler != null) {
					urlString = request.preparseHandler.preparseUrl(urlString);
				}
				
				Develop.log(getClass(), "URL-->" + urlString);
				
			    url = new URL(urlString);
			    
			    URLConnection conn = url.openConnection();
			    
			    Develop.log(getClass(), "DWN OPENED CONNECTION");

			    conn.setConnectTimeout(ContentCenter.CONNECTION_TIMEOUT); // timeout in milliseconds (first timeout)
			    conn.setReadTimeout(ContentCenter.READ_TIMEOUT); // timeout in milliseconds (other timeouts)
			    
			    if (request.downloadStartedListener != null) 
			    	request.downloadStartedListener.onContentRequestStarted(request);
			    
				Develop.log(getClass(), "DWN CR: 1/2");
				
			    if (request.needsCookie) {
			    	Develop.log(getClass(), "DWN CR: c5");
			    	
			    	// Assumes the default CookieHandler is a WebkitCookieManagerProxy; its cookies
			    	// are joined as "a=1; b=2" into a single Cookie header.
			    	WebkitCookieManagerProxy cookieHandler = (WebkitCookieManagerProxy) CookieHandler.getDefault();
			    	if (cookieHandler.getCookies().size() > 0) {
			    		Develop.log(getClass(), "DWN CR: ADD " + cookieHandler.getCookies().size() + " Cookies to Connection");
			    		conn.setRequestProperty("Cookie", TextUtils.join("; ", cookieHandler.getCookies()));
			    	}
			    }
			    
			    Develop.log(getClass(), "DWN CR: 2");
			    
			    // A connection failure is reported as IO_EXCEPTION and returns an empty result
			    // without reading.
			    try {
			    	conn.connect();
				} catch (Exception e) {
					Develop.log(getClass(), "DWN EXCEPTION CONNECTED");
					if (request.downloadFailedListener != null) {
						request.downloadFailedListener.onContentRequestFailed(request, FailType.IO_EXCEPTION);
					}
					return new ByteArr();
				} 
			 
			    Develop.log(getClass(), "DWN CONNECTED");
			    
			    String incomingType = null;
			    try { incomingType = conn.getContentType(); } catch (Exception e) { } 
			    
			    // A missing content type passes; only a non-null type that the request's mime
			    // rejects is reported as INVALID_MIME.
			    if (!request.mime.isValid(incomingType) && incomingType != null) { 
					if (request.downloadFailedListener != null) {
						request.downloadFailedListener.onContentRequestFailed(request, FailType.INVALID_MIME);
					}
					return new ByteArr();
				}
			    
			    // download the file
			    inputStream = conn.getInputStream();
			    
			    // the content length is only used when operators are listed and the current one is not among them
			    boolean isWrongOperator = false;
			    if (wrongMobileOperators != null) {
			    	String networkOperator = ((TelephonyManager)UniversalGetter.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();  
			    	 
			    	for ( Hashtable<String, String> mccMncValue : wrongMobileOperators) {
			    		// For mcc "262" and mnc "01" the compared string is "26201".
			    		String currentMccMnc = mccMncValue.get("mcc") + mccMncValue.get("mnc");
			    		
			    		if (currentMccMnc.equals(networkOperator)) {
			    			isWrongOperator = true;
			    			break;
			    		}
			    	}
			    }
			    
			    // The declared length is read only when the list is non-empty and no entry
			    // matched; otherwise contentLength stays -1.
			    if (!isWrongOperator && wrongMobileOperators != null && wrongMobileOperators.size() > 0)
			    	contentLength = conn.getContentLength();
			    
			    // Called once before reading, with total and count both 0.
			    if (request.downloadUpdateProgressListener != null)
			    	request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, total, count, contentLength); // startet den progressbar

			    // With a declared length of 10000, reads of 4096, 4096 and 1808 bytes give total
			    // 10000 and pass the length check below.
			    if (contentLength > 0) {
			    	byte[] buff = new byte[4096];
			    	ByteArrayOutputStream os = new ByteArrayOutputStream();

			    	// read it with buffer read
			    	
			    	total = 0;
			    	while( (count = inputStream.read(buff)) > 0)   {
			    		total += count;
	    				// Cancellation is checked after each read and before the chunk is kept, so
	    				// the bytes just read are dropped.
	    				if (request.canceled) {
	    					if (request.downloadFailedListener != null)
	    						request.downloadFailedListener.onContentRequestFailed(request, FailType.CANCELED);
	    					return new ByteArr();
	    				}

			    		// progress bar notification
			    		if (request.downloadUpdateProgressListener != null)
			    			request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, total, count, contentLength); // start/update progressbar

			    		os.write(buff, 0, count);
			    		os.flush();
			    	}
			    	
			    	inputStream.close();
			    	
			    	data = os.toByteArray();
			    	
			    	// A body shorter or longer than the declared length is rejected as DATA_LENGHT
			    	// and no bytes are returned.
			    	if (total != contentLength) {
						if (request.downloadFailedListener != null) {
							request.downloadFailedListener.onContentRequestFailed(request, FailType.DATA_LENGHT);
						}
						return new ByteArr();
					}
			    } else {
					// Used when no declared length applies: the body is read until end of stream,
					// with contentLength passed to listeners as -1.
					inputBuffer = new BufferedInputStream(inputStream, ContentCenter.BUFFER_SIZE);
			    
					count = 0;
					data = new byte[] {};
					byte[] linea = new byte[ContentCenter.BUFFER_SIZE];
					// The loop also continues on a zero-byte read and ends only at end of stream,
					// when read returns -1.
					while ((count = inputBuffer.read(linea)) >= 0) {
						total += count;
						
						if (request.canceled) {
							if (request.downloadFailedListener != null)
								request.downloadFailedListener.onContentRequestFailed(request, FailType.CANCELED);
							return new ByteArr();
						}
						
						if (request.downloadUpdateProgressListener != null)
							request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, total, count, contentLength); // start/update progressbar

						// The array grows by count on each chunk, copying all earlier bytes every
						// time; a fresh linea buffer is then allocated.
						byte[] temp = new byte[data.length + count];
				
				        System.arraycopy(data, 0, temp, 0, data.length);
				        System.arraycopy(linea, 0, temp, data.length, count);
				
				        data = temp;
				        
						linea = new byte[ContentCenter.BUFFER_SIZE];
					}
					
					inputBuffer.close();
			    }

			} catch (MalformedURLException e) {
				if (request.downloadFailedListener != null) {
					request.downloadFailedListener.onContentRequestFailed(request, FailType.MALFORMED_URL);
				}
				
				return new ByteArr();
			} catch (IOException e) {
				e.printStackTrace();
				
				Develop.log(getClass(), "CR: Error 2 --> " + e.getMessage());
				
				if (request.downloadFailedListener != null) {
					request.downloadFailedListener.onContentRequestFailed(request, FailType.IO_EXCEPTION);
				}
				
				return new ByteArr();
			} catch (Exception e) {
				e.printStackTrace();

				if (request.downloadFailedListener != null) {
					request.downloadFailedListener.onContentRequestFailed(request, FailType.INVALID_MIME);
				}
				return new ByteArr();
			} finally {
				// The read paths may already have closed these streams; an error on this second
				// close is ignored.
				try {
					if (inputStream != null) inputStream.close();
					if (inputBuffer != null) inputBuffer.close();
				} catch (IOException e) {
				}
			}
			
			ByteArr result = new ByteArr();
			result.result = data;
			
			return result;
		}
		
	}
	
	/**
	 * Replaces the list used by later downloads; null or an empty list turns off use of the
	 * declared content length.
	 */
	public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators) {
		this.wrongMobileOperators = wrongMobileOperators;
	}
}
