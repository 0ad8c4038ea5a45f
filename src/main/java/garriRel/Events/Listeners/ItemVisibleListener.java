/*
 * Callback that receives an ItemVisibleEvent describing a requested change of visibility.
 */
package garriRel.Events.Listeners;

import garriRel.Events.ItemVisibleEvent;

public interface ItemVisibleListener {
    public void visibilityStateChanged(ItemVisibleEvent evt);
}
