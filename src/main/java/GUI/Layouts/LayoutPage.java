package GUI.Layouts;

import GUI.PaperView;

import VNPObjects.Edizione;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import mio.prova.corcomo2.GarleNoAndroidActivity;

/**
 * A page of a home layout showing one edition. The constructor with the edition calls init(); the
 * AttributeSet ones leave it to the subclass.
 */
public abstract class LayoutPage extends RelativeLayout implements PurchasableButtonDelegate {

	protected Edizione edition = null;

	public LayoutPage(Context context, Edizione edition) {
		super(context);
		this.edition = edition;
		// init runs inside the constructor, after edition is assigned but before any subclass
		// field initializers run.
		init();
	}

	/**
	 * These constructors leave edition null and don't call init.
	 */
	public LayoutPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract void init();

	public void onEditionClick() {
		PaperView.getInstance().openEdition(edition);
	}

	@Override
	public void onAnteprimaClick() {
		// Preview opens the same edition as a tap on the page.
		PaperView.getInstance().openEdition(edition);
	}

	@Override
	public void onAcquistaClick() {
		GarleNoAndroidActivity.getInstance().getNavigationBar().buyEdition(edition);
	}
}
