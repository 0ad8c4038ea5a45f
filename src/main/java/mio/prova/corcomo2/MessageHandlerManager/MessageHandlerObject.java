/*
 * Holds one receiver as an entry in a message's listener list.
 */
package mio.prova.corcomo2.MessageHandlerManager;

public class MessageHandlerObject {
	MessageReceiver receiver;
}
