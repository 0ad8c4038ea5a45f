/*
 * Describes one content load: its URL and MIME type, whether and where the result is cached or
 * saved, and the listeners told about its progress. Equality and hashing use only the MIME type
 * and the URL, so two requests for the same resource act as the same cache key whatever their
 * listeners or flags.
 */
package garriRel.ContentCenter;

import garriRel.ContentCenter.Listeners.ContentRequestCallback;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestPreparseUrl;
import garriRel.ContentCenter.Listeners.ContentRequestStartedListener;
import garriRel.ContentCenter.Listeners.ContentRequestSuccessListener;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;

public class ContentRequest {

	public String url = null;
	public boolean needsCookie = true;
	public boolean needsCrypt = false;
	/**
	 * Defaults to NOCACHE; only the single-argument constructor switches it to CACHE.
	 */
	public CacheStates cache = ContentRequest.CacheStates.NOCACHE;
	public FileSystemStates save = ContentRequest.FileSystemStates.DONT_SAVE;
	public ContentRequestStartedListener downloadStartedListener = null;
	public ContentRequestUpdateProgressListener downloadUpdateProgressListener = null;
	public ContentRequestSuccessListener downloadSuccessListener = null;
	public ContentRequestCallback downloadCallback = null;
	public ContentRequestFailedListener downloadFailedListener = null;
	public MIME mime = null;
	public boolean redownloadIfConnected = false;
	public boolean syncRequest = false;
	public ContentRequestPreparseUrl preparseHandler = null;
	public boolean justDownload = false;
	public Object bindObject = null;
	public Object bindObject2 = null;
	public boolean canceled = false;
	
	public enum FileSystemStates {
		SAVE,
		SAVE_IN_TMP,
		DONT_SAVE;
	}
	
	public enum CacheStates {
		NOCACHE, CACHE, PERMACACHE_LV1, PERMACACHE_LV2
	};
	
	public ContentRequest() {
				
	}
	
	/**
	 * Detects the MIME type from the URL prefix compared in lower case. It takes the first entry
	 * of MIME.values(), other than UNKNOWNTYPE, whose prefix matches, and falls back to
	 * UNKNOWNTYPE. A null url throws NullPointerException from toLowerCase.
	 */
	public ContentRequest(final String url) {
		this.url = url;		
		
		String cmp = this.url.toLowerCase();
		for (final MIME type : MIME.values()) {
			if (cmp.startsWith(type.getUrlType()) && type != MIME.UNKNOWNTYPE) {
				this.mime = type;
				break;
			}
		}
		this.cache = ContentRequest.CacheStates.CACHE;
		
		if (this.mime == null)
			this.mime = MIME.UNKNOWNTYPE;
	}
	
	/**
	 * Uses the given type as it stands and leaves cache at NOCACHE.
	 */
	public ContentRequest(final String url, final MIME mime) {
		this.url = url;
		this.mime = mime;
	}
		
	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(final boolean canceled) {
		this.canceled = canceled;
	}	

	public String filteredUrl() {
		// The prefix is matched in any case; the rest of the URL keeps its own case.
		return (url.toLowerCase().startsWith(mime.getUrlType())) ? url.replaceFirst("(?i)" + mime.getUrlType() + "://", "") : url;
	}
	
	/**
	 * The first MIME whose prefix matches decides, UNKNOWNTYPE included; no match, or an exception
	 * such as one from a null url, gives false.
	 */
	public boolean isLocal() {
		try {
			final String cmp = url.toLowerCase();
			for (final MIME type : MIME.values()) {
				if (cmp.startsWith(type.getUrlType())) 
					return type.isOnlyLocal();
			}
		} catch (final Exception e) { }

		return false;
	}
	
	public String getCleanURL() {
		return url;
	}

	/**
	 * Reads only mime and the URL, like equals, so changing either while the request is a map key
	 * strands its entry.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mime == null) ? 0 : mime.hashCode());
		result = prime * result + ((url == null) ? 0 : getCleanURL().hashCode());
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ContentRequest other = (ContentRequest) obj;
		// MIME values are enum constants, so comparing by identity is enough.
		if (mime != other.mime)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!getCleanURL().equals(other.getCleanURL()))
			return false;
		return true;
	}
		
}
