package VNPObjects;

import GarleNo.VNPDatabaseCenter;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Database.DatabaseElement;
import garriRel.Helper.Develop;

import java.io.File;

import mio.prova.corcomo2.VNPApplication;

import org.json.JSONObject;

/**
 * Un'edizione (key = data yyMMdd) di una testata. Si salva con save(); i blocchi PDF scaricati
 * stanno nel database (VNPDatabaseCenter.PdfBlocks).
 */
public class Edizione extends DatabaseElement implements Thumbable {

	private final String key;
	private final Testata heading;
	private String label;
	private String description = "";
	private String thumbUrl;
	private String price = "";
	private boolean consultabile = false;
	private boolean homePurchase = false;
	private boolean owned = false;
	private int lastPage = 0;

	/**
	 * @param globals il JSON dell'edizione (key, testata, label, description, thumb, price,
	 *        consultabile, homePurchase, lastPage), o null
	 */
	public Edizione(String key, String label, JSONObject globals, Testata heading, String thumbUrl) {
		this.key = key;
		// Null becomes "" so that getLabelFavouritesToDisplay can call equals on the label without
		// a null check.
		this.label = label == null ? "" : label;
		this.heading = heading;
		// Null becomes "", like the label.
		this.thumbUrl = thumbUrl == null ? "" : thumbUrl;
		if (globals != null) updateFromJSON(globals);
	}

	/**
	 * Copia i campi presenti nel JSON dell'edizione; quelli assenti restano come sono.
	 */
	public void updateFromJSON(JSONObject o) {
		// Each opt call falls back to the current value, so a key missing from the JSON leaves its
		// field unchanged.
		label = o.optString("label", label);
		description = o.optString("description", description);
		thumbUrl = o.optString("thumb", thumbUrl);
		price = o.optString("price", price);
		consultabile = o.optBoolean("consultabile", consultabile);
		homePurchase = o.optBoolean("homePurchase", homePurchase);
		lastPage = o.optInt("lastPage", lastPage);
	}

	/**
	 * Scarica (sincrono) il JSON dell'edizione da urlInfoEdizione ($1 key, $2 directory della
	 * testata), ne copia i campi e salva.
	 */
	public void getAdditionalInformations() {
		// An empty urlInfoEdizione setting turns this lookup off.
		String url = VNPDatabaseCenter.getInstance().getSetting("urlInfoEdizione", "").toString();
		if (url.equals("")) return;
		// Example: with the template ".../$2/$1.json", key 240315 and directory "abc", the URL is
		// ".../abc/240315.json".
		ContentRequest request = new ContentRequest(url.replace("$1", key).replace("$2", heading.getDirectory()), MIME.JSON);
		// The result is read from newRequest's return value, so the request must be synchronous.
		request.syncRequest = true;
		Object result = ContentCenter.getInstance().newRequest(request);
		// On any other result, including a JSON array, the edition and the database stay unchanged
		// and the miss is only logged.
		if (result instanceof ContentRequestJSONCallback.JSONWrapper
				&& ((ContentRequestJSONCallback.JSONWrapper) result).getWrappedObject() instanceof JSONObject) {
			updateFromJSON(((ContentRequestJSONCallback.JSONWrapper) result).getObject());
			save();
		} else Develop.log(getClass(), "Info edizione non disponibili: " + key + " " + heading.getDirectory());
	}

	/**
	 * L'edizione salvata, altrimenti una nuova (con la testata salvata se c'e').
	 */
	public static Edizione getEdition(String editionKey, String headingDir) {
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		Testata wrapped = Testata.getWrappedTestata(headingDir);
		// This probe holds only the key and a directory-only heading, and serves as the lookup
		// key.
		Edizione edition = new Edizione(editionKey, "", null, wrapped, "");
		Edizione stored = db.getEdition(wrapped, edition);
		if (stored != null) return stored;
		Testata heading = db.getTestata(wrapped);
		// If no heading is stored, the result keeps the wrapped heading with an empty label.
		return heading == null ? edition : new Edizione(editionKey, "", null, heading, "");
	}

	/**
	 * Pagine per blocco PDF: setting pdfBlockSize (default 4), dimezzato sotto i 512 MB di memoria
	 * disponibile, almeno 1.
	 */
	public static int getBlockSizeByMemoryAndSettings() {
		// The setting is parsed through Float so that a stored "4.0" also works; any fraction is
		// dropped.
		int size = (int) Float.parseFloat(VNPDatabaseCenter.getInstance().getSetting("pdfBlockSize", 4).toString());
		// Example: a setting of 4 gives 2 below 512 MB. A setting of 1 gives 0, which the next
		// line raises to 1.
		if (VNPApplication.readMemoryRAMAvalaible() < 512) size /= 2;
		return Math.max(size, 1);
	}

	public int getPdfBlocksCount() {
		return VNPDatabaseCenter.getInstance().getPdfBlocksCount(this);
	}

	/**
	 * La dimensione salvata col primo blocco, altrimenti quella attuale.
	 */
	public int getDownloadedPdfBlockSize() {
		// Once the first block is stored, its size wins, so every block of an edition uses the
		// same page count even if memory changes between downloads.
		int size = VNPDatabaseCenter.getInstance().getPdfBlockSize(this);
		return size > 0 ? size : getBlockSizeByMemoryAndSettings();
	}

	public void addPdfBlockFile(File file, int blockIndex) {
		// Each new block is saved with the size already in use for this edition.
		VNPDatabaseCenter.getInstance().addPdfBlock(this, blockIndex, file.getAbsolutePath(), getDownloadedPdfBlockSize());
	}

	/**
	 * L'etichetta, altrimenti etichetta della testata e data.
	 */
	@Override
	public String getLabelFavouritesToDisplay(String dateLabel) {
		return label.equals("") ? heading.getLabel() + " " + dateLabel : label;
	}

	public String getKey() {
		return key;
	}

	public Testata getHeading() {
		return heading;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getProductPrice() {
		return price;
	}

	public boolean isConsultabile() {
		return consultabile;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public boolean isHomePurchaseEnabled() {
		return homePurchase;
	}

	public int getLastPage() {
		return lastPage;
	}
}
