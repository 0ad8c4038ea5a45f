package garriRel.Events;

import java.util.EventObject;

/**
 * Fired by NetworkChecker when the connection goes up or down.
 */
public class ConnectionStateChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * True when the connection came up, false when it went down.
	 */
	private final boolean connected;

	public ConnectionStateChangedEvent(Object source, boolean connected) {
		super(source);
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
