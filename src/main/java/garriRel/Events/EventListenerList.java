package garriRel.Events;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe list of listeners, each kept as a (class, listener) pair.
 */
public class EventListenerList {
	private final List<Object> list = new ArrayList<Object>();

	/**
	 * Duplicates are allowed; each add needs its own remove.
	 */
	public synchronized <T> void add(Class<T> t, T l) {
		list.add(t);
		list.add(l);
	}

	public synchronized <T> void remove(Class<T> t, T l) {
		for (int i = 0; i < list.size(); i += 2) {
			// Matching uses identity, and only the first matching pair is removed.
			if (list.get(i) == t && list.get(i + 1) == l) {
				list.remove(i + 1);
				list.remove(i);
				return;
			}
		}
	}

	/** A copy of the pairs: class at even positions, listener after it. */
	public synchronized Object[] getListenerList() {
		// The copy lets listeners be added or removed while a caller iterates over it.
		return list.toArray();
	}

	public synchronized void clear() {
		list.clear();
	}
}
