package garriRel.Events;

import java.util.EventObject;

/**
 * Asks a view to show or hide; needsToBeShow gives the target state.
 */
public class VisibilityChangeEvent extends EventObject {
    private boolean show = false;

    public VisibilityChangeEvent(Object source, boolean show) {
        super(source);
        this.show = show;
    }

    /**
     * mi dice se lo stato finale deve essere visible
     * @return true è da mostrare (visible) false è da nascondere (invisib)
     */
    public boolean needsToBeShow(){
        return show;
    }
}
