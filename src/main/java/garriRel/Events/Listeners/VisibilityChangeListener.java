/*
 * Callback that receives a VisibilityChangeEvent, whose needsToBeShow flag gives the target
 * visibility.
 */
package garriRel.Events.Listeners;

import garriRel.Events.VisibilityChangeEvent;

public interface VisibilityChangeListener {
    public void onVisibilityChange(VisibilityChangeEvent evt);
}
