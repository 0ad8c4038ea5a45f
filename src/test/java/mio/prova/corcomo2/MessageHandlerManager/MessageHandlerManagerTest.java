/*
 * Tests of MessageHandlerManager's per-name subscriptions: a repeated registration delivers only
 * once, removal works per name or for all names, and a receiver may remove itself during delivery.
 * setUp clears the singleton before fetching it, so each test gets a new manager. Both receivers
 * append to got, so the assertions check which receivers ran and in what order.
 */
package mio.prova.corcomo2.MessageHandlerManager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageHandlerManagerTest {

	private MessageHandlerManager manager;
	private final List<String> got = new ArrayList<String>();
	/**
	 * An entry such as "home edition=7" shows that sendMessage takes its arguments as name, param,
	 * sender.
	 */
	private final MessageReceiver receiver = (sender, name, param) -> got.add(sender + " " + name + "=" + param);
	private final MessageReceiver other = (sender, name, param) -> got.add("other " + name);

	@Before
	public void setUp() {
		// Without this, registrations from an earlier test would stay in the singleton and add
		// entries to got.
		MessageHandlerManager.clearInstance();
		manager = MessageHandlerManager.sharedManager();
	}

	@Test
	public void listenedMessagesReachEachReceiverOnce() {
		manager.listenToMessage("edition", receiver);
		manager.listenToMessage("edition", receiver);
		manager.listenToMessage("edition", other);
		manager.sendMessage("edition", 7, "home");
		// Nothing listens to tab in this test, so this send adds nothing.
		manager.sendMessage("tab", 1, "home");
		assertEquals(List.of("home edition=7", "other edition"), got);
	}

	@Test
	public void removedReceiversGetNothingMore() {
		manager.listenToMessage("edition", receiver);
		manager.listenToMessage("tab", receiver);
		manager.listenToMessage("tab", other);
		manager.removeListenerToMessage("edition", receiver);
		manager.sendMessage("edition", 1, "a");
		manager.sendMessage("tab", 2, "a");
		// After this, receiver no longer gets tab either, so the third send reaches only other,
		// giving the second "other tab".
		manager.removeListener(receiver);
		manager.sendMessage("tab", 3, "b");
		assertEquals(List.of("a tab=2", "other tab", "other tab"), got);
	}

	@Test
	public void aReceiverLeavingOnTheMessageSkipsNoOther() {
		manager.listenToMessage("edition", new MessageReceiver() {
			public void messageReceived(Object sender, String name, Object param) {
				// The receiver removes itself while the manager is delivering. This must neither
				// throw nor skip the next receiver.
				manager.removeListenerToMessage(name, this);
			}
		});
		manager.listenToMessage("edition", other);
		manager.sendMessage("edition", 1, "a");
		assertEquals(List.of("other edition"), got);
	}
}
