/*
 * Stand-in for outside code: the Google Play in-app billing helper (market.util), not rebuilt.
 * The purchases owned when the inventory was queried, by sku.
 */
package market.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> owned) {
		purchases = new LinkedHashMap<String, Purchase>(owned);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}

	/** The owned purchase of that sku, or null. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
