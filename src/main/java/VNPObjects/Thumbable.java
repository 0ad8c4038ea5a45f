package VNPObjects;

/**
 * Oggetto mostrato da una Thumb (edizione o pagina).
 */
public interface Thumbable {

	/**
	 * May return "" when no thumbnail is known.
	 */
	String getThumbUrl();

	/**
	 * @param dateLabel la data dell'edizione gia' formattata, o ""
	 */
	String getLabelFavouritesToDisplay(String dateLabel);
}
