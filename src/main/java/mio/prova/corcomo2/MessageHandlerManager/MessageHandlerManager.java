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
			MessageHandlerObject entry = new MessageHandlerObject();
			entry.receiver = receiver;
			if (messageAddresses.get(messageName) == null) {
				List<MessageHandlerObject> receivers = new ArrayList<MessageHandlerObject>();
				receivers.add(entry);
				messageAddresses.put(messageName, receivers);
			} else if (!messageAddresses.get(messageName).contains(entry)) {
				Log.d("NOTIFICATION", "Add to message?");
				messageAddresses.get(messageName).add(entry);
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
						cur.receiver.messageReceived(sender, messageName, param);
						if (i < arrayReceiver.size() && arrayReceiver.get(i).receiver != cur.receiver)
							i--;
					}
				}
			}
		}
	}

	public void removeListener(MessageReceiver receiver) {
		synchronized (messageAddresses) {
			ArrayList<String> keys = new ArrayList<String>();
			// Iterates over a copy of the keys because removeListenerToMessage can remove map
			// entries, which would break iteration over the live key set.
			keys.addAll(messageAddresses.keySet());
			for (String key : keys)
				removeListenerToMessage(key, receiver);
		}
	}

	public void removeListenerToMessage(String messageName, MessageReceiver receiver) {
		synchronized (messageAddresses) {
			List<MessageHandlerObject> items = messageAddresses.get(messageName);
			if (items != null) {
				for (int x = 0; x < items.size(); x++) {
					MessageHandlerObject entry = items.get(x);
					// Receivers match by equals(). Only the first match is removed.
					if (entry.receiver.equals(receiver)) {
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
