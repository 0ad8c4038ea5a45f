/*
 * Callback run for each receiver registered under a message name when that name is sent.
 */
package mio.prova.corcomo2.MessageHandlerManager;

public interface MessageReceiver {
	void messageReceived(Object sender, String messageName, Object param);
}
