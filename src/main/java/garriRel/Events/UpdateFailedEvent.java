/*
 * Event with no payload beyond its source, meant for UpdateEndedListener.onUpdateFailed.
 */
package garriRel.Events;

import java.util.EventObject;

public class UpdateFailedEvent extends EventObject {
    public UpdateFailedEvent(Object source) {
        super(source);
    }
}
