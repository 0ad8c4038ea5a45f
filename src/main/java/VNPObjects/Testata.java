package VNPObjects;

/**
 * Una testata della configurazione (edizione nel config XML): directory, etichetta e acquisto
 * dalla home.
 */
public class Testata {

	private final String directory;
	private final String label;
	private final boolean homePurchase;

	/**
	 * The directory identifies the heading; lookups by getWrappedTestata use only this field.
	 */
	public Testata(String directory, String label, boolean homePurchase) {
		this.directory = directory;
		this.label = label;
		this.homePurchase = homePurchase;
	}

	/**
	 * Testata con la sola directory, da usare come chiave di ricerca.
	 */
	public static Testata getWrappedTestata(String dir) {
		// The label is empty and homePurchase is false. Fetch the stored heading by this directory
		// to get the real values.
		return new Testata(dir, "", false);
	}

	public String getDirectory() {
		return directory;
	}

	public String getLabel() {
		return label;
	}

	public boolean isHomePurchaseEnabled() {
		return homePurchase;
	}
}
