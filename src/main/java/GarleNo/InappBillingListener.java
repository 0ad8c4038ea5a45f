/*
 * Handles Google Play in-app billing callbacks for a finished purchase, an inventory query and a
 * consumption. A successful purchase is reported to the server by sendOrderToVNP. So is an owned
 * purchase whose order id is still stored in the "PENDING_PURCHASE" preferences. sendOrderToVNP
 * fills the "urlGooglePlayCompleted" template and schedules another attempt after a configured
 * delay whenever the request fails. The server's JSON reply goes to parsePaymentCompletedResponse.
 * It clears the pending entry, consumes the purchase when its payload marks it consumable, tracks
 * analytics and shows the server's message. All three billing callbacks return at once when the
 * helper given to the constructor is null.
 */
package GarleNo;

import Configs.DeviceInfo;

import GUI.VNPWebView;

import VNPObjects.Edizione;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import market.util.IabHelper;
import market.util.IabResult;
import market.util.Inventory;
import market.util.Purchase;

import mio.prova.corcomo2.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InappBillingListener implements
		IabHelper.OnIabPurchaseFinishedListener, 
		IabHelper.OnConsumeFinishedListener,
		IabHelper.QueryInventoryFinishedListener{
	
	private static String TAG = "InappBillingListener";
	/**
	 * Helper that consumption is started on, both from the inventory callback and after the server
	 * confirms an order.
	 */
	private IabHelper mHelper = null;

	public InappBillingListener(IabHelper mHelper) {
		this.mHelper = mHelper;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
		if (mHelper == null)
			return;
		
		if (result.isFailure()) {
			String edizioneName = null;
			String periodicoName = null;
			String productId = null;
			try {
				// Any JSON error here leaves the names null, so tracking falls to the shop action.
				// A null productId is concatenated as the text "null", giving for example "null-"
				// followed by the canceled suffix.
				JSONObject bouser = new JSONObject(purchase.getDeveloperPayload());								
				try {
					edizioneName = bouser.getString("edition");
					periodicoName = bouser.getString("heading");
					productId = bouser.getString("purchaseProductID");								
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}						
			if (edizioneName != null && periodicoName != null) {
				AnalyticsTracker.getInstance().setCurrentEdition(Edizione.getEdition(edizioneName, periodicoName));
				AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_HOME, productId + "-" + AnalyticsTracker.CHECKOUT_CANCELED);
			}
			else
				AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_SHOP, productId + "-" + AnalyticsTracker.CHECKOUT_CANCELED);
			// Only the response code 7 branch shows a dialog, with the owned-product text from
			// settings or its English default. Every other failure just returns after tracking.
			if (result.getResponse() == 7) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UniversalGetter.getContext());		
				builder.setMessage(VNPDatabaseCenter.getInstance().getSetting("strGoogleInappBillingOwnedProduct", "You have already purchase this item.").toString());
				String btText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
				final AlertDialog alert = builder.create();
				alert.setButton(AlertDialog.BUTTON_POSITIVE, btText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert.dismiss();	
						
					}							
				});
				alert.show();
			}	
			return;
		}

		// Stays true when the payload is null, empty, not JSON or has no boolean "isConsumable",
		// so purchases default to being consumed after confirmation.
		boolean isConsumable = true;
		if (purchase.getDeveloperPayload() != null && purchase.getDeveloperPayload().length() > 0) {
			Log.d(TAG, "Purchase Developer Payload: " + purchase.getDeveloperPayload());
			try {
				JSONObject payload = new JSONObject(purchase.getDeveloperPayload());
				isConsumable = payload.getBoolean("isConsumable");
			} catch (JSONException e2) {
			}						
		}
		Log.d(TAG, "Purchase successful.");
		sendOrderToVNP(purchase, isConsumable);		
		
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		Log.d(TAG, "Query inventory finished.");

		// Have we been disposed of in the meantime? If so, quit.
		if (mHelper == null) return;
		
		// Is it a failure?
		if (result.isFailure()) {
			Log.d(TAG, "Failed to query inventory: " + result);
			return;
		}
		else {		
			Log.d(TAG, "Query inventory was successful.");
			List<Purchase> purchases = inv.getAllPurchases();
			if (purchases != null && purchases.size()>0) {
    			for(int i=0; i<purchases.size(); i++) {
    				Log.d(TAG, "Purchase Developer Payload: " + purchases.get(i).getDeveloperPayload());
    				if (purchases.get(i).getDeveloperPayload() != null && purchases.get(i).getDeveloperPayload().length()>0) {
    					boolean isConsumable = true;
    					try {
    						JSONObject payload = new JSONObject(purchases.get(i).getDeveloperPayload());
    						isConsumable = payload.getBoolean("isConsumable");
    					} catch (JSONException e2) {
    					}
    					
    					// A non-empty value under the order id means the server has not yet
    					// confirmed this order. The entry is written by the failure listener in
    					// sendOrderToVNP and removed in parsePaymentCompletedResponse.
    					SharedPreferences settings = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);
		    			String pendingPurchase = settings.getString(purchases.get(i).getOrderId(), "");
		    			if (pendingPurchase.length()>0) {
		    				sendOrderToVNP(purchases.get(i), isConsumable);
		    			}
		    			else {
		    				if (isConsumable) {
		    					Log.d(TAG, "Launch consume async for product " + purchases.get(i).getSku());
		    					// Consumes the inventory's purchase looked up by SKU.
		    					// onConsumeFinished is called back on this same listener.
		    					mHelper.consumeAsync(inv.getPurchase(purchases.get(i).getSku()), this);		    				
		    				}
		    			}
    				}
    			}
			}

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}	
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		// if we were disposed of in the meantime, quit.
		if (mHelper == null) return;

		if (result.isSuccess()) {
			Log.d(TAG, "Consumption successful. Provisioning.");		
		}
		else {
			Log.d(TAG, "Error while consuming: " + result);
		}
		Log.d(TAG, "End consumption flow.");		
	}
	
	
	/**
	 * Shows an empty progress dialog and fills the URL placeholders $udid, $userId, $payload and
	 * $receipt with URL-encoded values. It then requests JSON without saving or caching. For
	 * example, a device id "a b" is inserted as "a+b", because URLEncoder turns spaces into plus
	 * signs.
	 */
	private void sendOrderToVNP(final Purchase purchase, final boolean isConsumable) {
		final ProgressDialog progressDialog = ProgressDialog.show(UniversalGetter.getActivity(), "", "");
		String url=(String) VNPDatabaseCenter.getInstance().getSetting("urlGooglePlayCompleted");
		// UTF-8 is a charset every Java runtime must support, so this catch only logs.
		try {
			url = url.replace("$udid", URLEncoder.encode(DeviceInfo.getDeviceID(), "UTF-8"));
			url = url.replace("$userId", URLEncoder.encode(User.getInstance().getEncryptedUserID(), "UTF-8"));
			url = url.replace("$payload", URLEncoder.encode(purchase.getDeveloperPayload(), "UTF-8"));
			url = url.replace("$receipt", URLEncoder.encode(purchase.getOriginalJson(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}				
		ContentRequest paymentCompletedRequest = new ContentRequest();
		paymentCompletedRequest.url = url;
		paymentCompletedRequest.mime = MIME.JSON;
		paymentCompletedRequest.save = ContentRequest.FileSystemStates.DONT_SAVE;
		paymentCompletedRequest.cache = ContentRequest.CacheStates.NOCACHE;
		
		// On failure, dismisses the progress dialog and shows a toast. It then stores the order id
		// under "PENDING_PURCHASE" so the inventory callback can resend it, and schedules another
		// call to this method. Each failure schedules one more attempt.
		paymentCompletedRequest.downloadFailedListener = new ContentRequestFailedListener() {					
			@Override
			public void onContentRequestFailed(ContentRequest arg0, ContentRequestFailedListener.FailType arg1) {
				UniversalGetter.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(UniversalGetter.getContext(), VNPDatabaseCenter.getInstance().getSetting("strMessageFailedActivation").toString() , Toast.LENGTH_LONG).show();

						SharedPreferences settings = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);								
						SharedPreferences.Editor editor = settings.edit();											
						editor.putString(purchase.getOrderId(), purchase.toString());
						editor.commit();	

						// Created inside runOnUiThread, so the handler uses the main looper and
						// the retry runs on the UI thread.
						Handler handler = new Handler();

						// The delay comes from "paymentCompletedRetrySeconds", parsed as a float
						// and truncated to whole seconds before multiplying. For example, "2.5"
						// gives 2 * 1000 = 2000 ms.
						handler.postDelayed(new Runnable() { 
							public void run() {						
								sendOrderToVNP(purchase, isConsumable);

							} 
						}, (int)(Float.parseFloat(VNPDatabaseCenter.getInstance().getSetting("paymentCompletedRetrySeconds").toString()))*1000);
					}
				});

			}
		};
		paymentCompletedRequest.downloadCallback = new ContentRequestJSONCallback() {			
			@Override
			public void onDownloadFinished(ContentRequestJSONCallback.JSONWrapper wrapper, ContentRequest rq) {
				// Routes the wrapped reply to the array or object overload according to its
				// runtime type.
				if(wrapper.getWrappedObject() instanceof JSONArray)
				{
					onDownloadFinished(wrapper.getArray(), rq);
				}
				else
				{
					onDownloadFinished(wrapper.getObject(), rq);
				}
			}
			
			@Override
			public void onDownloadFinished(final JSONObject parsedObject,
					ContentRequest requestMade) {
				UniversalGetter.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						parsePaymentCompletedResponse(parsedObject, isConsumable, purchase);

					}
				});
			}

			@Override
			public void onDownloadFinished(final JSONArray parsedObject, ContentRequest requestMade) {
				UniversalGetter.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							progressDialog.dismiss();
							JSONArray jsarr = parsedObject;
							// Only the first element of an array reply is used. An empty array
							// throws here and is only logged, so the pending entry and the
							// purchase stay as they were.
							parsePaymentCompletedResponse(jsarr.getJSONObject(0), isConsumable, purchase);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});				
			}

			@Override
			public void onDownloadFinishedButFailedParsing(String original, ContentRequest requestMade) {
				UniversalGetter.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});

			}
		};	
		ContentCenter.getInstance().newRequest(paymentCompletedRequest);
	}
	
	/**
	 * Removes the pending entry before reading the reply. It starts consumption for consumables
	 * whatever the status is, then tracks and shows the result. A reply without "status" throws
	 * after the entry is removed and before consumption, and the catch at the end only logs it.
	 */
	public void parsePaymentCompletedResponse(final JSONObject result, final boolean isConsumable, final Purchase purchase) {
		try {
			Log.d("parsePaymentCompletedResponse", result.toString());
			SharedPreferences settings = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);								
			SharedPreferences.Editor editor = settings.edit();											
			editor.remove(purchase.getOrderId());
			editor.commit();		
			String status = result.getString("status");
			if (isConsumable) {
				// consumo
				Log.d(TAG, "Launch consume async");
				mHelper.consumeAsync(purchase, InappBillingListener.this);
				
			}

			// Only the exact string "OK" counts as success. Any other status takes the
			// message-only branch.
			if (status.equals("OK")) {
				String edizioneName = null;
				String periodicoName = null;
				String productId = null;
				try {
					JSONObject bouser = new JSONObject(purchase.getDeveloperPayload());								
					try {
						edizioneName = bouser.getString("edition");
						periodicoName = bouser.getString("heading");
						productId = bouser.getString("purchaseProductID");								
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e2) {
					e2.printStackTrace();
				}						
				if (edizioneName != null && periodicoName != null) {
					AnalyticsTracker.getInstance().setCurrentEdition(Edizione.getEdition(edizioneName, periodicoName));
					AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_HOME, productId + "-" + AnalyticsTracker.CHECKOUT_COMPLETED);
				}
				else
					AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_SHOP, productId + "-" + AnalyticsTracker.CHECKOUT_COMPLETED);
				// messaggio da mandare quando la transazione è andata a buon fine
				AlertDialog.Builder builder = new AlertDialog.Builder(UniversalGetter.getContext());		
				// A missing "message" throws here, after the analytics action has been tracked, so
				// no dialog appears.
				builder.setMessage(result.getString("message"));
				String btText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
				final AlertDialog alert = builder.create();
				alert.setButton(AlertDialog.BUTTON_POSITIVE, btText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert.dismiss();
						
						// getString throws when "link" is absent. The catch then only logs, and
						// pressing the button just closes the dialog.
						try {
							if (result.getString("link") != null)
								VNPWebView.processCallbackUrl(result.getString("link"), null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}							
				});
				alert.show();
			}
			else {
				// messaggio da mandare se la transazione non è andata a buon fine
				String textMessage = result.getString("message");
				// For a non-OK status the dialog appears only when "message" is present and
				// non-empty. A missing key throws and is caught below.
				if (textMessage != null && textMessage.length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(UniversalGetter.getContext());		
					builder.setMessage(result.getString("message"));
					String btText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
					final AlertDialog alert = builder.create();
					alert.setButton(AlertDialog.BUTTON_POSITIVE, btText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();	
						}							
					});
					alert.show();
				}
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	}
	
	
}
