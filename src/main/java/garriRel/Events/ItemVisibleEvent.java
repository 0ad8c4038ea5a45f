package garriRel.Events;

import java.util.EventObject;

/**
 * Visibility event; the two-argument constructor sets both preload flags to false.
 */
public class ItemVisibleEvent extends EventObject {
    private boolean visible = false;
    private boolean itemPreloadConfig = false;
    private boolean preload = false;

    public ItemVisibleEvent(Object source, boolean visible, boolean itemPreloadConfig, boolean preload) {
        super(source);

        this.visible = visible;
        this.preload = preload;
        this.itemPreloadConfig = itemPreloadConfig;
    }

    public ItemVisibleEvent(Object source, boolean visible) {
        this(source, visible, false, false);
    }

    /**
     * mi dice se lo stato finale delle CardView deve essere visible
     * @return true è da mostrare (visible) false è da nascondere (invisib)
     */
    public boolean needsToBeShow() {
        // Final state the CardViews should reach: true shows, false hides.
        return visible;
    }

    /**
     * mi dice se devo applicare anche al preloadMode lo stato visible e dunque che CardView soo preload
     * e che quindi solo lo stato iniziale in quel caso.
     */
    public boolean preload() {
        // When true, the visible state also applies to preload mode, and then only as the initial
        // state.
        return preload;
    }

    public boolean getItemPreloadConfig() {
        return itemPreloadConfig;
    }
}
