/*
 * Runs as a background thread that fetches a server's list of sections, downloads each section's
 * gzip-compressed tar archive into the external cache, and unpacks it into local storage. run
 * performs every network call synchronously on this thread and hands each downloaded archive to
 * untar. untar works out the date and paper of each entry, resolves that pair to an Edizione once
 * and keeps it in the edizioni table. It then writes each entry's bytes through FilesystemManager,
 * at the location given by the PaperView request for that page, thumbnail or article. The table
 * lasts as long as the thread object, so an edition resolved for one entry is reused for later
 * entries.
 */
package Networking;

import GUI.PaperView;

import VNPObjects.Edizione;
import VNPObjects.Pagina;
import VNPObjects.Testata;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.util.Log;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadIssueInBackground extends Thread {
	/**
	 * Keyed by the date token joined directly to the paper token, e.g. "D" and "T" give "DT".
	 */
	private Hashtable<String, Edizione> edizioni = null;

	public DownloadIssueInBackground() {
		edizioni = new Hashtable<String, Edizione>();
	}

	/**
	 * Does nothing when the section-list setting is empty.
	 */
	public void run() {
		// download json sections for autodownload
		
		
		String urlSectionsForAutodownload = 
				VNPDatabaseCenter.getInstance()
				.getSetting("urlSectionsForAutodownload", "").toString();
		
		
		if (urlSectionsForAutodownload.length() > 0) {
            // The user id is URL-encoded so that reserved characters survive in the query; if
            // encoding fails, the raw id is used. replace substitutes every occurrence of "$1" and
            // "$2".
            String userId = User.getInstance().getEncryptedUserID();
            try {
                userId = URLEncoder.encode( userId, "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
			urlSectionsForAutodownload = urlSectionsForAutodownload.replace("$1", userId );
			urlSectionsForAutodownload = urlSectionsForAutodownload.replace("$2", DeviceUtils.getDeviceID());

			ContentRequest newRequest = new ContentRequest(urlSectionsForAutodownload);
			newRequest.url = urlSectionsForAutodownload;
			newRequest.mime = MIME.JSON;
			// syncRequest makes newRequest block and return the parsed JSON wrapper; a null result
			// skips the whole run.
			newRequest.syncRequest = true;
			
			ContentRequestJSONCallback.JSONWrapper sections = (ContentRequestJSONCallback.JSONWrapper) ContentCenter.getInstance()
					.newRequest(newRequest);

			if (sections != null) {
				
				JSONArray sectionsArray = sections.getArray();
				
				// Each element needs "url", "name" and "date". A missing key throws JSONException,
				// which skips only that section.
				for (int i = 0; i < sectionsArray.length(); i++){
					
					JSONObject section;
					try {
						section = sectionsArray.getJSONObject(i);
						
						String urlTargz = section.getString("url");
						// The block size is appended with "&", so each section url is expected to
						// already carry a query string.
						urlTargz +="&blockSize="+String.valueOf(Edizione.getBlockSizeByMemoryAndSettings());
						String sectionName = section.getString("name");
						String sectionDate = section.getString("date");
						
						Log.d("BCK","Do in background");

						// A section already recorded as complete for this name and date is not
						// downloaded again.
						boolean isCompleted = VNPDatabaseCenter.getInstance().isCompletedDownload(sectionName, sectionDate);
						
						if (!isCompleted)
						{
						
							File cacheDir = UniversalGetter.getContext().getExternalCacheDir();
							// null while external storage is not mounted: the section waits for a later run
							if (cacheDir == null) {
								continue;
							}
							// The path comes from the section name, e.g. "S" gives
							// <cache>/S.targz, so a later run overwrites the same file.
							String targzPath = cacheDir.getAbsolutePath()+"/"+sectionName+".targz";
							
							// Skips any section whose name would put the archive outside the cache
							// directory, e.g. one containing "../".
							if (!isInsideFolder(cacheDir, new File(targzPath))) {
								continue;
							}
							
							// download
							
							if (urlTargz.length() > 0) {
	
								try {
	
									URL url = new URL(urlTargz);
									URLConnection ucon = url.openConnection();
									// A read timeout of 0 means no timeout, so a stalled server
									// blocks this thread indefinitely.
									ucon.setReadTimeout(0);
									InputStream is = ucon.getInputStream();
									byte[] buff = new byte[4096];
									int length = 0;
	
									FileOutputStream fos = new FileOutputStream(
											targzPath);
									// Streams the body straight to the file in 4 KB chunks.
									while ((length = is.read(buff)) != -1) {
										fos.write(buff, 0, length);
									}
									fos.close();
									is.close();
	
								} catch (Exception e) {
									e.printStackTrace();
									// a partial or stale archive is not unpacked
									continue;
								}
	
								File archive = new File(targzPath);
	
								Log.d("BCK","Ho finito di scaricare");
								try {
									Log.d("BCK","Try to untar");
									// The archive is deleted only when untar returns normally;
									// otherwise it stays in the cache until the next download of
									// that section overwrites it.
									untar(archive);
									archive.delete();
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("BCK","Eccezione");
								}
							}
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}

	}

	/**
	 * Canonical paths resolve ".." and links. Requiring a separator after the base rejects the
	 * base itself and siblings such as "cacheX". Example: base /c and file /c/../x.targz resolve
	 * to /c and /x.targz, so the result is false.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads entries until getNextTarEntry returns null, then closes the stream. Exceptions from
	 * badly shaped names propagate to run, which logs them.
	 */
	private void untar(File archive) throws Exception {

		TarArchiveInputStream tarFile = new TarArchiveInputStream(
				new GZIPInputStream(new FileInputStream(archive)));

		TarArchiveEntry tarEntry;
		BufferedInputStream bufin;

		while (true) {

			tarEntry = tarFile.getNextTarEntry();

			if (tarEntry != null) {
				// Recupero dai dati del filename in quanto il nome è strutturato nel seguente modo
				// data_testata_pageNum_ext

				Log.d("BCK","While untar..... "+tarEntry.getName());
				// Splits on underscore and slash, so "D_T_3.pdf" and "D/T/3.pdf" both give "D",
				// "T" and "3.pdf". With fewer than three tokens, nextToken throws
				// NoSuchElementException and ends the whole untar.
				StringTokenizer st = new StringTokenizer(tarEntry.getName(),	"_/");

				String data = st.nextToken();
				String testata = st.nextToken();

				Edizione edizione = edizioni.get(data + testata);

				if (edizione == null) {
					// recupero i dati dell'edizione per ora le globals sono a null anche per l'edizione
					
					Testata newTestata = VNPDatabaseCenter.getInstance().getTestata(Testata.getWrappedTestata(testata));
					
					if (newTestata != null) {
						
						
						
						// This placeholder edition serves as the lookup key; when a stored edition
						// exists it replaces the placeholder, so saved state is kept.
						edizione = new Edizione(data, "", null, newTestata,"");
						
						
						
						Edizione storedEdizione = VNPDatabaseCenter.getInstance().getEdition(Testata.getWrappedTestata(testata),edizione);
						if (storedEdizione != null)
						{
							edizione = storedEdizione;
						}
						
						if (edizione != null) {
							// recupero le globals, le additional informations e il thumbnail per la prima immagine dell'edizione
							
							
							
							edizione.getAdditionalInformations();
							
							// A known thumbnail url is fetched as an image, saved and cached.
							// Otherwise the request built by downloadThumb for page 0 is used and
							// its url recorded on the edition.
							if (edizione.getThumbUrl() != null && edizione.getThumbUrl().length() != 0)
							{
								ContentRequest newRequest = new ContentRequest();
								newRequest.url = edizione.getThumbUrl();
								newRequest.mime = MIME.IMAGE;
								newRequest.save = ContentRequest.FileSystemStates.SAVE;
								newRequest.cache = ContentRequest.CacheStates.CACHE;
								
								ContentCenter.getInstance().newRequest(newRequest);
							}
							else
							{
								ContentRequest newRequest = PaperView.downloadThumb(edizione, 0);
								edizione.setThumbUrl(newRequest.url);
							}
							
							// Only editions of known papers are cached, so an unknown paper is
							// looked up again for each of its entries.
							edizioni.put(data + testata, edizione);
						}
					}
				}

				// an entry of a paper not in the local database has no edition to go to
				if (edizione == null) {
					continue;
				}

				// recupero il nome del file e creo un buffered stream per la
				// scrittura
				String filename = st.nextToken();

				Log.d("BCK","Extracting: " + tarEntry);
				// recupero il tar entry stream e lo uso per scrivere nella
				// ByteArrayOutputStream
				bufin = new BufferedInputStream(tarFile);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int len;
				try {

					byte[] buf = new byte[1024];

					while ((len = bufin.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} catch (Exception e) {
					// a page that could not be read whole is not saved
					continue;
				} finally {
					// Also runs when the entry is skipped; closing a ByteArrayOutputStream has no
					// effect, and its bytes stay readable.
					out.flush();
					out.close();
				}

				// Entries with any other extension are read and then dropped.
				if (filename.endsWith("jpg")) {
					// se immagine riscrivo sul ByteArrayOutputStream al'interno
					// del filesystem

					ContentRequest request = PaperView.downloadThumb(edizione,Integer.parseInt(filename.substring(0, filename.indexOf("."))) - 1);
					
					FilesystemManager.getInstance().manageRWOperation(out.toByteArray(), request);

				} else if (filename.endsWith("pdf")) {
					// se pdf riscrivo dentro il filesystem tramite il
					// manageRWOperation del FilesystemManager
					int pageNumber = Integer.parseInt(filename.substring(0, filename.indexOf(".")));
					
					
					// When a pdf page arrives for a consultable edition, the edition is marked
					// owned and recorded among owned editions.
					if (edizione.isConsultabile())
					{
					    edizione.setOwned(true);
	                    VNPDatabaseCenter.getInstance().addToOwnedEditions(edizione);
					}
					
					
					
					
					ContentRequest request = PaperView.downloadPage(edizione,new Pagina(edizione, pageNumber, "","",""));
					FilesystemManager.FileSpecs fileSpecs = FilesystemManager.getInstance().manageRWOperation(out.toByteArray(),request);
					// The block index is found by integer division: page 7 with a block size of 4
					// goes to block 1.
					edizione.addPdfBlockFile(new File(fileSpecs.fileUrl),pageNumber/edizione.getDownloadedPdfBlockSize());
					
				}
				else if (filename.endsWith("json")) {
					// se json riscrivo dentro il filesystem tramite il
					// manageRWOperation del FilesystemManager
					int pageNumber = Integer.parseInt(filename.substring(0, filename.indexOf(".")));
					
					// As with thumbnails, "3.json" becomes article index 2.
					ContentRequest request = PaperView.downloadArticle(edizione,pageNumber -1);
					
					
					FilesystemManager.getInstance().manageRWOperation(out.toByteArray(),request);
					
				}

			} else {

				tarFile.close();
				break;
			}
		}
	}

}
