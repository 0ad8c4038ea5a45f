package GUI;

import android.view.View;

/**
 * L'oggetto che aderisce a questa interfaccia ha un metodo che verrà chiamato non appena l'animazione
 * che si sta eseguendo ha termine
 */
public interface ExtAnimationEnd {
    public void animationHasEnd();

    /**
     * Variant that also passes the view whose animation has finished.
     */
    public void animationHasEnd(View v);
}
