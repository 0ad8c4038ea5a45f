/*
 * Serves content requests through one process-wide instance. A request is answered first by the
 * inherited get, then by load, and otherwise by a download. The download runs on the caller's
 * thread for sync requests, or on two queue worker threads for the rest. A separate list worker
 * drains stacked ContentRequestList objects and tries load before downloading each request. After
 * a download the bytes go through manageRWOperation, then the success or failure listener runs.
 * The bytes are then turned by mime type into a Bitmap, File, JSONWrapper, DOM Document or String,
 * which is pushed with push and handed to the typed callback. The actual fetch is delegated to
 * downloadFunctions, which is chosen by Android version.
 */
package garriRel.ContentCenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import garriRel.ContentCenter.APIVersion.API10;
import garriRel.ContentCenter.APIVersion.API11;
import garriRel.ContentCenter.APIVersion.APIBase;
import garriRel.ContentCenter.APIVersion.AndroidVersion;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.Listeners.ContentRequestPDFCallback;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;
import garriRel.Helper.Develop;
import garriRel.Networking.APIManager;
import garriRel.Networking.NetworkChecker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ContentCenter extends CacheManager {

	/**
	 * Created lazily by getInstance; every public entry point is reached through this one object.
	 */
	private static ContentCenter instance = null;

	/**
	 * Read by every runner's outer loop; once set, a runner exits after it finishes draining and
	 * its next wait returns.
	 */
	private boolean shuttingDown = false;

	/**
	 * Holds the queue workers; each slot is filled and started in the constructor, so two
	 * QueueRunner threads run from the first getInstance call.
	 */
	private static Thread[] workers = new Thread[ContentCenter.MAXIMUM_SIMULTANEUS_DOWNLOADS];

	/**
	 * Shared between callers, which append in newRequest, and the QueueRunner threads, which take
	 * index 0, so requests are started in arrival order.
	 */
	private final List<ContentRequest> queue = Collections.synchronizedList(new ArrayList<ContentRequest>());

	/**
	 * Used by Downloader for requests with needsCookie set.
	 */
	private CookieManager cookieManager = new CookieManager();

	/**
	 * Lists pushed by processRequestList; the list runner always serves the top one via peek, so
	 * the newest list is drained before older ones resume.
	 */
	private Stack<ContentRequestList>	requestListList	= new Stack<ContentRequestList>();
	/**
	 * Its own monitor, not ContentCenter's, is what the list worker waits on and what
	 * processRequestList notifies.
	 */
	private RequestListRunner			listRunner		= new RequestListRunner(1);
	private Thread						listWorker		= new Thread(listRunner);

	/**
	 * Fixed count of QueueRunner threads; also sizes the workers array.
	 */
	private final static int MAXIMUM_SIMULTANEUS_DOWNLOADS = 2;

	/**
	 * Stays null until postInit runs, so download and setWrongMobileOperators depend on
	 * getInstance having completed.
	 */
	public APIBase downloadFunctions = null;

	public CookieManager getCookieManager()
	{
		return cookieManager;
	}

	/**
	 * Buffer size for the BufferedInputStream and for each read chunk when the content length is
	 * unknown.
	 */
	public static final int BUFFER_SIZE = 8192;
	/**
	 * Connect timeout of 10 s and read timeout of 60 s, both in milliseconds, applied to every
	 * URLConnection in Downloader.
	 */
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 60000;

	/**
	 * Not synchronized; the constructor starts all worker threads, and postInit then installs
	 * downloadFunctions before the instance is returned.
	 */
	public static ContentCenter getInstance()
	{
		if (instance == null) {
			instance = new ContentCenter();
			instance.postInit();
		}

		return instance;
	}

	/**
	 * Forwarded as is to the version-specific download implementation, so it needs postInit to
	 * have run.
	 */
	public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators)
	{
		downloadFunctions.setWrongMobileOperators(wrongMobileOperators);
	}

	private void postInit()
	{
		// API10 is chosen when AndroidVersion reports a version below 3.x; every other version
		// gets API11.
		downloadFunctions = AndroidVersion.lessThan3x ? new API10() : new API11();
	}

	/**
	 * Private so that only getInstance can build the object, which keeps the thread count at one
	 * set per process.
	 */
	private ContentCenter()
	{
		for (int i = 0; i < MAXIMUM_SIMULTANEUS_DOWNLOADS; i++) {
			workers[i] = new Thread(new QueueRunner(i));
			workers[i].start();
		}

		listWorker.setPriority(Thread.NORM_PRIORITY);
		listWorker.start();
	}

	/**
	 * Builds a probe list carrying only the tag and relies on ContentRequestList equality. It is
	 * true if any stacked list equals the probe.
	 */
	public boolean hasListWithTag(Object tag)
	{
		return requestListList.contains(new ContentRequestList(tag));
	}

	/**
	 * Takes a probe list, for example one built from a tag, and returns the stacked instance equal
	 * to it so the caller works on the live object. It returns null if none matches.
	 */
	public ContentRequestList getRequestList(ContentRequestList list)
	{
		int pos = requestListList.indexOf(list);
		if (pos < 0) {
			return null;
		}

		return requestListList.get(pos);
	}
	/**
	 * Locks the stack while finding and removing, so the index cannot shift between indexOf and
	 * remove; only the first equal list is removed.
	 */
	public void removeRequestList(ContentRequestList list)
	{
		synchronized (requestListList) {
			int pos = requestListList.indexOf(list);
			if (pos >= 0) {
				requestListList.remove(pos);
			}
		}
	}

	/**
	 * Steps are tried in order: the inherited get unless cache is NOCACHE, then load, then a
	 * download. Sync requests return the downloaded object; async requests are queued and null is
	 * returned, with the result arriving through callbacks. Example: cache NOCACHE,
	 * redownloadIfConnected true, device online, syncRequest false: both lookups are skipped, the
	 * request is queued and null comes back.
	 */
	public Object newRequest(ContentRequest newRequest)
	{
		if (newRequest == null) {
			return null;
		}

		if (newRequest.cache != ContentRequest.CacheStates.NOCACHE) {
			Object returnObject = get(newRequest);
			if (returnObject != null) {
				return returnObject;
			}
		}

		// Load is skipped for justDownload requests and when redownloadIfConnected is set while
		// online. Offline, or with the flag cleared, the stored copy is tried first.
		if ((!newRequest.redownloadIfConnected || !NetworkChecker.getInstance().isConnected()) && !newRequest.justDownload) {
			Object o = load(newRequest);

			if (o != null) {
				// The stored object is pushed with the request's own cache state so the next get
				// can return it directly.
				push(newRequest, o, newRequest.cache);

				return o;
			}
		}

		if (newRequest.syncRequest) {
			return processRequest(newRequest);
		}
		else {
			// Append before notifying, so a worker woken by wakeThreads finds the request when it
			// checks the queue.
			queue.add(newRequest);
			wakeThreads();
		}

		return null;
	}

	/**
	 * Notifies on the ContentCenter monitor, which is where QueueRunner threads wait through
	 * waitForNotify; notify wakes only one of them.
	 */
	private synchronized void wakeThreads()
	{
		notify();
	}

	/**
	 * The emptiness check runs while holding the same monitor wakeThreads needs. An interrupt is
	 * printed and the method returns; the caller's loop then rechecks the queue.
	 */
	private synchronized void waitForNotify()
	{
		try {
			if (queue.isEmpty()) wait();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only sets the flag; each runner notices it the next time its outer loop condition is
	 * evaluated.
	 */
	private void shutDown()
	{
		shuttingDown = true;
	}

	/**
	 * Stack.add puts the list on top, so it becomes the next list served; the runner is then
	 * notified in case it is waiting.
	 */
	public void processRequestList(ContentRequestList newList)
	{
		requestListList.add(newList);
		listRunner.wakeThread();
	}

	/**
	 * Runs on listWorker. For each request it serves a stored copy via load when one exists and
	 * otherwise downloads; it repeats until every stacked list returns null from getNext.
	 */
	private class RequestListRunner implements Runnable {

		private int threadID = -1;

		public RequestListRunner(int id)
		{
			threadID = id;
		}

		public String toString()
		{
			return getClass() + " ID[" + threadID + "]";
		}

		/**
		 * notifyAll on this runner's own monitor, matching the wait in its waitForNotify.
		 */
		private synchronized void wakeThread()
		{
			notifyAll();
		}

		/**
		 * Waits only when the stack is empty, so a list added before the wait is not missed while
		 * the monitor is held.
		 */
		private synchronized void waitForNotify()
		{
			try {
				if (requestListList.isEmpty()) wait();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			while (!shuttingDown) {
				while (requestListList.size() > 0) {
					// Request list which is on top.
					ContentRequestList currentList = requestListList.peek();

					// A null from getNext means the list is exhausted; it is dropped from the
					// stack and the loop rereads the new top.
					ContentRequest request = currentList.getNext();

					if (request == null) {
						requestListList.remove(currentList);

						continue;
					}

					// Check if it is in loadable
					Object objRequested = load(request);
					// Loaded objects go straight to the typed callback and are not pushed again
					// here. The casts require load to give a File for PDF, a JSONWrapper for JSON,
					// a Bitmap for images and a String for XML, HTML and TEXT.
					if (objRequested != null) {
						switch (request.mime) {
							case PDF:
								if (request.downloadCallback != null) {
									((ContentRequestPDFCallback)request.downloadCallback).onDownloadFinished((File)objRequested, request);
								}
								break;
							case JSON:
								ContentRequestJSONCallback.JSONWrapper w = (ContentRequestJSONCallback.JSONWrapper)objRequested;
								if (w.allOk()) {
									if (request.downloadCallback != null) {
										((ContentRequestJSONCallback)request.downloadCallback).onDownloadFinished(w, request);
									}
								}
								else {
									if (request.downloadCallback != null) {
										((ContentRequestJSONCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(
												w.getText(), request);
									}
								}
								break;
							case BITMAP:
							case PNG:
							case JPEG:
							case IMAGE:
								if (request.downloadCallback != null) {
									((ContentRequestImageCallback)request.downloadCallback).onDownloadFinished((Bitmap)objRequested, request);
								}
								break;
							// Stored XML is loaded as text and parsed here
							case XML:
								try {
									// Stored XML text is turned back into bytes with the platform
									// charset and parsed. Any exception hands the raw text to the
									// failure callback instead.
									Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(((String)objRequested).getBytes()));
									if (request.downloadCallback != null) {
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinished(doc);
									}
								}
								catch (Exception e) {
									if (request.downloadCallback != null) {
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinishedButFailedParsing((String)objRequested);
									}
								}
								break;
							case HTML:
							case TEXT:
								if (request.downloadCallback != null) {
									((ContentRequestTextCallback)request.downloadCallback).onDownloadFinished((String)objRequested);
								}
								break;
							default:
								// Mime types without a case are skipped; the request has already
								// been taken by getNext, so it is not retried.
								continue;
						}
						continue;
					}

					// Still here, so we have to really download and store object on Filesystem
					byte[] downloadedContent = download(request);

					if (downloadedContent != null) {

						// Writes the bytes before any decoding. A failed write reports ON_SAVE and
						// skips decoding, caching and the download callback.
						FilesystemManager.FileSpecs specs = manageRWOperation(downloadedContent, request);

						if (!specs.succeeded) {
							if (request.downloadFailedListener != null) {
								request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.ON_SAVE);
							}

							continue;
						}
						else {
							if (request.downloadSuccessListener != null) {
								request.downloadSuccessListener.onContentRequestSuccessListener(request, specs);
							}
						}

						// Types without a case only cache the raw bytes and get no download
						// callback.
						switch (request.mime) {
							default:
								push(request, downloadedContent, request.cache);
								break;
							case BITMAP:
							case PNG:
							case JPEG:
							case IMAGE:
								// The 32 KiB inTempStorage array is the scratch buffer
								// BitmapFactory uses while decoding.
								final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
								bfOptions.inDither = false; // Disable Dithering mode
								bfOptions.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
								bfOptions.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
								bfOptions.inTempStorage = new byte[32 * 1024];

								Bitmap downloadedBitmap = BitmapFactory.decodeByteArray(downloadedContent, 0, downloadedContent.length, bfOptions);
								push(request, downloadedBitmap, request.cache);

								if (request.downloadCallback != null) {
									// Now we have to dispatch and notify connected UIElements
									((ContentRequestImageCallback)request.downloadCallback).onDownloadFinished(downloadedBitmap, request);
								}
								break;
							// Callback for PDFs. Only the plain file references is given.
							case PDF:
								if (request.downloadCallback != null) {
									((ContentRequestPDFCallback)request.downloadCallback).onDownloadFinished(new File(specs.fileUrl), request);
								}
								break;
							// Callback for JSON data as String and Object. Success and Failure is transmitted by the ContentRequestJSONCallback.JSONWrapper
							// object.
							case JSON:
								String jsonString;
								try {
									// UTF-8 is tried first; the fallback uses the platform default
									// charset.
									jsonString = new String(downloadedContent, "UTF-8");
								}
								catch (UnsupportedEncodingException e) {
									jsonString = new String(downloadedContent);
								}

								ContentRequestJSONCallback.JSONWrapper json = new ContentRequestJSONCallback.JSONWrapper(jsonString);

								// Only JSON whose wrapper reports allOk is cached; otherwise the
								// raw string goes to the parsing-failure callback so the caller
								// can still inspect it.
								if (json.allOk()) {
									push(request, json, request.cache);

									if (request.downloadCallback != null) {
										((ContentRequestJSONCallback)request.downloadCallback).onDownloadFinished(json, request);
									}
								}
								else {
									if (request.downloadCallback != null) {
										((ContentRequestJSONCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(jsonString, request);
									}
								}
								break;
							// Callback for XML. Either a DOM document is given or the xml text.
							case XML:
								DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
								Document doc = null;
								try {
									DocumentBuilder db = factory.newDocumentBuilder();

									// The parser reads the raw bytes, so the encoding declared in
									// the XML is honoured. A configuration, SAX or IO error sends
									// the text to the failure callback, decoded with the platform
									// charset.
									doc = db.parse(new ByteArrayInputStream(downloadedContent));
									push(request, doc, request.cache);

									if (request.downloadCallback != null) {
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinished(doc);
									}
								}
								catch (ParserConfigurationException e) {
									e.printStackTrace();

									if (request.downloadCallback != null) {
										String text = new String(downloadedContent);
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(text);
									}
								}
								catch (SAXException e) {
									e.printStackTrace();

									if (request.downloadCallback != null) {
										String text = new String(downloadedContent);
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(text);
									}
								}
								catch (IOException e) {
									e.printStackTrace();

									if (request.downloadCallback != null) {
										String text = new String(downloadedContent);
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(text);
									}
								}
								break;
							// Callback for TEXT data. Text content is transmitted as String
							case HTML:
							case TEXT:
								// Decoded with the platform default charset, unlike JSON, which is
								// tried as UTF-8 first.
								String text = new String(downloadedContent);
								push(request, text, request.cache);

								if (request.downloadCallback != null) {
									((ContentRequestTextCallback)request.downloadCallback).onDownloadFinished(text);
								}
								break;
						}
					}
				}

				waitForNotify();
			}
		}
	}
	/**
	 * Runs on each queue worker. It handles a request the same way as the list runner but without
	 * a load step, since newRequest has already tried get and load before queueing.
	 */
	private class QueueRunner implements Runnable {

		private int threadID = -1;

		public QueueRunner(int id)
		{
			threadID = id;
		}

		@Override
		public void run()
		{
			// Gives this worker thread a Looper so that code run here which needs one, such as
			// creating a Handler, can work; loop is never called.
			Looper.prepare();

			while (!shuttingDown) {

				while (queue.size() > 0) {
					ContentRequest request = null;
					try {
						// Another worker may empty the queue between the size check and this
						// remove. The exception is then swallowed and the size is checked again.
						request = queue.remove(0);
					}
					catch (Exception e) {
						continue;
					}

					byte[] downloadedContent = download(request);

					if (downloadedContent != null) {

						FilesystemManager.FileSpecs specs = manageRWOperation(downloadedContent, request);

						if (!specs.succeeded) {
							if (request.downloadFailedListener != null) {
								request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.ON_SAVE);
							}

							continue;
						}
						else {
							if (request.downloadSuccessListener != null) {
								request.downloadSuccessListener.onContentRequestSuccessListener(request, specs);
							}
						}

						switch (request.mime) {
							case BITMAP:
							case PNG:
							case JPEG:
							case IMAGE:
								final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
								bfOptions.inDither = false; // Disable Dithering mode
								bfOptions.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
								bfOptions.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
								bfOptions.inTempStorage = new byte[32 * 1024];

								Bitmap downloadedBitmap = BitmapFactory.decodeByteArray(downloadedContent, 0, downloadedContent.length, bfOptions);
								push(request, downloadedBitmap, request.cache);

								if (request.downloadCallback != null) {
									// Now we have to dispatch and notify connected UIElements
									((ContentRequestImageCallback)request.downloadCallback).onDownloadFinished(downloadedBitmap, request);
								}
								break;
							// Callback for PDFs. Only the plain file references is given.
							case PDF:
								if (request.downloadCallback != null) {
									((ContentRequestPDFCallback)request.downloadCallback).onDownloadFinished(new File(specs.fileUrl), request);
								}
								break;
							// Callback for JSON data as String and Object. Success and Failure is transmitted by the ContentRequestJSONCallback.JSONWrapper
							// object.
							case JSON:
								String jsonString;
								try {
									jsonString = new String(downloadedContent, "UTF-8");
								}
								catch (UnsupportedEncodingException e) {
									jsonString = new String(downloadedContent);
								}

								ContentRequestJSONCallback.JSONWrapper json = new ContentRequestJSONCallback.JSONWrapper(jsonString);

								if (json.allOk()) {
									push(request, json, request.cache);

									if (request.downloadCallback != null) {
										((ContentRequestJSONCallback)request.downloadCallback).onDownloadFinished(json, request);
									}
								}
								else {
									if (request.downloadCallback != null) {
										((ContentRequestJSONCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(jsonString, request);
									}
								}
								break;
							// Callback for XML. Either a DOM document is given or the xml text.
							case XML:
								DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
								Document doc = null;
								try {
									DocumentBuilder db = factory.newDocumentBuilder();
									// An empty body produces no parse, no cache entry and no
									// callback.
									if (downloadedContent != null && downloadedContent.length > 0) {
										// Logs the whole XML body under a fixed tag before
										// parsing.
										Log.d("CONTENT-->", new String(downloadedContent) + "");
										doc = db.parse(new ByteArrayInputStream(downloadedContent));
										push(request, doc, request.cache);

										if (request.downloadCallback != null) {
											((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinished(doc);
										}
									}
								}
								catch (ParserConfigurationException e) {
									e.printStackTrace();

									if (request.downloadCallback != null) {
										String text = new String(downloadedContent);
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(text);
									}
								}
								catch (SAXException e) {
									e.printStackTrace();

									if (request.downloadCallback != null) {
										String text = new String(downloadedContent);
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(text);
									}
								}
								catch (IOException e) {
									e.printStackTrace();

									if (request.downloadCallback != null) {
										String text = new String(downloadedContent);
										((ContentRequestXMLCallback)request.downloadCallback).onDownloadFinishedButFailedParsing(text);
									}
								}
								break;
							// Callback for TEXT data. Text content is transmitted as String
							case HTML:
							case TEXT:
								String text = new String(downloadedContent);
								push(request, text, request.cache);

								if (request.downloadCallback != null) {
									((ContentRequestTextCallback)request.downloadCallback).onDownloadFinished(text);
								}
								break;
							default:
								push(request, downloadedContent, request.cache);
								break;
						}
					}
				}

				waitForNotify();
			}
		}
	}

	/**
	 * Synchronous path used by newRequest. It returns the decoded object instead of calling
	 * downloadCallback, and nothing is pushed to the cache here. It returns null when the download
	 * or the write fails, and for justDownload requests.
	 */
	private Object processRequest(ContentRequest request)
	{
		byte[] downloadedContent = download(request);

		if (downloadedContent == null) {
			return null;
		}

		// Now Perform the right target action upon the filename Address in case of non memory everlasting
		FilesystemManager.FileSpecs specs = manageRWOperation(downloadedContent, request);

		if (!specs.succeeded) {
			if (request.downloadFailedListener != null) {
				request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.ON_SAVE);
			}
			return null;
		}
		else {
			if (request.downloadSuccessListener != null) {
				request.downloadSuccessListener.onContentRequestSuccessListener(request, specs);
			}
		}

		// justDownload requests only need the stored file, so no decoding is done.
		if (request.justDownload) {
			return null;
		}

		switch (request.mime) {
			default:
				// Types without a case get the raw downloaded bytes back.
				return downloadedContent;
			case BITMAP:
			case PNG:
			case JPEG:
			case IMAGE:
				final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inDither = false; // Disable Dithering mode
				bfOptions.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
				bfOptions.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
				bfOptions.inTempStorage = new byte[32 * 1024];

				return BitmapFactory.decodeByteArray(downloadedContent, 0, downloadedContent.length, bfOptions);
			// PDFs are returned as the plain file reference.
			case PDF:
				return new File(specs.fileUrl);
			// JSON data is returned wrapped in a ContentRequestJSONCallback.JSONWrapper object.
			case JSON:
				String jsonString;
				try {
					jsonString = new String(downloadedContent, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					jsonString = new String(downloadedContent);
				}

				return new ContentRequestJSONCallback.JSONWrapper(jsonString);
			// XML is returned either as a DOM document or as the xml text.
			case XML:
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				Document doc = null;
				try {
					DocumentBuilder db = factory.newDocumentBuilder();

					doc = db.parse(new ByteArrayInputStream(downloadedContent));
					// Callers must check the result's type: a Document on success, or the raw text
					// when parsing fails in one of the three catches below.
					return doc;
				}
				catch (ParserConfigurationException e) {
					e.printStackTrace();
					return new String(downloadedContent);
				}
				catch (SAXException e) {
					e.printStackTrace();
					return new String(downloadedContent);
				}
				catch (IOException e) {
					e.printStackTrace();
					return new String(downloadedContent);
				}
			// TEXT data is returned as String
			case HTML:
			case TEXT:
				// Decoded with the platform default charset.
				return new String(downloadedContent);
		}
	}

	/**
	 * Every download in this class goes through the version-specific implementation chosen in
	 * postInit.
	 */
	private byte[] download(ContentRequest request)
	{
		return downloadFunctions.download(request);
	}

	/**
	 * Fetches one request with a URLConnection, reporting start, progress and failure through the
	 * request's listeners. The returned ByteArr keeps a null result on every failure path.
	 */
	public class Downloader extends AsyncTask<ContentRequest, Void, ByteArr> {

		@Override
		protected ByteArr doInBackground(ContentRequest... param)
		{
			// Only the first request passed to execute is handled.
			ContentRequest request = param[0];
			InputStream is = null;
			BufferedInputStream bis = null;
			ByteArr byteWrapper = new ByteArr();

			byte[] data = null;

			try {
				String newUrl = request.url;

				// First crypt the url if wanted from user
				if (request.needsCrypt) {
					// When needsCrypt is set, APIManager rewrites the URL before the preparse
					// handler sees it.
					newUrl = APIManager.getInstance().getRequest(newUrl);
				}

				// Now let it over to the assigned method for special implementation
				newUrl = request.preparseHandler != null ? request.preparseHandler.preparseUrl(newUrl) : newUrl;

				// The URL is built from the text after both optional rewrites, so a bad rewrite
				// surfaces as MALFORMED_URL.
				URL url = new URL(newUrl);

				URLConnection urlCon = url.openConnection();

				// The constant is positive, so the connect timeout is always applied.
				if (CONNECTION_TIMEOUT > 0) {
					urlCon.setConnectTimeout(CONNECTION_TIMEOUT);
				}
				urlCon.setReadTimeout(READ_TIMEOUT);

				if (request.downloadStartedListener != null) {
					request.downloadStartedListener.onContentRequestStarted(request);
				}

				int bytesRead = 0;
				int count = 0;

				// Now send Cookie but in advance check its validation
				if (request.needsCookie) {
					// Stored cookies are attached only if checkValidity accepts the connection;
					// storeCookies is then called whether or not any were attached.
					if (cookieManager.checkValidity(urlCon)) {
						cookieManager.setCookies(urlCon);
					}

					cookieManager.storeCookies(urlCon);
				}

				try {
					// Connect failures are swallowed here; getInputStream connects again and
					// throws IOException, which leads to the IO_EXCEPTION report.
					urlCon.connect();
				}
				catch (Exception e) {
				}

				String mimeType = null;
				try {
					mimeType = urlCon.getContentType();
				}
				catch (Exception e) {

				}

				// NOT VALID MIME TYPE
				if (!request.mime.isValid(mimeType) && mimeType != null) {
					if (request.downloadFailedListener != null) {
						request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.INVALID_MIME);
					}

					return byteWrapper;
				}

				is = urlCon.getInputStream();
				// getContentLength gives -1 when the length is unknown, which selects the
				// growing-buffer branch below.
				count = urlCon.getContentLength();
				bis = new BufferedInputStream(is, BUFFER_SIZE);

				if (request.downloadUpdateProgressListener != null) {
					// An initial report with zero bytes read.
					request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, bytesRead, 0, count);
				}

				// Now read servers response
				// With a known content length the whole array is allocated up front
				if (count > 0) {

					// With a known length the array is sized exactly. Example: count 10000 takes a
					// read of up to 8192 bytes, then reads for the remaining 1808, stopping at
					// count or end of stream.
					data = new byte[count];

					int readedBytes = 0;
					int downloadedBytes = 0;

					while (downloadedBytes < count && (readedBytes = bis.read(data, downloadedBytes, data.length - downloadedBytes)) != -1) {

						downloadedBytes += readedBytes;

						if (request.downloadUpdateProgressListener != null) {
							request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, downloadedBytes, readedBytes, count);
						}
					}

					// Fail if fewer bytes arrived than the reported content length
					bis.close();
					// A short body, such as a connection closed after 6000 of 10000 bytes, is
					// reported as DATA_LENGHT and gives no data.
					if (downloadedBytes != count) {
						if (request.downloadFailedListener != null) {
							request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.DATA_LENGHT);
						}

						return byteWrapper;
					}
				}
				else {
					// Unknown length: each chunk is appended by copying into a new array. Example:
					// reads of 8192, 8192 and 100 bytes give a final array of 16484 bytes. A
					// zero-length body leaves an empty array.
					byte[] buffer = new byte[BUFFER_SIZE];
					data = new byte[0];
					int downloadedBytes = 0;

					while ((bytesRead = bis.read(buffer)) >= 0) {
						downloadedBytes += bytesRead;

						if (request.downloadUpdateProgressListener != null) {
							request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, downloadedBytes, bytesRead, count);
						}

						byte[] temp2 = new byte[data.length + bytesRead];

						System.arraycopy(data, 0, temp2, 0, data.length);
						System.arraycopy(buffer, 0, temp2, data.length, bytesRead);

						data = temp2;

						// A fresh buffer is allocated for each read.
						buffer = new byte[BUFFER_SIZE];
					}
					bis.close();
				}
			}
			catch (MalformedURLException e) {
				// Raised by the URL constructor when the rewritten URL text is not a valid URL.
				if (request.downloadFailedListener != null) {
					request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.MALFORMED_URL);
				}

				return byteWrapper;
			}
			catch (IOException e) {
				e.printStackTrace();
				Develop.log(getClass(), "CR: Error 21 -> " + e.getMessage());

				if (request.downloadFailedListener != null) {
					request.downloadFailedListener.onContentRequestFailed(request, ContentRequestFailedListener.FailType.IO_EXCEPTION);
				}

				return byteWrapper;
			}
			finally {
				// Closes both streams on every exit path; errors on close are ignored, and a
				// second close of an already closed stream has no effect.
				try {
					if (is != null) {
						is.close();
					}
					if (bis != null) {
						bis.close();
					}
				}
				catch (IOException e) {
				}
			}

			// Reached only on success, including an empty body, which yields a zero-length array
			// rather than null.
			byteWrapper.result = data;

			return byteWrapper;
		}
	}

	/**
	 * Result holder for Downloader; result stays null unless the download completed.
	 */
	public class ByteArr {

		public byte[] result = null;
	}
}
