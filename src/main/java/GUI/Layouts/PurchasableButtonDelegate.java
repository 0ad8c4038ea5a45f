package GUI.Layouts;

/**
 * Receives the taps of a PurchasableButtonView.
 */
public interface PurchasableButtonDelegate {

	/**
	 * In LayoutPage, the first opens the edition and the second buys it.
	 */
	public void onAnteprimaClick();

	public void onAcquistaClick();
}
