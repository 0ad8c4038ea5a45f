/*
 * Callback for the ConnectionStateChangedEvent that NetworkChecker fires whenever its connected
 * flag flips.
 */
package garriRel.Events.Listeners;

import garriRel.Events.ConnectionStateChangedEvent;

public interface ConnectionStateChangedListener {
	public void connectionStateChanged(ConnectionStateChangedEvent evt);
}
