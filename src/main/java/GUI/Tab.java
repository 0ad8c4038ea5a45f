package GUI;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tab mostrata nello swapper sopra la NavigationBar.<br>
 * I costruttori non chiamano init(): lo fa la sottoclasse.
 */
public abstract class Tab extends RelativeLayout {

	/**
	 * ID del tab nella struttura dei tab
	 */
	protected String ID = null;

	/**
	 * Only this constructor sets ID; the layout-inflation constructors leave it null.
	 */
	public Tab(Context context, String ID) {
		super(context);
		this.ID = ID;
	}

	public Tab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Tab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Costruisce il contenuto del tab
	 */
	public abstract void init();

	/**
	 * Libera il contenuto del tab
	 */
	public void unload() {
		removeAllViews();
	}

	/**
	 * Ricostruisce il contenuto del tab
	 */
	public void reloadTab() {
		// Content is cleared before init rebuilds it, so views are never added twice.
		unload();
		init();
	}

	/**
	 * Orientamento che l'activity deve prendere mentre il tab e' aperto
	 */
	public int getRequestedOrientatin() {
		// The default lets the sensor rotate freely; a subclass overrides this to lock the
		// orientation while its tab is open.
		return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}
}
