package mio.prova.corcomo2.MessageHandlerManager;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageHandlerManager {
	private static MessageHandlerManager instance = null;

	private Map<String, List<MessageHandlerObject>> messageAddresses = new HashMap<String, List<MessageHandlerObject>>();

	/**
	 * Lazily creates the single shared manager. The null check is not synchronized, so it is meant
	 * for one thread.
	 */
	public static MessageHandlerManager sharedManager() {
		if (instance == null)
			instance = new MessageHandlerManager();
		return instance;
	}

	/**
	 * Empties and drops the registry. The next sharedManager() call starts with a new, empty map.
	 */
	public static void clearInstance() {
		if (instance != null) {
			instance.messageAddresses.clear();
			instance.messageAddresses = null;
		}
		instance = null;
	}

	public void listenToMessage(String messageName, MessageReceiver receiver) {
		synchronized (messageAddresses) {
			// drop any earlier registration so the receiver is held once per message
			sharedManager().removeListenerToMessage(messageName, receiver);
			MessageHandlerObject obj = new MessageHandlerObject();
			obj.mObject = receiver;
			if (messageAddresses.get(messageName) == null) {
				List<MessageHandlerObject> r = new ArrayList<MessageHandlerObject>();
				r.add(obj);
				messageAddresses.put(messageName, r);
			} else if (!messageAddresses.get(messageName).contains(obj)) {
				Log.d("NOTIFICATION", "Add to message?");
				messageAddresses.get(messageName).add(obj);
			}
		}
	}

	public void sendMessage(String messageName, Object param, Object sender) {
		synchronized (messageAddresses) {
			List<MessageHandlerObject> arrayReceiver = messageAddresses.get(messageName);
			if (arrayReceiver != null) {
				// The size is re-read on each pass. A receiver called here may register or remove
				// listeners on the same thread, because the monitor is reentrant; if the current
				// receiver left its index, the index steps back so the next one is not skipped.
				for (int i = 0; i < arrayReceiver.size(); i++) {
					MessageHandlerObject cur = arrayReceiver.get(i);
					if (cur != null) {
						cur.mObject.messageReceived(sender, messageName, param);
						if (i < arrayReceiver.size() && arrayReceiver.get(i).mObject != cur.mObject)
							i--;
					}
				}
			}
		}
	}

	public void removeListener(MessageReceiver receiver) {
		synchronized (messageAddresses) {
			ArrayList<String> t = new ArrayList<String>();
			// Iterates over a copy of the keys because removeListenerToMessage can remove map
			// entries, which would break iteration over the live key set.
			t.addAll(messageAddresses.keySet());
			for (String key : t)
				removeListenerToMessage(key, receiver);
		}
	}

	public void removeListenerToMessage(String messageName, MessageReceiver receiver) {
		synchronized (messageAddresses) {
			List<MessageHandlerObject> items = messageAddresses.get(messageName);
			if (items != null) {
				for (int x = 0; x < items.size(); x++) {
					MessageHandlerObject obj = items.get(x);
					// Receivers match by equals(). Only the first match is removed.
					if (obj.mObject.equals(receiver)) {
						messageAddresses.get(messageName).remove(x);
						// A message left with no receivers is dropped from the map, so its key
						// does not linger.
						if (messageAddresses.get(messageName).size() == 0)
							messageAddresses.remove(messageName);
						// Stops after one removal. The indexes shift once an entry is removed.
						break;
					}
				}
			}
		}
	}

}
