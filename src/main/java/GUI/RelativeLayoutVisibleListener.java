/*
 * A RelativeLayout base that carries a listener list and loaded/preloaded flags for subclasses to
 * use. Its visibility callback does nothing here.
 */
package GUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import garriRel.Events.EventListenerList;
import garriRel.Events.ItemVisibleEvent;
import garriRel.Events.Listeners.ItemVisibleListener;

public class RelativeLayoutVisibleListener extends RelativeLayout implements ItemVisibleListener{
	protected EventListenerList avanzamentoList = new EventListenerList();
    protected boolean loaded=false;
    protected boolean preloaded=false;

	public RelativeLayoutVisibleListener(Context context) {
		super(context);
	}
	
	public RelativeLayoutVisibleListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RelativeLayoutVisibleListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Empty here, so visibility events have no effect unless a subclass overrides this.
	 */
	@Override
	public void visibilityStateChanged(ItemVisibleEvent e) {
		
	}

}
