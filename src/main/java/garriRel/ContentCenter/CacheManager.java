/*
 * Keeps loaded content, keyed by ContentRequest, in three maps: two that hold strong references
 * and one that holds soft references the garbage collector may clear. Callers store a value with
 * push and read it with get, and pair each successful get or retain with a release. Each wrapper
 * counts its active holders, starting at one for the pusher. Only the soft map is trimmed by
 * cleanCache, which runs from a daemon timer every 30 seconds, from a new thread after each
 * storing push, and inline from release(Object).
 */
package garriRel.ContentCenter;

import android.graphics.Bitmap;

import garriRel.Utils.ArraysMod;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheManager extends FilesystemManager {

	/**
	 * Set by the constructor, so getInstance returns the manager built most recently.
	 */
	private static CacheManager instance = null;
	/**
	 * Strong map whose entries stay until removed by key, by value or by a clear; release only
	 * lowers their count and never evicts them.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<Object>> permacache_lv1;
	/**
	 * Strong map whose entries are recycled and removed as soon as a release leaves them inactive.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<Object>> permacache_lv2;
	/**
	 * Soft map whose referents may be cleared under memory pressure; cleanCache evicts inactive
	 * entries from this map only.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> cache;


	/**
	 * Pairs a cached value with the counters that the eviction order and the inactivity test read.
	 * activeRequests starts at 1 because the push that creates a wrapper counts as its first
	 * holder.
	 */
	private class CachedObjectWrapper<T> {
		public long lastAccessTime = System.currentTimeMillis();
		public T object = null;
		public int totalRequests = 0;
		public int activeRequests = 1;
		
		public CachedObjectWrapper(final T obj) {
			object = obj;
		}
		
		/**
		 * A wrapper is inactive when no holder is left, when a remove nulled its value, or when
		 * its wrapped SoftReference has been cleared. The class test is exact, so a subclass of
		 * SoftReference is not unwrapped.
		 */
		public boolean isInactive() {
			if (activeRequests <= 0)
				return true;
			
			if (object == null)
				return true;
			
			if (object.getClass() == SoftReference.class) {
				final SoftReference<Object> ref = (SoftReference<Object>) object;
				return ref.get() == null;
			}
			
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only the wrapped value is hashed, matching equals, which ignores the counters.
			result = prime * result + ((object == null) ? 0 : object.hashCode());
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// A wrapper also equals the object it wraps
			if (getClass() != obj.getClass()) {
				// Equality with a bare object needs the exact class of the wrapped value. A
				// wrapper around a SoftReference therefore never equals the Bitmap inside it,
				// which is why contains unwraps soft references itself.
				if (object == null || object.getClass() != obj.getClass())
					return false;
					
				if (object == null) {
					if (obj != null)
						return false;
				} else if (!object.equals(obj))
					return false;
				return true;
			}
			
			final CachedObjectWrapper<Object> other = (CachedObjectWrapper<Object>) obj;
			if (object == null) {
				if (other.object != null)
					return false;
			} else if (!object.equals(other.object))
				return false;
			return true;
		}
		
	}
	
	/**
	 * 30 000 ms, used both as the first delay and as the period of the timer cleaner.
	 */
	private final long OBJECT_TIMEOUT = 30*1000;
	/**
	 * 6 × 1024 × 1024 = 6 291 456 bytes of used heap (total minus free), at or above which
	 * cleanCache starts evicting.
	 */
	private final long MAX_HEAP = 1024*1024*6l;
	/**
	 * The timer runs on a daemon thread, so it does not keep the process alive.
	 */
	private final Timer cleanerTimer = new Timer("CacheManager.Cleaner", true);
	/**
	 * Lets only one cleanCache pass run at a time; overlapping calls return at once.
	 */
	private AtomicBoolean cleanInProgress = new AtomicBoolean();
	private final TimerTask cleaner = new TimerTask() {
		@Override
		public void run() {
			cleanCache();
		}
	};
	/**
	 * Orders soft-map entries for eviction. lhs goes after rhs (returns 1) when rhs is cleared but
	 * lhs is not, when lhs was accessed earlier, or when lhs has more total requests. The mirrored
	 * tests return -1 and are checked only if none of the first three held.
	 */
	private final Comparator<Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> comparator = new Comparator<Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>>() {
		@Override
		public int compare(final Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> lhs,
				final Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> rhs) {
			final CachedObjectWrapper<SoftReference<Object>> val1 = lhs.getValue();
			final CachedObjectWrapper<SoftReference<Object>> val2 = rhs.getValue();
			if ((val2.object.get() == null && val1.object.get() != null)
					|| val1.lastAccessTime < val2.lastAccessTime || val1.totalRequests > val2.totalRequests)
				return 1;

			if ((val2.object.get() != null && val1.object.get() == null)
					|| val1.lastAccessTime > val2.lastAccessTime || val1.totalRequests < val2.totalRequests)
				return -1;

			return 0;
		}
	};
	

	/**
	 * Builds the synchronized maps, publishes this object as the instance and starts the periodic
	 * cleaner.
	 */
	protected CacheManager() {
		permacache_lv1 = Collections.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<Object>>());
		permacache_lv2 = Collections.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<Object>>());
		cache = Collections.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>());
		
		instance = this;
		cleanerTimer.schedule(cleaner,OBJECT_TIMEOUT,OBJECT_TIMEOUT);
	}
	
	public static CacheManager getInstance() {
		// When no manager exists yet, ContentCenter.getInstance() is called first and the field is
		// read afterwards, so the result depends on that call having built one.
		if (instance == null)
			ContentCenter.getInstance();
		return instance;
	}
	
	public void cleanCache() {
		// compareAndSet both tests and claims the guard, so a thread that arrives mid-pass skips
		// the whole clean instead of waiting.
		if(cleanInProgress.compareAndSet(false, true)) try {
			// Nothing is evicted while used heap is under MAX_HEAP; with 5 MiB in use, for
			// example, the soft map is left untouched.
			if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >= MAX_HEAP) {
				// Sorting a copy keeps the map open to other threads while the order is computed.
				final List<Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> sorterList = new ArrayList<Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>>(cache.entrySet());
				ArraysMod.sort(sorterList, comparator);
				
				for (final Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> entry : sorterList) {
					// Entries that still have holders are skipped even under memory pressure, so a
					// Bitmap someone holds is not recycled here.
					if (entry.getValue().isInactive()) {
						tryToFreeBitmap(entry.getValue().object.get());
	
						cache.remove(entry.getKey());
						// A collection is requested after each removal so the next heap reading
						// can show the freed memory and end the loop early.
						System.gc();
											
						if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() < MAX_HEAP)
							break;
					}
				}
			}
		} finally {
			// Resets the guard also when the pass above throws, so later cleans still run.
			cleanInProgress.set(false);
		}
	}

	/**
	 * Only objects whose class is exactly Bitmap are recycled; anything else, including null, is
	 * left alone.
	 */
	private void tryToFreeBitmap(Object obj) {
		if (obj != null && obj.getClass() == Bitmap.class)
			((Bitmap)obj).recycle();			
	}

	/**
	 * Returns the wrapper holding obj, or null. A wrapper matches when it equals obj directly or,
	 * for soft entries, when its live referent equals obj. Entries found cleared during the scan
	 * are removed only when no match turns up, because a match returns before the cleanup.
	 */
	private <T> Object contains(final Map<ContentRequest, CachedObjectWrapper<T>> list, final Object obj) {
		final Set<Map.Entry<ContentRequest, CachedObjectWrapper<T>>> set = list.entrySet();
		final List<ContentRequest> removedList = new ArrayList<ContentRequest>();
		Map.Entry<ContentRequest, CachedObjectWrapper<T>> entry;

		// A copy of the entries is walked, so a concurrent push or clean cannot break the scan.
		Iterator<Entry<ContentRequest, CachedObjectWrapper<T>>> iterator = new ArrayList<Entry<ContentRequest, CachedObjectWrapper<T>>>(set).iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			if (entry.getValue().equals(obj))
				return entry.getValue();
			else if (entry.getValue().object != null && entry.getValue().object.getClass() == SoftReference.class) {
				SoftReference<Object> wrapped = (SoftReference<Object>)entry.getValue().object;
				final Object wrappedObject = wrapped.get();
		
				if (wrappedObject == null) 
					removedList.add(entry.getKey());
				else if (wrappedObject.equals(obj))
					return entry.getValue();
			}
		}
		
		Iterator<ContentRequest> cleanUp = removedList.iterator();
		while (cleanUp.hasNext()) {
			final ContentRequest key = cleanUp.next();
			list.remove(key);
		}
		
		return null;
	}

	/**
	 * Frees by key in all three maps. The value is nulled before removal, which leaves the wrapper
	 * inactive.
	 */
	public void removeAndFree(final ContentRequest id) {
		CachedObjectWrapper<Object> wrapper;
		if (permacache_lv1.containsKey(id)) {
			wrapper = permacache_lv1.get(id);
			tryToFreeBitmap(wrapper.object);
			wrapper.object = null;
			permacache_lv1.remove(id);
		}
		if (permacache_lv2.containsKey(id)) {
			wrapper = permacache_lv2.get(id);
			tryToFreeBitmap(wrapper.object);
			wrapper.object = null;
			permacache_lv2.remove(id);
		}
		if (cache.containsKey(id)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper2 = cache.get(id);
			tryToFreeBitmap(wrapper2.object.get());
			wrapper2.object = null;
			cache.remove(id);
		}
	}
	
	/**
	 * Frees by value. Soft entries whose referent equals obj are recycled and removed, and cleared
	 * soft entries are dropped along the way. Strong entries match through the wrapper's equals.
	 */
	public void removeAndFree(Object obj) {
		final Set<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> set = cache.entrySet();
		final List<ContentRequest> removedList = new ArrayList<ContentRequest>();		
		Iterator<Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> iterator = new ArrayList<Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>>(set).iterator();
		Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> entry;
		
		while (iterator.hasNext()) {
			entry = iterator.next();
			SoftReference<Object> wrapped = entry.getValue().object;
			Object wrappedObject = wrapped.get();
			if (wrappedObject != null) {
				if (wrappedObject.equals(obj)) {
					tryToFreeBitmap(wrappedObject);
					removedList.add(entry.getKey());
				}
			} else
				removedList.add(entry.getKey());
		}
		
		// Keys are removed only after the scan, so the map is never changed while it is being
		// iterated.
		Iterator<ContentRequest> cleanUp = removedList.iterator();
		while (cleanUp.hasNext()) {
			final ContentRequest key = cleanUp.next();
			cache.remove(key);
		}
		
		final Set<Map.Entry<ContentRequest, CachedObjectWrapper<Object>>> set1 = permacache_lv1.entrySet();
		removedList.clear();
		// Unlike the soft map, the strong maps are iterated live rather than through a copy.
		Iterator<Entry<ContentRequest, CachedObjectWrapper<Object>>> iterator1 = set1.iterator();
		Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry1;
		
		while (iterator1.hasNext()) {
			entry1 = iterator1.next();
			if (entry1.getValue().equals(obj)) {
				tryToFreeBitmap(entry1.getValue().object);
				removedList.add(entry1.getKey());
			}
		}
		
		cleanUp = removedList.iterator();
		while (cleanUp.hasNext()) {
			final ContentRequest key = cleanUp.next();
			permacache_lv1.remove(key);
		}
		
		final Set<Map.Entry<ContentRequest, CachedObjectWrapper<Object>>> set2 = permacache_lv2.entrySet();
		removedList.clear();
		iterator1 = set2.iterator();
		Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry2;
		
		while (iterator1.hasNext()) {
			entry2 = iterator1.next();
			if (entry2.getValue().equals(obj)) {
				tryToFreeBitmap(entry2.getValue().object);
				removedList.add(entry2.getKey());
			}
		}
		
		cleanUp = removedList.iterator();
		while (cleanUp.hasNext()) {
			final ContentRequest key = cleanUp.next();
			permacache_lv2.remove(key);
		}
	}
	
	/**
	 * Drops the key from every map without recycling, so the object stays usable by anyone who
	 * still holds it.
	 */
	public void remove(final ContentRequest id) {
		if (permacache_lv1.containsKey(id))
			permacache_lv1.remove(id);
		if (permacache_lv2.containsKey(id))
			permacache_lv2.remove(id);
		if (cache.containsKey(id))
			cache.remove(id);
	}
		
	/**
	 * Releases by value, for a caller that kept the object but not its request. A null argument
	 * does nothing.
	 */
	public void release(final Object obj) {
		if (obj == null)
			return;
		CachedObjectWrapper<Object> temp = null;
		// The scan is retried once if it throws before the wrapper was found and its count taken
		// down. A second failure is ignored.
		try {
			temp = (CachedObjectWrapper<Object>)contains(cache, obj);
			if (temp != null) {
				temp.lastAccessTime = System.currentTimeMillis();
				temp.activeRequests--;
				cleanCache();
			}
		} catch (Exception e) {
			if (temp == null) try {
				temp = (CachedObjectWrapper<Object>)contains(cache, obj);
				if (temp != null) {
					temp.lastAccessTime = System.currentTimeMillis();
					temp.activeRequests--;
					cleanCache();
				}
			} catch (Exception e2) { }
		}
		
		// The first strong map only loses a count; its entries stay until they are removed or
		// cleared.
		temp = (CachedObjectWrapper<Object>)contains(permacache_lv1, obj);
		if (temp != null) {
			temp.lastAccessTime = System.currentTimeMillis();
			temp.activeRequests--;
		}
		
		final Set<Map.Entry<ContentRequest, CachedObjectWrapper<Object>>> set2 = permacache_lv2.entrySet();
		final List<ContentRequest> removedList = new ArrayList<ContentRequest>();		
		// Matches are collected and removed after the loop. With one holder left, for example, a
		// release takes the count from 1 to 0, and the entry is recycled and removed.
		for (final Entry<ContentRequest, CachedObjectWrapper<Object>> entry : set2) {
			if (entry.getValue().equals(obj)) {
				entry.getValue().lastAccessTime = System.currentTimeMillis();
				entry.getValue().activeRequests--;
				if (entry.getValue().isInactive()) {
					tryToFreeBitmap(entry.getValue().object);
					removedList.add(entry.getKey());
				}
			}
		}
		for (final ContentRequest entry : removedList) {
			permacache_lv2.remove(entry);
		}		
	}
	
	/**
	 * Releases by key in every map that holds id. Counts drop in each of them, but only the second
	 * strong map evicts at once; the soft map waits for cleanCache.
	 */
	public void release(final ContentRequest id) {
		if (permacache_lv1.containsKey(id)) {
			final CachedObjectWrapper<Object> wrapper = permacache_lv1.get(id);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
		if (permacache_lv2.containsKey(id)) {
			final CachedObjectWrapper<Object> wrapper = permacache_lv2.get(id);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();
			
			if (wrapper.isInactive()) {
				tryToFreeBitmap(wrapper.object);
				wrapper.object = null;
				permacache_lv2.remove(id);
			}
		}
		if (cache.containsKey(id)) {
			final CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(id);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
	}

	/**
	 * Counterpart of release: for each map that holds id, it adds a holder and a total request and
	 * refreshes the access time. A key found in no map is ignored.
	 */
	public void retain(final ContentRequest id) {
		if (permacache_lv1.containsKey(id)) {
			final CachedObjectWrapper<Object> wrapper = permacache_lv1.get(id);
			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
		if (permacache_lv2.containsKey(id)) {
			final CachedObjectWrapper<Object> wrapper = permacache_lv2.get(id);
			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
		if (cache.containsKey(id)) {
			final CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(id);
			wrapper.activeRequests++;
			wrapper.totalRequests++;	
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
	}

	public void clearAndFreePermacacheLv1() {
		// Keys are copied first so that removal does not disturb iteration; a null wrapper means
		// another thread removed that key in between.
		for (final ContentRequest key : new ArrayList<ContentRequest>(permacache_lv1.keySet())) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.remove(key);
			if (wrapper != null)
				tryToFreeBitmap(wrapper.object);
		}
	}
	
	public void clearAndFreePermacacheLv2() {
		for (final ContentRequest key : new ArrayList<ContentRequest>(permacache_lv2.keySet())) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.remove(key);
			if (wrapper != null)
				tryToFreeBitmap(wrapper.object);
		}
	}

	/**
	 * Empties only the first strong map, and does not recycle its Bitmaps.
	 */
	public void clearPermacache() {
		permacache_lv1.clear();
	}
	
	/**
	 * Stores object under id in the map chosen by state, replacing any earlier wrapper for that
	 * key without freeing it. NOCACHE stores nothing and returns before the cleaner is started.
	 */
	public void push(final ContentRequest id, final Object object, final ContentRequest.CacheStates state) {
		switch (state) {
		case CACHE:
			cache.put(id, new CachedObjectWrapper<SoftReference<Object>>(new SoftReference<Object>(object)));
			break;

		case PERMACACHE_LV1:
			permacache_lv1.put(id, new CachedObjectWrapper<Object>(object));
			break;

		case PERMACACHE_LV2:
			permacache_lv2.put(id, new CachedObjectWrapper<Object>(object));
			break;

		case NOCACHE:
			return;
		}
		// Runs the timer task's body once on a new thread so the caller is not delayed by
		// eviction; the guard in cleanCache keeps this run from overlapping a timer pass.
		new Thread(cleaner,"CacheManager.CleanerOnPush").start();
	}

	/**
	 * Only a Bitmap that has not been recycled counts as valid; every other class is treated as
	 * invalid.
	 */
	private boolean isObjectValid(final Object obj) {
		if (obj.getClass() == Bitmap.class) {
			Bitmap bmp = (Bitmap)obj;
			return bmp != null && bmp.isRecycled() == false;
		}
		
		return false;
	}
	
	/**
	 * Looks in the soft map, then the first strong map, then the second, and stops at the first
	 * map that holds the key. A hit counts as a new holder, so each non-null result needs a
	 * matching release. Invalid or cleared values are removed and give null. A key held by both
	 * the soft map and a strong map is therefore served only from the soft map, and gives null
	 * once its referent is cleared.
	 */
	public Object get(final ContentRequest id) {
		final Object result;
		if (cache.containsKey(id)) {
			final CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(id);
			if (wrapper != null && wrapper.object != null)
				result = wrapper.object.get();
			else
				result = null;
			if (result != null) {
				if (!isObjectValid(result)) {
					cache.remove(id);
					return null;
				} else {
					wrapper.lastAccessTime = System.currentTimeMillis();
					wrapper.totalRequests++;
					wrapper.activeRequests++;
					return result;
				}
			} else if (wrapper != null && wrapper.object != null)
				cache.remove(id);
		} else if (permacache_lv1.containsKey(id)) {
			final CachedObjectWrapper<Object> wrapper = permacache_lv1.get(id);
			if (!isObjectValid(wrapper.object)) {
				permacache_lv1.remove(id);
				return null;
			} else {
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.totalRequests++;
				wrapper.activeRequests++;
				return wrapper.object;
			}		
		} else if (permacache_lv2.containsKey(id)) {
			final CachedObjectWrapper<Object> wrapper = permacache_lv2.get(id);
			if (!isObjectValid(wrapper.object)) {
				permacache_lv2.remove(id);
				return null;
			} else {
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.totalRequests++;
				wrapper.activeRequests++;
				return wrapper.object;
			}		
		}
		return null;
	}
}
