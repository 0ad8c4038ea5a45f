/*
 * Callback pair for the outcome of an update: one method receives the failure event, the other the
 * success event.
 */
package garriRel.Events.Listeners;

import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;

public interface UpdateEndedListener {
    public void onUpdateFailed(UpdateFailedEvent evt);

    public void onUpdateSucceeded(UpdateSucceededEvent evt);
}
