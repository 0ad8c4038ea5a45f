package VNPObjects;

/**
 * Una pagina di un'edizione. Il PDF della pagina si scarica da urlPaginaPdf (PaperView.downloadPage),
 * quindi pdfUrl non viene tenuto.
 */
public class Pagina implements Thumbable {

	private final Edizione edizione;
	private final int pageNumber;
	private final String thumbUrl;
	private final String title;

	/**
	 * pdfUrl is accepted but not stored.
	 */
	public Pagina(Edizione edizione, int pageNumber, String thumbUrl, String pdfUrl, String title) {
		this.edizione = edizione;
		this.pageNumber = pageNumber;
		// Null becomes "", which signals that no thumbnail was given.
		this.thumbUrl = thumbUrl == null ? "" : thumbUrl;
		// Null becomes "", which signals that there is no title.
		this.title = title == null ? "" : title;
	}

	public Edizione getEdizione() {
		return edizione;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Vuoto se non dato: CarouselThumb lo costruisce allora da imgPaginaSpecifica.
	 */
	@Override
	public String getThumbUrl() {
		return thumbUrl;
	}

	/**
	 * Il titolo della pagina; se vuoto CarouselThumb mostra l'etichetta dell'edizione e il numero
	 * di pagina.
	 */
	@Override
	public String getLabelFavouritesToDisplay(String dateLabel) {
		return title;
	}
}
