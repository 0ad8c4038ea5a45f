package GUI;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery che a ogni fling si sposta di una sola pagina.
 */
@SuppressWarnings("deprecation")
public class ExtendedGallery extends Gallery {

	public ExtendedGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Velocita' positiva: il dito va verso destra, quindi si torna alla pagina precedente
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// Returning true replaces the gallery's free scroll with the single key step, so one fling
		// moves exactly one page.
		return true;
	}
}
