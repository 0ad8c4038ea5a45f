/*
 * Event with no payload beyond its source, meant for UpdateEndedListener.onUpdateSucceeded.
 */
package garriRel.Events;

import java.util.EventObject;

public class UpdateSucceededEvent extends EventObject {
    public UpdateSucceededEvent(Object source) {
        super(source);
    }
}
