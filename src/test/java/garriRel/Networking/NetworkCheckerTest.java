/*
 * Checks that NetworkChecker notifies its listeners of a connection change exactly once and keeps
 * the new state. One test drives it through the connectivity broadcast, registered as the app
 * registers it. The other calls checkConnection directly on a device with no mobile network info.
 * The Robolectric connectivity shadow supplies the network states, and listeners record each
 * event's isConnected value.
 */
package garriRel.Networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import garriRel.Harness;

import java.util.ArrayList;
import java.util.List;

import mio.prova.corcomo2.Network.BroadcastReceiverConnectionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkCheckerTest {

	@Test
	public void broadcastAfterTheNetworkGoesDownFiresTheListenerOnceWithTheNewState() throws Exception {
		Harness.resetFramework();
		Application app = RuntimeEnvironment.getApplication();
		// As the app registers it at start
		app.registerReceiver(new BroadcastReceiverConnectionEvent(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		NetworkChecker checker = NetworkChecker.getInstance();
		// The shadow starts connected, so any later event has to be a change to disconnected.
		assertTrue(checker.isConnected());
		List<Boolean> states = new ArrayList<Boolean>();
		checker.addConnectionStateChangedListener(e -> states.add(e.isConnected()));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Both networks are set to disconnected before any broadcast, so the first broadcast
		// already sees the final state.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A second broadcast with no change in between must not fire the listener again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcast receivers run on the main looper, so it is idled before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(false), states);
		assertFalse(checker.isConnected());
	}

	@Test
	public void wifiLostOnADeviceWithoutMobileRadioFiresTheChange() throws Exception {
		Harness.resetFramework();
		NetworkChecker checker = NetworkChecker.getInstance();
		List<Boolean> states = new ArrayList<Boolean>();
		checker.addConnectionStateChangedListener(e -> states.add(e.isConnected()));

		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null mobile entry models a device without a mobile radio.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Called directly, with no broadcast and no looper idle, so the listener has to have run
		// by the time this call returns.
		checker.checkConnection();

		assertEquals(List.of(false), states);
		assertFalse(checker.isConnected());
	}
}
