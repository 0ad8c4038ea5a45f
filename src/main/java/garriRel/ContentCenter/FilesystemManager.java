/*
 * Keeps downloaded content in the app's private storage and maps each request, by url and MIME, to
 * the file holding it. Construction registers the singleton and resolves the files directory. It
 * also adds a shutdown hook that deletes the tmp subfolder and fills the in-memory map from the
 * database. manageRWOperation writes new data under a random name and records the path in the map
 * and the database, load reads it back as an object chosen by MIME, and deleteFromDisk removes all
 * three. Local drawables and typefaces bypass the map and come from app resources and assets.
 */
package garriRel.ContentCenter;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.Database.DatabaseCenter;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.Encryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FilesystemManager {
	
	private static final String FILES_DIRECTORY  = "CCF";
	private static final String TMP_DIRECTORY  = "tmp";

	
	private static FilesystemManager instance = null;
	
	private static String absoluteFileDirectory = null;


	
	/**
	 * Keys built in init carry only url and mime, so a lookup hits only when ContentRequest.equals
	 * matches a request on those.
	 */
	private final Map<ContentRequest, String> fileLocationCache = Collections.synchronizedMap(new HashMap<ContentRequest, String>());
	
	private final DatabaseCenter databaseInstance = DatabaseCenter.getInstance();

	/**
	 * Class whose public static int fields hold drawable resource ids, read by reflection for
	 * DRAWABLE requests.
	 */
	private Class drawableClass = null;
	
	protected FilesystemManager(){
		instance = this;
		// The path ends with a separator, so folder and file names can be appended directly.
		absoluteFileDirectory = fixPath(garriRel.Helper.UniversalGetter.getContext().getFilesDir().getAbsolutePath());
		
		Runtime.getRuntime().addShutdownHook(new Thread(finalizer, "FilesystemManager.Finalizer"));
		
		init();
	}
	
	public static FilesystemManager getInstance(){
		
		// With no instance yet, this calls ContentCenter.getInstance() first. The result is
		// whatever instance then holds, which stays null unless that call constructed this class.
		if(instance == null)
			ContentCenter.getInstance();
		
		return instance;
	}
	
	public void setLocalDrawableClass(Class c){
		this.drawableClass = c;
	}
	
	private void init(){

		Cursor c = databaseInstance.retrieveFilesLocations();
		
		int remoteUrlColumnIndex = c.getColumnIndex(""+DatabaseCenter.Files.FIL_RemoteUrl);
		int localPathColumnIndex = c.getColumnIndex(""+DatabaseCenter.Files.FIL_LocalPath);
		int mimeColumnIndex = c.getColumnIndex(""+DatabaseCenter.Files.FIL_MIME);
		
		while (c.moveToNext()) {
			
			String remoteUrl = c.getString(remoteUrlColumnIndex);
			String localPath = c.getString(localPathColumnIndex);
			// A row whose stored name no longer matches a constant of MIME is skipped.
			MIME mime;
			try {
				mime = MIME.valueOf(c.getString(mimeColumnIndex));
			} catch (IllegalArgumentException e) {
				continue;
			}
			
			ContentRequest request = new ContentRequest();
			request.url = remoteUrl;
			request.mime = mime;

			fileLocationCache.put(request, localPath);			
		}
		
		c.close();

	}
	
	/**
	 * Removes the cache entry, the file if present and the database row; a request missing from
	 * the cache is left alone.
	 */
	public void deleteFromDisk(ContentRequest newRequest){

			if(fileLocationCache.containsKey(newRequest)){
				
				String fileUrl = fileLocationCache.remove(newRequest);
				
				File newFile = new File(fileUrl);

				if(newFile.exists())
					newFile.delete();
				
				databaseInstance.removeLocalFilePath(newRequest);
				

			}

	}
	
	protected Object load(ContentRequest request){

	
		
		Object o = null;
		
		if(request.isLocal()){
			switch (request.mime) {
			
			case DRAWABLE:
				
				try {
					
					// The field is found by the request's filteredUrl. Any failure here, including
					// an unset drawableClass, leaves the switch, and the method goes on to the
					// cached-file lookup.
					Field drawableField = drawableClass.getField(request.filteredUrl());
					
					int drawableId = ((Integer)drawableField.get(null)).intValue();
					
					return BitmapFactory.decodeResource(UniversalGetter.getContext().getResources(), drawableId);
					
				} catch (Exception e) {}
				
				break;
				
			case TYPEFACE:
				return Typeface.createFromAsset(UniversalGetter.getContext().getAssets(), request.filteredUrl());
				
			// Other local-only types return null without touching the cache.
			default:
				return o;
			}
		}
		
		if(fileLocationCache.containsKey(request)){

			
			String localPath = fileLocationCache.get(request);
			
			File fileRequested = new File(localPath);
			
			// A file that exists but is unreadable skips loading and keeps its cache entry. A
			// missing file or a directory is dropped from the cache and the database below.
			if(fileRequested.canRead() || !fileRequested.exists())
			if(fileRequested.isDirectory()==false && fileRequested.exists()) {

				switch (request.mime) {
				case BITMAP:
				case PNG:
				case JPEG:
				case IMAGE:
					o = BitmapFactory.decodeFile(localPath);
					break;
					
				case PDF:
					o = new File(localPath);
					break;
				
				// Lines are joined with no separator, so line breaks are dropped; a read error
				// leaves o null.
				case JSON:
					String jsonString = new String();
					try {
						BufferedReader in = new BufferedReader(
												new FileReader(localPath), 8192);
		
						String line = null;
						
						while ((line = in.readLine()) != null)
							jsonString += line;
		
						in.close();
							
					} catch (IOException e) {
						break;
					}
					
					o = new ContentRequestJSONCallback.JSONWrapper(jsonString);
					
					break;
							
				case HTML:
				case XML:
				case TEXT:
		
					String text = new String();
					try {
						BufferedReader in = new BufferedReader(
												new FileReader(localPath), 8192);
		
						String line = null;
						
						while ((line = in.readLine()) != null)
							text += line;
		
						in.close();
						
						o = text;
							
					} catch (IOException e) {
					}
		
	
				
				break;
				// Any other type comes back as raw bytes, in a buffer sized from the file length.
				default:
					File file = new File(localPath);
					try {
						FileInputStream fin = new FileInputStream(file);
						byte fileContent[] = new byte[(int)file.length()];
						fin.read(fileContent);
						fin.close();
						o = fileContent;
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
					break;
				}
		
			} else {
				fileLocationCache.remove(request);
				databaseInstance.removeLocalFilePath(request);	
			}
		}
		return o;
	}
	

	/**
	 * Deletes the tmp folder and everything in it, so files saved there are gone later and load
	 * drops their entries as missing.
	 */
	private final Runnable finalizer = new Runnable() {
		public void run() {
				String absoluteFileName = absoluteFileDirectory;
					absoluteFileName += TMP_DIRECTORY;
					absoluteFileName = fixPath(absoluteFileName);
					deleteDir(new File(absoluteFileName));

		}
	};
	
	
    /**
     * Children are removed before their directory, and the first failed delete stops the walk and
     * returns false.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String element : children) {
                boolean success = deleteDir(new File(dir, element));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

	/**
	 * Only a successful write is recorded; the request's earlier file is deleted first, so each
	 * request keeps one file on disk.
	 */
	private void saveNewRecord(ContentRequest request, FileSpecs specs){
		if(specs.succeeded){
			
			String oldFile  = this.fileLocationCache.get(request);
			
			if(oldFile != null){
				File f = new File(oldFile);
				f.delete();
			}
			
			this.fileLocationCache.put(request, specs.fileUrl);
			this.databaseInstance.setLocalFilePath(request, specs.fileUrl);
		}
	}
	
	/**
	 * DONT_SAVE writes nothing and returns a succeeded FileSpecs with a null fileUrl. SAVE_IN_TMP
	 * writes to the tmp folder and any other state to the CCF folder, creating it if needed.
	 */
	public FileSpecs manageRWOperation(byte[] data, ContentRequest request){
		FileSpecs specs = null;
		
		if(request.save == ContentRequest.FileSystemStates.DONT_SAVE)
			specs = new FileSpecs(true);
		else {
			
			String absoluteFileName = absoluteFileDirectory;
			
			if(request.save == ContentRequest.FileSystemStates.SAVE_IN_TMP){
				absoluteFileName += TMP_DIRECTORY;
				absoluteFileName = fixPath(absoluteFileName);
				new File(absoluteFileName).mkdirs();
				
			}
			else {
				absoluteFileName += FILES_DIRECTORY;
				absoluteFileName = fixPath(absoluteFileName);
				new File(absoluteFileName).mkdirs();
			}
			
			// A hash of a random number and the current time, so repeated saves of one request get
			// different files.
			String filenameHash  = Encryptor.MD5(Math.random() + "saltSUPERPASSWORD" + System.currentTimeMillis());
			
			if(request.mime == MIME.PDF)
				absoluteFileName += filenameHash+".pdf";
			else 
				absoluteFileName += filenameHash+".CCF";
			
			specs = saveToPrivateFolder(data, absoluteFileName);

			saveNewRecord(request, specs);
			
		}
		return specs;
	}
	
	/**
	 * Appends a separator in the style the path already uses: "/data/files" becomes
	 * "/data/files/", and a path with neither slash gets File.separator; one already ending in
	 * either is returned unchanged.
	 */
	private String fixPath(String path){
		
		if(path.endsWith("/") || path.endsWith("\\")){}
		else {
			if(path.contains("\\"))
				path += "\\";
			else if(path.contains("/"))
				path += "/";
			else path += File.separator;
		}
		return path;
	}
	
	/**
	 * fileUrl is set even when writing fails; succeeded turns true only after write and flush both
	 * return.
	 */
	private FileSpecs saveToPrivateFolder(byte[] data, String absoluteFileName) {
		
		FileSpecs specs = new FileSpecs();
		specs.fileUrl = absoluteFileName;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(absoluteFileName);		
			
			fos.write(data);
			fos.flush();
			
			specs.succeeded = true;
			
			fos.close();
	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) { }
		}
		
		return specs;
	}

	public class FileSpecs {
		
		public FileSpecs() {}
		
		public FileSpecs(boolean isSuccessful) {
			succeeded = isSuccessful;
		}
		
		public String fileUrl = null;
		public boolean succeeded = false;
	}
	
}
