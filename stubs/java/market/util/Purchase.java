/*
 * Stand-in for outside code: the Google Play in-app billing helper (market.util), not rebuilt.
 * A purchase of a product (sku) with its order id and developer payload; the original JSON (the
 * receipt sent to the backend) is made from them.
 */
package market.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final String developerPayload;
	private final String originalJson;

	/** orderId is null for a purchase that was not paid. */
	public Purchase(String sku, String orderId, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
		// Play's Purchase parses a given receipt; this one builds it, without purchaseState.
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
			json.put("productId", sku);
			json.put("developerPayload", developerPayload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.originalJson = json.toString();
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
