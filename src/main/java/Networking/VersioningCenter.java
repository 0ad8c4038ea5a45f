/*
 * Runs the app's configuration update as a singleton on a background thread and reports how it
 * ends to registered UpdateEndedListener objects. run checks the connection, then either fetches a
 * JSON bootstrap whose confLink names the configuration XML, or requests that XML directly with
 * device parameters appended. The XML callback parses the checksum, timestamp, conf, tabs and
 * views elements into the static currentUpdateCache, then requests a versioning XML whose resource
 * entries are images. Those images are fetched one at a time: the callback thread blocks in
 * waitForNotify until each download's listener calls wakeThreads. Only when the image loop ends
 * with no failure does onUpdateSuccess commit the cache to the database in one transaction, while
 * onUpdateFail still reports success when a checksum is already stored.
 */
package Networking;

import Configs.ConfigsWithDefaults;
import Configs.Configs;
import Configs.DeviceInfo;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.Listeners.ContentRequestStartedListener;
import garriRel.ContentCenter.Listeners.ContentRequestSuccessListener;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Events.EventDealer;
import garriRel.Events.Listeners.UpdateEndedListener;
import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.NetworkChecker;
import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IterableNodeList;
import garriRel.Utils.RGBColor;
import garriRel.Utils.TypesUtils;
import garriRel.Utils.UnitUtils;
import garriRel.Utils.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mio.prova.corcomo2.GUI.DoubleProgress;
import mio.prova.corcomo2.VNPApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersioningCenter implements Runnable, EventDealer {

	private static final int PROGRESSBAR_HEIGHT = UnitUtils.dpToPX(20f);
	private static final int STEPS = 1;
	
	/**
	 * Holds the update being parsed. It is replaced by a fresh cache at each configuration
	 * download, read by getUpdateSetting, and written to the database only by commit.
	 */
	private static UpdateCache currentUpdateCache = null;
	
	/**
	 * Static flag shared by the image listeners of one run. Any failed image download sets it, and
	 * it is checked before each next request and again after the loop.
	 */
	private static boolean failed = false;
	
	/**
	 * Setting this bar makes the update show its progress; without it only the listeners learn the
	 * outcome.
	 */
	public void setProgressBar(DoubleProgress newProgressBar) {
		this.progressBar = newProgressBar;
	}
	
	/**
	 * Guards startUpdate against starting a second thread. It is set before the thread starts and
	 * cleared when run returns.
	 */
	private boolean updating = false;
	private Thread updater = null;
	private static VersioningCenter instance = null;
	
	/**
	 * Taken once when the class loads and shared by every method here and by UpdateCache.
	 */
	private static VNPDatabaseCenter databaseInstance = VNPDatabaseCenter
			.getInstance();
	
	/**
	 * Optional views. Every progress update checks progressBar for null, and the loading spinner
	 * and label are touched only when progressBar is set.
	 */
	private DoubleProgress progressBar = null;
	private ProgressBar progressLoading = null;
	private TextView labelLoading = null;

	/**
	 * Creates the single instance on the first call. The constructor leaves an empty cache, so
	 * getUpdateSetting falls back to the database until a configuration is parsed.
	 */
	public static VersioningCenter getInstance() {
		if (instance == null) {
			instance = new VersioningCenter();
		}
		return instance;
	}

	private VersioningCenter() {

		currentUpdateCache = new UpdateCache();
	}

	/**
	 * A call made while updating is true is ignored.
	 */
	public void startUpdate() {

		if (!updating) {
			updating = true;
			updater = new Thread(this, "VersioningCenter - Updating");
			updater.start();
		}

	}
	
	private Handler handler = new Handler();
	

	/**
	 * Returns "0" in place of the stored checksum when the application asks for a forced reload.
	 * This value is what downloadConfXml puts in place of $1 in the configuration URL.
	 */
	public String getChecksum() {
		
		if(VNPApplication.getInstance().isForceReloadConf()){
			return "0";
		}
		
		return (String) databaseInstance.getSetting(ConfigsWithDefaults.CHECKSUM);
	}

	/**
	 * The stored timestamp is unboxed from a Long, so a missing setting makes this throw
	 * NullPointerException. Versioning requests put this value in place of $1.
	 */
	public long getTimestamp() {
		return (Long) databaseInstance.getSetting(ConfigsWithDefaults.TIMESTAMP);
	}

	/**
	 * A value of the update being parsed (written to the database only at its end, in commit),
	 * else the stored one: on a first start the stored one is not there yet.
	 */
	private Object getUpdateSetting(String key) {
		Object value = currentUpdateCache.getGenericValue(key);
		return value != null ? value : databaseInstance.getSetting(key);
	}

	public void clearListenersList() {
		if (listenersList != null) {
			listenersList.clear();
		}
	}

	public void addUpdateEndedListener(UpdateEndedListener listener) {
		listenersList.add(UpdateEndedListener.class, listener);
	}

	public void removeUpdateEndedListener(UpdateEndedListener listener) {
		listenersList.remove(UpdateEndedListener.class, listener);
	}

	/**
	 * The listener array is read as class/listener pairs: each even index holds the registered
	 * type and the next odd index holds the listener, so only UpdateEndedListener entries are
	 * called.
	 */
	private void fireUpdateFailedEvent(UpdateFailedEvent evt) {
		Object[] listeners = listenersList.getListenerList();
		for (int i = 0; i < listeners.length; i = i + 2) {
			if (listeners[i] == UpdateEndedListener.class) {
				((UpdateEndedListener) listeners[i + 1]).onUpdateFailed(evt);
			}
		}
	}

	/**
	 * Same pair walk as fireUpdateFailedEvent, but it calls onUpdateSucceeded on whatever thread
	 * reached the end of the update.
	 */
	private void fireUpdateSucceededEvent(UpdateSucceededEvent evt) {
		Object[] listeners = listenersList.getListenerList();
		for (int i = 0; i < listeners.length; i = i + 2) {
			if (listeners[i] == UpdateEndedListener.class) {
				((UpdateEndedListener) listeners[i + 1]).onUpdateSucceeded(evt);
			}
		}
	}

	/**
	 * Sets woken before notify, so a waitForNotify that starts later still returns. notify wakes
	 * one waiter, which is enough because the image loop waits for one download at a time.
	 */
	private synchronized void wakeThreads() {
		woken = true;
		notify();
	}

	/** Set by wakeThreads, so a download that ends before waitForNotify begins is not missed. */
	private boolean woken = false;

	/**
	 * Blocks on this object's monitor until wakeThreads, then sleeps 100 ms more before returning.
	 * An interrupt is only logged, so the caller carries on as if it had been notified.
	 */
	private synchronized void waitForNotify() {
		try {
			while (!woken)
				wait();
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Clearing the flag here means the next image waits for its own wakeThreads.
		woken = false;
	}

	/**
	 * Controlla se un valore generico può essere salvato tra i valori generici
	 * @param ID Chiave da analizzare
	 * @return true se la chiave non è tra quelle escluse
	 */
	public boolean canInsertOnGenericValues(String ID) {
		// Matching is exact but ignores case, so "SFCLOSE" is refused while "sfclose2" is
		// accepted. Eleven ids are refused in all.
		return !
				(
					
				(ID.equalsIgnoreCase("sfclose") || ID.equalsIgnoreCase("sfsections") || ID.equalsIgnoreCase("sfsommario") ||
				ID.equalsIgnoreCase("sfmultimedia") || ID.equalsIgnoreCase("sfarticoli") || ID.equalsIgnoreCase("sfpag") ||		
				ID.equalsIgnoreCase("sfprefer") ||	ID.equalsIgnoreCase("sfshare") || ID.equalsIgnoreCase("sfricerca") ||
				ID.equalsIgnoreCase("sfplus") || ID.equalsIgnoreCase("DefaultPreferiti")));
	}
	
	/**
	 * Excluded ids are dropped without a log. Numeric is tested before boolean, so "12" is stored
	 * as Float 12.0, "true" as Boolean true, and anything else as the String itself. A later id
	 * overwrites an earlier one in the cache.
	 */
	private void insertByType(String id, String value){
		
		if(canInsertOnGenericValues(id)){
			if(TypesUtils.isNumeric(value)){
				Develop.log(this.getClass(), id + " : " + value + " Numeric");
				currentUpdateCache.addGenericValue(id, Float.parseFloat(value));
			}else if(TypesUtils.isBoolean(value)){
				Develop.log(this.getClass(), id + " : " + value + " Boolean");
				currentUpdateCache.addGenericValue(id, Boolean.parseBoolean(value));
			}else{
				Develop.log(this.getClass(), id + " : " + value + " String");
				currentUpdateCache.addGenericValue(id, value);
			}
			
			
		}
		
	}
	

	public void run() {
		//Ora controlla se c'è connessione.
		
		// A failed image of an earlier run does not fail this one.
		failed = false;
		// The connection is checked first, and the result is read through isConnected below.
		NetworkChecker.getInstance().checkConnection();

		Develop.log(this.getClass(), "DATABASE VALUE FOR CHECKSUM: " + getChecksum());

		Develop.log(this.getClass(), "Inizio il processo di aggiornamento "
				+ NetworkChecker.getInstance().isConnected());

		if (NetworkChecker.getInstance().isConnected()) {
			Develop.log(this.getClass(), "CONNESSO");
			// This call runs on the updater thread, not through runOnUiThread like the later
			// progress updates.
			if (progressBar != null) {
				progressBar.setIndeterminate(false);
			}
			// urlInit already carries versionBuild; downloadConfXml appends it again along with
			// the device parameters.
			String urlInit = Configs.URLCONFIG.toString() + "&versionBuild="
					+ VNPApplication.getInstance().getSoftwareVersion();

			// Legge il documento di configurazione.
			if(urlInit.contains("appfirststart")){
				getUrlConfFromService(urlInit);
			}else{
				downloadConfXml(urlInit);
			}
		} else {
			// No connection is handled like any other failure: success if a configuration is
			// already stored, failure otherwise.
			onUpdateFail();
		}
		// This runs once the first request has been handed to ContentCenter. Work that the
		// download callbacks do after run returns is not covered by the flag.
		updating = false;
	}
	
	
	/**
	 * Fetches the bootstrap JSON. Its callback stores the store and push details in VNPApplication
	 * and then chains into downloadConfXml, and each parse or request failure ends in
	 * onUpdateFail.
	 */
	private void getUrlConfFromService(String url) {
		
		//Init Request
		ContentRequest request = new ContentRequest();
		request.url = url;
		request.mime = MIME.JSON;
		// No cache and no saved file, so the bootstrap is fetched fresh each run.
		request.cache = ContentRequest.CacheStates.NOCACHE;
		request.save = ContentRequest.FileSystemStates.DONT_SAVE;
		request.downloadCallback = new ContentRequestJSONCallback() {
			
			@Override
			public void onDownloadFinishedButFailedParsing(String content,
					ContentRequest request) {
				Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");
				onUpdateFail();
			}
			
			@Override
			public void onDownloadFinished(JSONWrapper abstractWrapper,
					ContentRequest request) {
				// The wrapper may hold either JSON shape, and each shape is routed to the matching
				// overload below.
				if(abstractWrapper.getWrappedObject() instanceof JSONArray){
					onDownloadFinished(abstractWrapper.getArray(), request);
				}else{
					onDownloadFinished(abstractWrapper.getObject(), request);
				}
			}
			
			@Override
			public void onDownloadFinished(JSONArray content, ContentRequest request) {
				// Only the first array element is used; an empty array throws JSONException and
				// fails the update.
				try {
					onDownloadFinished(content.getJSONObject(0), request);
				} catch (JSONException e) {
					Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");
					onUpdateFail();
				}
			}
			
			@Override
			public void onDownloadFinished(JSONObject content, ContentRequest request) {
				try {
					// The keys are read in order, so a missing key throws after the earlier
					// setters have already run and before downloadConfXml is reached.
					VNPApplication.getInstance().setStoreVersion(content.getString("appStoreVersion"));
					VNPApplication.getInstance().setStoreLink(content.getString("appStoreLink"));
					VNPApplication.getInstance().setNewVersionMessage(content.getString("newVersionMessage"));
					VNPApplication.getInstance().setUrlPushStoreToken(content.getString("urlPushService"));
					downloadConfXml(content.getString("confLink"));
				} catch (JSONException e) {
					Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");
					onUpdateFail();
				}
			}
		};
		// A failed bootstrap request fails the update the same way as a parse error.
		request.downloadFailedListener = new ContentRequestFailedListener() {
			
			@Override
			public void onContentRequestFailed(ContentRequest req, FailType failType) {
				Log.v("ERRORE", "NO CONNECTION " + failType + " " + req.url);
				Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! onContentRequestFailed");
				onUpdateFail();
			};
		};
		
		//Send request
		Develop.log(getClass(), "Sending new request");
		ContentCenter.getInstance().newRequest(request);
		
	}

	private void downloadConfXml(String urlConf) {
		
		//Init Request
		ContentRequest request = new ContentRequest();
		// Parameters are appended with &, so the given URL is expected to already carry a query
		// string. versionBuild and appversion both get the same software version.
		request.url = urlConf + "&deviceWidth=" + DeviceUtils.getWidth() + "&deviceHeight=" + DeviceUtils.getHeight() + "&deviceScaleDensity=" + DeviceInfo.getScaleDensity() + "&isTablet=" + DeviceInfo.isTablet() + "&osversion=" + Build.VERSION.RELEASE + "&versionBuild=" + VNPApplication.getInstance().getSoftwareVersion()+"&appversion="+VNPApplication.getInstance().getSoftwareVersion()+ "&appsn=" + DeviceUtils.getDeviceID();
		// $2 becomes the device tag and $1 the checksum, which is "0" on a forced reload.
		request.url = request.url.replace("$2", DeviceInfo.getDeviceInfo().getTag()).replace("$1", getChecksum());
		request.mime = MIME.XML;
		request.cache = ContentRequest.CacheStates.NOCACHE;
		request.save = ContentRequest.FileSystemStates.DONT_SAVE;
		request.downloadCallback = new ContentRequestXMLCallback() {
			
			@Override
			public void onDownloadFinishedButFailedParsing(String content) {
				Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");
				onUpdateFail();
			}
			
			@Override
			public void onDownloadFinished(Document doc) {
				Develop.log(VersioningCenter.this.getClass(), "documento generato");
				
				// normalize merges adjacent text nodes, so getFirstChild on checksum and timestamp
				// sees the whole value.
				doc.getDocumentElement().normalize();
				
				// The document's first child node is taken as the root and cast to Element below.
				Node root = doc.getChildNodes().item(0);


				IterableNodeList listaNodi = new IterableNodeList(
						root.getChildNodes());
				Element parent = (Element) root;

				Develop.log(VersioningCenter.this.getClass(), parent.toString());

				// A fresh cache for each configuration, so generic values and images from an
				// earlier download are not carried over.
				currentUpdateCache = new UpdateCache();
				
				// Preset from the stored setting so that a document without a conf element still
				// has a versioning URL. The conf branch overwrites it.
				currentUpdateCache.versioningUrl = (String) databaseInstance.getSetting(ConfigsWithDefaults.VERSIONINGURL);
		
				Develop.log(getClass(), "Versioning URL: " + currentUpdateCache.versioningUrl);
				
				// Once the image list is requested, its callbacks end the update.
				boolean imagesRequested = false;
				try {
					
					// Counts every child of the root, text nodes included, but only while a
					// progress bar is set.
					int currentProgress = 0;
					
					if(progressBar != null){
						UniversalGetter.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressBar.setIndeterminate(false);
								progressBar.setMax(100);
								progressBar.setProgress(0);
								progressBar.setSecondaryProgress(0);
							}
						});
					}

					for (Node cur : listaNodi) {

						if (progressBar != null) {
	
							// Copied to a final local for the UI runnable. For example, with 8
							// child nodes the third one shows ceil(2 / 8 * 100) = 25 percent.
							final int progress = currentProgress;
							UniversalGetter.getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressBar.setProgress((int) Math
											.ceil((progress / (float) listaNodi.length) * 100f));					
								}
							});
							
							currentProgress++;
						}
						// Whitespace and other non-element children only advance the progress
						// count.
						if (cur.getNodeType() != Node.ELEMENT_NODE)
							continue;

						Element e = (Element) cur;

						// Tag names are matched ignoring case; any other tag maps to _NONE and
						// falls through to default.
						switch (ConfigStates.getFromTag(cur.getNodeName())) {
						case CHECKSUM:
							// This text decides in commit whether the whole configuration is
							// written or only the timestamp.
							currentUpdateCache.checksum = XMLUtils.getValueInTag(cur.getFirstChild());
							break;
						case TIMESTAMP:
							// Reads the first child's text. A non-numeric or absent value throws,
							// which fails the update through the catch below.
							currentUpdateCache.timestamp = new Long(cur.getFirstChild().getNodeValue());
							break;
						case CONF:
							Log.d("VNP PUSH", "Check Registration Id For Push");
							// The push registration check runs during parsing, before and whether
							// or not the update is committed.
							VNPApplication.getInstance().checkRegistrationIdForPush(XMLUtils.getValueInTag(e.getElementsByTagName("androidPushNotificationVendorID")));
							
							currentUpdateCache.nome = XMLUtils.getValueInTag(e.getElementsByTagName("nome"));
							currentUpdateCache.layout = XMLUtils.getValueInTag(e.getElementsByTagName("layout"));		
							currentUpdateCache.escapedName = XMLUtils.getValueInTag(e.getElementsByTagName("escapedName"));

							currentUpdateCache.server = XMLUtils.getValueInTag(e.getElementsByTagName("server"));
							currentUpdateCache.cartella = XMLUtils.getValueInTag(e.getElementsByTagName("cartella"));
						
							currentUpdateCache.facebookApiKey = XMLUtils.getValueInTag(e.getElementsByTagName("facebookApiKey"));
							currentUpdateCache.googleClientID = XMLUtils.getValueInTag(e.getElementsByTagName("googleClientID"));
							currentUpdateCache.googleSecretID = XMLUtils.getValueInTag(e.getElementsByTagName("googleSecretID"));
			
							currentUpdateCache.versione = XMLUtils.getValueInTag(e.getElementsByTagName("versione"));
							currentUpdateCache.web = XMLUtils.getValueInTag(e.getElementsByTagName("web"));
							currentUpdateCache.font = XMLUtils.getValueInTag(e.getElementsByTagName("font"));
							currentUpdateCache.color = new RGBColor(XMLUtils.getValueInTag(e.getElementsByTagName("color")));
							// Overrides the stored versioning URL with this document's
							// fileversioning value attribute. The URL may hold $1 for the stored
							// timestamp.
							currentUpdateCache.versioningUrl = ((Element) e.getElementsByTagName("fileversioning").item(0)).getAttribute("value");

							
							
							NodeList listElementPage = e.getElementsByTagName("page");
							
							// The code reads [0] as width and [1] as height, following the order
							// of the requested names. parseInt throws on a missing or non-numeric
							// attribute.
							String[] valuesAndIdsPage = XMLUtils.getAttributesOutOfElement((Element) listElementPage.item(0),"width","height");
							
							currentUpdateCache.pageWidth = Integer.parseInt(valuesAndIdsPage[0]);
							currentUpdateCache.pageHeight = Integer.parseInt(valuesAndIdsPage[1]);
							
							NodeList listElementThumb = e.getElementsByTagName("thumb");
							
							String[] valuesAndIdsThumb = XMLUtils.getAttributesOutOfElement((Element) listElementThumb.item(0),"width","height");
							
							currentUpdateCache.thumbWidth = Integer.parseInt(valuesAndIdsThumb[0]);
							currentUpdateCache.thumbHeight = Integer.parseInt(valuesAndIdsThumb[1]);
							currentUpdateCache.pushVendorId = XMLUtils.getValueInTag(e.getElementsByTagName("androidPushNotificationVendorID"));
							
							
							
							// getSession, accountCheck and stats come from the value attribute of
							// their first element. An absent element makes item(0) null, and
							// getAttribute then throws.
							currentUpdateCache.getSession = ((Element) e.getElementsByTagName("getSession").item(0)).getAttribute("value");
							//Estraggo il valore accountCheck
							currentUpdateCache.accountCheck = ((Element) e.getElementsByTagName("accountCheck").item(0)).getAttribute("value");
							currentUpdateCache.statsUrl = ((Element) e.getElementsByTagName("stats").item(0)).getAttribute("value");
							
							// Both flags are read from the first edizioni element. parseBoolean
							// gives false for anything but "true" in any case.
							currentUpdateCache.testateHoldSelection = Boolean.parseBoolean(((Element) e.getElementsByTagName("edizioni").item(0)).getAttribute("holdSelection"));
							currentUpdateCache.showAlwaysLatestCover = Boolean.parseBoolean(((Element) e.getElementsByTagName("edizioni").item(0)).getAttribute("showAlwaysLatestCover"));
							
							
							
							String[] structuresArray = {"dir", "value", "homePurchase"};
							// Each row of testateList holds the dir, value and homePurchase
							// attributes of one edizione, in that order. commit syncs the list
							// into the database.
							currentUpdateCache.testateList = XMLUtils.getListOutOfNode(e.getElementsByTagName("edizioni"), "edizione",structuresArray);


							
							
							String[] operatorsArray = {"name", "mcc", "mnc"};
							currentUpdateCache.wrongMobileOperatorsList = XMLUtils.getListOutOfNode(e.getElementsByTagName("mobileOperatorsWithWrongContentLength"), "operator",operatorsArray);
							// The rows are rebuilt as name/mcc/mnc tables, relying on the order of
							// operatorsArray for indexes 0 to 2.
							List<Hashtable<String, String>> wrongMobileOperatorsTable = new ArrayList<Hashtable<String, String>>();
							
							for(List<String> currentList : currentUpdateCache.wrongMobileOperatorsList ){
								
								Hashtable<String, String> wrongMobTempTable = new Hashtable<String, String>();
								
								wrongMobTempTable.put("name", currentList.get(0));
								wrongMobTempTable.put("mcc", currentList.get(1));
								wrongMobTempTable.put("mnc", currentList.get(2));
								
								wrongMobileOperatorsTable.add(wrongMobTempTable);
								
							}
							
							// This reaches ContentCenter at once, during parsing rather than in
							// commit, so it stays in effect even if the update later fails.
							ContentCenter.getInstance().downloadFunctions.setWrongMobileOperators(wrongMobileOperatorsTable);

							
								
							
							// Colour resources: each id/value pair feeds one of the five RGBColor
							// fields of the cache.
							for (Node currentResourcesNode : XMLUtils.nodeListToListOfNodes(e.getElementsByTagName("resource"))) {
								
								Element currentElementInResources = (Element) currentResourcesNode;
								
								String[] values = XMLUtils.getAttributesOutOfElement(currentElementInResources, "id", "value");
								String IDColore = values[0];
								String value = values[1];

								// An empty value on a colour id becomes "0" so that parseInt below
								// does not throw.
								if(RGBColor.isColor(IDColore) && value.equals("")){
									value="0";
								}
								
								Develop.log(VersioningCenter.class, IDColore);
								
								// Matching is by prefix of the lower-cased id, so the full id is
								// passed on with the value to setValueFromString. Ids without a
								// known prefix are ignored.
								switch (ConfigResources.getFromTag(IDColore)) {
								case BGCOLORARTICOLORSS:
									currentUpdateCache.bgColorArticleRss.setValueFromString(IDColore,Integer.parseInt(value));
									break;
								case BGCOLORINFO:
									currentUpdateCache.bgColorInfo.setValueFromString(IDColore,Integer.parseInt(value));
									break;
								case BGSPLASHSCREEN:
									currentUpdateCache.bgSplashScreen.setValueFromString(IDColore,Integer.parseInt(value));
									break;
								case FONTCOLORHOME:
									currentUpdateCache.fontColorHome.setValueFromString(IDColore,Integer.parseInt(value));
									break;
								case FONTCOLORARTICOLORSS:
									currentUpdateCache.fontColorArticleRss.setValueFromString(IDColore,Integer.parseInt(value));
			
									break;
								default:
									break;
								}
							}
							
							break;
						case TABS:

							// Each tab element becomes one JSON object with ID, Visible and Type,
							// and its resources after the first become generic values.
							IterableNodeList listaTabs = new IterableNodeList(
									e.getElementsByTagName("tab"));

							JSONArray tabsStructure = new JSONArray();

							for (Node currentTab : listaTabs) {

								String[] attributes = XMLUtils.getAttributesOutOfElement((Element) currentTab, "id","visible","type","navigationBar", "openExternalUrlInNewWindow");
								
								String IDTab = attributes[0];
								String visibleTab = attributes[1];
								String tabType = attributes[2];
							
								IterableNodeList tabsResources = new IterableNodeList(
										((Element)currentTab).getElementsByTagName("resource"));
								
								
								int arrayState = 0;
								
								// La prima risorsa del tab viene saltata
								for(Node tabParameters : tabsResources){
									
									if(arrayState > 0){
										
										String[] viewResourcesValue = XMLUtils.getAttributesOutOfElement((Element) tabParameters, "id","value");
										
										insertByType(viewResourcesValue[0], viewResourcesValue[1]);
																							
									}
									arrayState++;
								}

								
							
								JSONObject TabStructure = new JSONObject();
								
								TabStructure.put("ID", IDTab);
								// Visible is stored as a boolean, while NavigationBarVisible and
								// OpenExternalUrlInNewWindow below stay strings.
								TabStructure.put("Visible", Boolean.parseBoolean(visibleTab));
								TabStructure.put("Type", tabType);
								
								if(attributes.length > 3){
									TabStructure.put("NavigationBarVisible", attributes[3]);
								}
								
								if(attributes.length > 4){
									TabStructure.put("OpenExternalUrlInNewWindow", attributes[4]);
								}
								
								Develop.log(VersioningCenter.class, currentTab.getNodeName() + " " + IDTab + " " + visibleTab + " " + tabType);

								tabsStructure.put(TabStructure);

					
							}	
							
							
							Develop.log(this.getClass(), "Array: "+tabsStructure.toString());

							// Replaced rather than merged if the document has more than one tabs
							// element.
							currentUpdateCache.tabsStructure = tabsStructure;
							
							break;
						case VIEWS:

							// Every resource of every view element becomes a generic value, and
							// later ids overwrite earlier ones.
							IterableNodeList listaVisualizzazioni = new IterableNodeList(
									e.getElementsByTagName("view"));

							for (Node currentViewNode : listaVisualizzazioni) {

								String[] attributes = XMLUtils.getAttributesOutOfElement((Element)currentViewNode, "id", "type");
								
								String IDVisualizzazione = attributes[0];
								
								IterableNodeList viewResourcesList =  new IterableNodeList(((Element)currentViewNode).getElementsByTagName("resource"));
								
								
								for(Node viewResources : viewResourcesList){
									
									String[] viewResourcesValue = XMLUtils.getAttributesOutOfElement((Element) viewResources, "id","value");
									insertByType(viewResourcesValue[0], viewResourcesValue[1]);

									
								}



							}	

							// Tab elements nested in the views element are collected again for the
							// second structure. Unlike the tabs branch, no resource is skipped
							// here.
							IterableNodeList listaTabsSfoglio = new IterableNodeList(
									e.getElementsByTagName("tab"));

							JSONArray tabsSfoglioStructure = new JSONArray();

							for (Node currentTab : listaTabsSfoglio) {

								String[] attributes = XMLUtils.getAttributesOutOfElement((Element) currentTab, "id","visible");
							
								IterableNodeList tabsResources = new IterableNodeList(
										((Element)currentTab).getElementsByTagName("resource"));
								
								for(Node tabParameters : tabsResources){
									
									String[] viewResourcesValue = XMLUtils.getAttributesOutOfElement((Element) tabParameters, "id","value");
									
									insertByType(viewResourcesValue[0], viewResourcesValue[1]);
								}
							
								JSONObject TabSfoglioStructure = new JSONObject();
								
								// Only the ID and a parsed Visible are kept for each of these
								// tabs.
								TabSfoglioStructure.put("ID", attributes[0]);
								TabSfoglioStructure.put("Visible", Boolean.parseBoolean(attributes[1]));

								tabsSfoglioStructure.put(TabSfoglioStructure);

							}	

							currentUpdateCache.tabsSfoglioStructure = tabsSfoglioStructure;
							
							Develop.log(this.getClass(), "SFOGLIO ARRAY:"+tabsSfoglioStructure.toString());
							
							break;

						default:
							break;

						}
					}
					
					
					// At the end of parsing, the secondary bar marks 50 percent. The image phase
					// then fills it from 50 to 100, while the primary bar shows each file's own
					// progress.
					if(progressBar != null){
						UniversalGetter.getActivity().runOnUiThread(new Runnable() {					
							@Override
							public void run() {
								
								
								progressBar.setProgress(0);
								progressBar.setSecondaryProgress(50);
								
								// progressLoading and labelLoading are used without a null check,
								// so they must be set whenever progressBar is.
								progressLoading.setVisibility(ProgressBar.VISIBLE);
								
								// strLoading comes from the cache just parsed, so its text appears
								// only if tabs or views supplied it.
								Object tempValue = currentUpdateCache.getGenericValue("strLoading");
								
								if(tempValue != null)
									labelLoading.setText(tempValue.toString());
								
							}
						});
					}

					ContentRequest request = new ContentRequest();
					
					
					
					// $1 gets the timestamp stored in the database, not the one parsed from this
					// document, which is saved only at commit.
					request.url = currentUpdateCache.versioningUrl.replace("$1", VersioningCenter.this.getTimestamp() + "");
					
					request.mime = MIME.XML;
					// A failed versioning request ends the update before any image is downloaded.
					request.downloadFailedListener = new ContentRequestFailedListener() {
						
						@Override
						public void onContentRequestFailed(ContentRequest req, FailType failType) {
							onUpdateFail();
						}
					};
					
					request.downloadCallback = new ContentRequestXMLCallback() {

						@Override
						public void onDownloadFinished(final Document document) {
							Develop.log(VersioningCenter.this.getClass(), "Aggiorno le immagini:");

							// The versioning root is again the document's first child. Every
							// resource element below it, at any depth, is treated as an image.
							Node root = document.getChildNodes().item(0);

							IterableNodeList listaImmagini = new IterableNodeList(
									((Element)root).getElementsByTagName("resource"));
							
							int i = 0;
							
							// Scarica le immagini una alla volta, attendendo la fine di ciascun download
							for (Node currentImage: listaImmagini){
								
								// The index is captured before the increment, so the first image
								// reports 0. With 4 images, the second starts at ceil(1 / 4 * 50)
								// + 50 = 63 percent.
								final int currentFinalNode = i;
								
								i++;
								
								String[] values = XMLUtils.getAttributesOutOfElement((Element) currentImage, "id","value");

								final String IDImmagine = values[0];

								Develop.log(VersioningCenter.this.getClass(),
										"-> "+values[0]+" "+values[1]);

								ContentRequest newRequest = new ContentRequest();
								newRequest.url = values[1];

								newRequest.mime = MIME.IMAGE;
								// Each image is saved to the filesystem and requested without
								// cache.
								newRequest.save = ContentRequest.FileSystemStates.SAVE;
								newRequest.cache = ContentRequest.CacheStates.NOCACHE;
								newRequest.justDownload = true;
								newRequest.downloadStartedListener = new ContentRequestStartedListener() {
									
									@Override
									public void onContentRequestStarted(ContentRequest req) {
										Develop.log(VersioningCenter.this.getClass(), "Immagine RequestStarted: " + IDImmagine);
										
										if(progressBar != null){
											UniversalGetter.getActivity().runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													progressBar.setProgress(0);
													progressBar.setSecondaryProgress((int) Math.ceil(((float) currentFinalNode / listaImmagini.length) * 50f) + 50);											
												}
											});
										}
									}
								};
								
								newRequest.downloadUpdateProgressListener = new ContentRequestUpdateProgressListener() {

									@Override
									public void onContentRequestUpdateProgress(
											ContentRequest req, final int aimed,
											final int loaded, final int total) {
										Develop.log(VersioningCenter.this.getClass(), "Immagine ContentUpdate: " + IDImmagine);

										
										if(progressBar != null){
											UniversalGetter.getActivity().runOnUiThread(new Runnable() {											
												@Override
												public void run() {
													// Shows aimed over total as a percentage: 300 of
													// 1200 shows ceil(25.0) = 25.
													progressBar.setProgress((int) Math.ceil(((float) aimed / total) * 100f));
												}
											});
										}										
									}
								};
								
								newRequest.downloadSuccessListener = new ContentRequestSuccessListener() {
									
									@Override
									public void onContentRequestSuccessListener(
											ContentRequest req, FilesystemManager.FileSpecs fileSpecs) {
										// Records the request URL for this id. commit later writes
										// it as the setting under that id, after deleting the file
										// named by the old value.
										currentUpdateCache.addImage(IDImmagine, req.url);
										

										Develop.log(VersioningCenter.this.getClass(), "Immagine scaricata con successo: " + IDImmagine);
										
										// Releases the image loop waiting in waitForNotify.
										wakeThreads();
										
									}
								};
								
								newRequest.downloadFailedListener = new ContentRequestFailedListener() {
									
									@Override
									public void onContentRequestFailed(ContentRequest req, FailType failType) {
										Develop.log(VersioningCenter.this.getClass(), "Immagine RequestFailed: " + IDImmagine);
										
										// failed is reset when the next update run starts.
										failed = true;
										
										// A failure also wakes the loop, which then sees failed
										// before sending the next request.
										wakeThreads();
									}
								};
								
								// Checked before each request, so after a failure no further image
								// is sent and onUpdateFail runs here instead of after the loop.
								if(failed){
									
									onUpdateFail();
									
									return;
								}
								
								Object requestResult = ContentCenter.getInstance().newRequest(newRequest);
								
								Develop.log(VersioningCenter.this.getClass(), "RequestSent: " + IDImmagine + " " + requestResult);

								// Blocks this callback's thread until this image's success or
								// failure listener calls wakeThreads, so images are fetched one
								// after another.
								waitForNotify();

							}
							
							Develop.log(VersioningCenter.this.getClass(),	"FINITO AGGIORNAMENTO IMMAGINI ");
							
							// A failure of the last image is only seen here, since the in-loop
							// check runs before each request.
							if(failed){
								onUpdateFail();
							}else{
								
								if(progressBar != null){
									UniversalGetter.getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											progressBar.setProgress(0);
											progressBar.setSecondaryProgress(100);
										}
									});
								}
								
								// With the bar at 100, the cache is committed and success is
								// reported.
								onUpdateSuccess();
							}
			
						}

						@Override
						public void onDownloadFinishedButFailedParsing(String content) {
							Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! onDownloadFinishedButFailedParsing");
							onUpdateFail();
						}

					};

					// Once this request is sent, the image callbacks decide the outcome; the
					// template and login requests below no longer do.
					ContentCenter.getInstance().newRequest(request);
					imagesRequested = true;

					// Scarico il template usato per l'articolo esploso
										
					ContentRequest requestArticoloEsploso = new ContentRequest();	

					// Read through getUpdateSetting, so a value parsed in this update wins over
					// the stored one.
					String urlArticoloEsploso = (String) getUpdateSetting("urlArticoloEsploso");
					
					requestArticoloEsploso.url = urlArticoloEsploso;
					requestArticoloEsploso.mime = MIME.HTML;
					// Unlike the other requests, this one may be served from cache, and the
					// template is saved whatever the update outcome.
					requestArticoloEsploso.cache = ContentRequest.CacheStates.CACHE;
					requestArticoloEsploso.downloadCallback = new ContentRequestTextCallback() {
						
						@Override
						public void onDownloadFinished(String content) {
							
							// The template text is kept in the private preferences TEMPLATES under
							// TEMPLATE_ARTICOLO. Editor.commit writes it synchronously.
							SharedPreferences sp = UniversalGetter.getContext().getSharedPreferences("TEMPLATES", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("TEMPLATE_ARTICOLO", content);
							editor.commit();
							
						}
					};
					
					ContentCenter.getInstance().newRequest(requestArticoloEsploso);
					
					// Se l'utente non è loggato provo a recuperarne l'userId tramite l'appsn
					User user = User.getInstance();
					if(!user.isLogged()){
						ContentRequest requestLoginCheck = new ContentRequest();	
						
						// Skipped entirely when neither the update nor the database supplies a
						// login-check URL.
						String urlCheckLogin = (String) getUpdateSetting("urlCheckLogin");
	
						if(urlCheckLogin != null){
							// Sostituisco l'appsn
							urlCheckLogin = urlCheckLogin.replace("$appsn", DeviceUtils.getDeviceID());
							
							requestLoginCheck.url = urlCheckLogin;
							requestLoginCheck.mime = MIME.JSON;
							// This one is synchronous: newRequest returns the parsed JSON in its
							// wrapper, and this callback thread blocks until then.
							requestLoginCheck.syncRequest = true;
							ContentRequestJSONCallback.JSONWrapper loginCheck = (ContentRequestJSONCallback.JSONWrapper) ContentCenter.getInstance().newRequest(requestLoginCheck);
							// A null wrapper leaves userData null, so the user is left unchanged.
							JSONObject userData = loginCheck != null ? loginCheck.getObject() : null;
							
							if(userData != null){
								// A missing isLogged or userId key throws JSONException, which the
								// outer catch only logs: the image phase ends the update.
								if(userData.getString("isLogged").equals("true")){
									String userId = userData.getString("userId");
									user.setUserID(userId);
								}
							}
						}
					}					
					
				} catch (Exception e) {
					Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! Exception");
					// Before the image request is sent, a parse error fails the update. After it,
					// the image callbacks report the end, so failing here as well would report
					// twice.
					if (!imagesRequested)
						onUpdateFail();
					e.printStackTrace();
				}

			}
		};
		
		// A failure of the configuration request itself is handled like a bootstrap failure.
		request.downloadFailedListener = new ContentRequestFailedListener() {
			
			@Override
			public void onContentRequestFailed(ContentRequest req, FailType failType) {
				Log.v("ERRORE", "NO CONNECTION " + failType + " " + req.url);
				Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! onContentRequestFailed");
				onUpdateFail();
			};
		};
		
		//Send request
		Develop.log(getClass(), "Sending new request");
		
		ContentCenter.getInstance().newRequest(request);

	}

	/**
	 * Commits the cache and then fires success. If commit throws, the exception propagates and no
	 * event is fired. Both branches fire the same event.
	 */
	private void onUpdateSuccess() {
		
		if (progressBar != null) {
			progressBar.setIndeterminate(false);
		}
		currentUpdateCache.commit();
		if (progressBar != null) {
			Develop.log(this.getClass(), "Notifico update succeeded");
			fireUpdateSucceededEvent(new UpdateSucceededEvent(this));
		} else {
			fireUpdateSucceededEvent(new UpdateSucceededEvent(this));
		}
	}

	/**
	 * With a checksum already stored, the previous configuration stays in use and listeners get
	 * success. Only a device with none stored gets UpdateFailedEvent. Nothing is committed on
	 * either path.
	 */
	private void onUpdateFail() {

		// Se esiste già una configurazione salvata l'aggiornamento viene considerato riuscito
		if (databaseInstance.getSetting(ConfigsWithDefaults.CHECKSUM.getKey()) != null) {
			if (progressBar != null) {
				progressBar.setIndeterminate(false);
			}
			
			Develop.log(this.getClass(), "Thread Sleep");
			if (progressBar != null) {
				fireUpdateSucceededEvent(new UpdateSucceededEvent(this));
			} else {
				fireUpdateSucceededEvent(new UpdateSucceededEvent(this));
			}
		} else {
			Develop.log(this.getClass(), "Thread Sleep FIRED");
			fireUpdateFailedEvent(new UpdateFailedEvent(this));
		}
	}

	/**
	 * Collects one parsed configuration in package-private fields plus two maps; nothing reaches
	 * the database until commit.
	 */
	public class UpdateCache {
		/**
		 * A value of "ok" (any case) makes commit store only the timestamp.
		 */
		String checksum = null;
		long timestamp = 0;
		String escapedName = null;
		String nome = null;
		String layout = null;
		String accountCheck = null;
		String facebookApiKey = null;
		String googleClientID = null;
		String googleSecretID = null;
		String server = null;
		String cartella = null;
		String versione = null;
		String web = null;
		String font = null;
		RGBColor color = null;
	
		/**
		 * May contain $1, which is replaced by the stored timestamp when the versioning list is
		 * requested.
		 */
		String versioningUrl = null;
		
		
		int pageWidth = 0;
		int pageHeight = 0;
		
		int thumbWidth = 0;
		int thumbHeight = 0;
		
		
		String pushVendorId = null;
		
		
		String getSession = null;
		
		String statsUrl = null;
		
		//Gestione edizioni
		boolean testateHoldSelection = false;
		boolean showAlwaysLatestCover = false;
		
		List<List<String>> testateList = null;
		List<List<String>> wrongMobileOperatorsList = null;
		
		/**
		 * Final and built empty; resource ids set their components one by one during parsing.
		 */
		final RGBColor bgColorArticleRss = new RGBColor();
		final RGBColor bgColorInfo = new RGBColor();
		final RGBColor bgSplashScreen = new RGBColor();
		final RGBColor fontColorArticleRss = new RGBColor();
		final RGBColor fontColorHome = new RGBColor();
		
		JSONArray tabsStructure = null;
		JSONArray tabsSfoglioStructure = null;
		
		/**
		 * Maps each image id to its URL, filled as each download succeeds.
		 */
		private final Map<String, String> urlImmagini = new HashMap<String, String>();
		/**
		 * Typed values from tab and view resources, keyed by resource id; excluded ids never reach
		 * this map.
		 */
		private final Map<String, Object> genericValues = new HashMap<String, Object>();

		public void addImage(String ID, String localurl) {
			urlImmagini.put(ID, localurl);
		}
		
		public void addGenericValue(String ID, Object Value){
			genericValues.put(ID, Value);
		}
		
		public Object getGenericValue(String ID){
			return genericValues.get(ID);
		}

		/**
		 * Writes the cache inside one database transaction. Generic values, images and the two
		 * lists are written whichever way the checksum test goes.
		 */
		public void commit() {
			databaseInstance.beginTransaction();
			boolean completed = false;

			try {
				// A checksum other than ok means a new configuration: storeConfVersion is called
				// first, then every parsed field replaces its setting.
				if (!checksum.equalsIgnoreCase("ok")) {
					VNPApplication.getInstance().storeConfVersion();
					databaseInstance.setSetting(
							ConfigsWithDefaults.CHECKSUM.getKey(),
							checksum);
					databaseInstance.setSetting(
							ConfigsWithDefaults.TIMESTAMP.getKey(),
							timestamp);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.NOME.getKey(),
							nome);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.ESCAPED_NAME.getKey(),
							escapedName);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.LAYOUT.getKey(),
							layout);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.ACCOUNTCHECK.getKey(),
							accountCheck);
	
					databaseInstance.setSetting(
							ConfigsWithDefaults.SERVER.getKey(),
							server);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.FACEBOOK_API_KEY.getKey(),
							facebookApiKey);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.GOOGLE_CLIENT_ID.getKey(),
							googleClientID);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.GOOGLE_CLIENT_SECRET.getKey(),
							googleSecretID);
					
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.CARTELLA.getKey(),
							cartella);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.VERSIONE.getKey(),
							versione);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.WEB.getKey(),
							web);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.FONT.getKey(),
							font);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.COLOR.getKey(),
							color);


					databaseInstance.setSetting(
							ConfigsWithDefaults.VERSIONINGURL.getKey(),
							versioningUrl);
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.PAGEWIDTH.getKey(),
							pageWidth);	
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.PAGEHEIGHT.getKey(),
							pageHeight);	
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.THUMBWIDTH.getKey(),
							thumbWidth);	
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.THUMBHEIGHT.getKey(),
							thumbHeight);	
					
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.PUSH_VENDOR_ID.getKey(),
							pushVendorId);	
					
				
					databaseInstance.setSetting(
							ConfigsWithDefaults.GETSESSION.getKey(),
							getSession);	
					// The two flags are stored as strings, unlike the page and thumb sizes, which
					// are stored as ints.
					databaseInstance.setSetting(
							ConfigsWithDefaults.TESTATE_HOLDSELECTION.getKey(),
							String.valueOf(testateHoldSelection));	
					databaseInstance.setSetting(
							ConfigsWithDefaults.TESTATE_SHOWALWAYSLATESTCOVER.getKey(),
							String.valueOf(showAlwaysLatestCover));	
					databaseInstance.setSetting(
							ConfigsWithDefaults.STATSURL.getKey(),
							statsUrl);
					
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.BGCOLORARTICLERSS.getKey(),
							bgColorArticleRss);	
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.BGCOLORINFO.getKey(),
							bgColorInfo);	
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.BGSPLASHSCREEN.getKey(),
							bgSplashScreen);	
					databaseInstance.setSetting(
							ConfigsWithDefaults.FONTCOLORARTICLERSS.getKey(),
							fontColorArticleRss);	
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.FONTCOLORHOME.getKey(),
							fontColorHome);	
					
					databaseInstance.setSetting(
							ConfigsWithDefaults.TABSSTRUCTURE.getKey(),
							tabsStructure);	
					databaseInstance.setSetting(
							ConfigsWithDefaults.TABSSFOGLIOSTRUCTURE.getKey(),
							tabsSfoglioStructure);	

				} 
				else {
					// For an unchanged configuration only the new timestamp is saved, so the next
					// versioning request uses it.
					databaseInstance.setSetting(
							ConfigsWithDefaults.TIMESTAMP.getKey(),
							timestamp);
				}
			
				// Each generic value is written under its own resource id, replacing any stored
				// value.
				Set<Map.Entry<String, Object>> genericEntrySet = genericValues.entrySet();
				
				for (Map.Entry<String, Object> setEntry : genericEntrySet){
					databaseInstance.setSetting(setEntry.getKey(), setEntry.getValue());
				}
				// Cancella le vecchie immagini ed inserisce le nuove.
				Set<Map.Entry<String, String>> entrySet = urlImmagini.entrySet();

				for (Map.Entry<String, String> setEntry : entrySet) {
					Develop.log(this.getClass(), "Parsing: "
							+ setEntry.getKey());
					// The old setting for an image id is treated as a file path, and that file is
					// deleted before the new value replaces it. An empty or absent value deletes
					// nothing.
					String value = (String) databaseInstance
							.getSetting(setEntry.getKey());

						if (value != null && !value.equals("")) {
							new File(value).delete();
						}
						databaseInstance.setSetting(setEntry.getKey(),
								setEntry.getValue());
				}
				
				
				
				// The lists parsed from the conf element are synced last, inside the same
				// transaction.
				databaseInstance.syncTestate(testateList);
				
				databaseInstance.syncWrongMobileOperators(wrongMobileOperatorsList);
				completed = true;

			} finally {
				// Only a commit that reached its end is kept; an exception rolls back what it wrote.
				databaseInstance.endTransaction(completed);
			}
		}

		/**
		 * Deletes each file named in the image map and then empties the map; the database is not
		 * touched.
		 */
		public void rollBack() {
			Set<Map.Entry<String, String>> entrySet = urlImmagini.entrySet();

			for (Map.Entry<String, String> setEntry : entrySet) {
				new File(setEntry.getValue()).delete();
			}
			urlImmagini.clear();
		}
	}

	/**
	 * Top-level tag names of the configuration document; _NONE stands for any other tag.
	 */
	private enum ConfigStates {
		CHECKSUM("checksum"), TIMESTAMP("timestamp"), CONF("conf"), TABS("tabs"), 
		VIEWS("views"), 
		_NONE("_none");

		private String tag = null;

		private ConfigStates(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}

		/**
		 * Compares the tag with each constant in values(), ignoring case; with no match it returns
		 * _NONE.
		 */
		public static ConfigStates getFromTag(String tag) {
			for (ConfigStates s : values()) {
				if (s.getTag().equalsIgnoreCase(tag)) {
					return s;
				}
			}

			return _NONE;
		}
	}

	/**
	 * Colour resource prefixes, mapped to the RGBColor fields of UpdateCache.
	 */
	private enum ConfigResources {
		FONTCOLORARTICOLORSS("fontcolorarticolorss"), BGCOLORARTICOLORSS("bgcolorarticolorss"), 
		BGCOLORINFO("bgcolorinfo"), FONTCOLORHOME("fontcolohome"), 
		BGSPLASHSCREEN("bgsplashscreen"),DEFAULT("default"), 
		_NONE("_none");

		private String tag = null;

		private ConfigResources(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}

		/**
		 * Lower-cases the id and returns the first constant, in declaration order, whose tag
		 * starts it. For example, "BgColorInfo_X" becomes "bgcolorinfo_x" and matches BGCOLORINFO.
		 * With no match, _NONE is returned.
		 */
		public static ConfigResources getFromTag(String id) {
			for (ConfigResources s : values()) {
				if (id.toLowerCase().startsWith(s.getTag())) {
					return s;
				}
			}

			return _NONE;
		}
	}

	/**
	 * Spinner made visible at the end of configuration parsing; it must be set whenever a progress
	 * bar is.
	 */
	public void setProgressLoading(ProgressBar progressLoading) {
		this.progressLoading = progressLoading;
	}

	/**
	 * Label that receives the strLoading text at the end of parsing.
	 */
	public void setLabaelLoading(TextView labelLoading) {
		this.labelLoading = labelLoading;
	}

}
