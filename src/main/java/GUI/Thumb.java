/*
 * Holds one Thumbable object next to the view behaviour inherited from
 * RelativeLayoutVisibleListener; the object starts as null and only setObject changes it, so
 * callers of getObject must handle null.
 */
package GUI;

import VNPObjects.Thumbable;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Vista che rappresenta un oggetto Thumbable (edizione o pagina).
 */
public class Thumb<T extends Thumbable> extends RelativeLayoutVisibleListener {

	private T object = null;

	public Thumb(Context context) {
		super(context);
	}

	public Thumb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Thumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
}
