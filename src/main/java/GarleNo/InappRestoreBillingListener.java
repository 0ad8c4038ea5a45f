/*
 * Restores earlier purchases. After an inventory query it collects the original JSON of every
 * owned purchase that has a non-empty payload and no "PENDING_PURCHASE" entry. It posts them as
 * one array to the "urlGooglePlayRestoreProducts" endpoint on a background thread. The progress
 * dialog supplied by the caller is dismissed either when the server replies or at once when
 * nothing is left to restore. A dialog then shows the server's "message" or the configured
 * nothing-to-restore text.
 */
package GarleNo;

import Configs.DeviceInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import garriRel.Helper.UniversalGetter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import market.util.IabHelper;
import market.util.IabResult;
import market.util.Inventory;
import market.util.Purchase;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InappRestoreBillingListener implements
		IabHelper.QueryInventoryFinishedListener{
	private static String TAG = "InappRestoreBillingListener";
	private IabHelper mHelper = null;
	/**
	 * Dialog the caller showed before starting the query. Only sendRestoreToVNP dismisses it.
	 */
	private ProgressDialog restoreProgress;
	
	
	public InappRestoreBillingListener(IabHelper mHelper, ProgressDialog restoreProgress) {
		this.mHelper = mHelper;
		this.restoreProgress = restoreProgress;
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
			
			JSONArray purchasesToRestore = new JSONArray();
			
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
    					
    					SharedPreferences settings = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);
		    			String pendingPurchase = settings.getString(purchases.get(i).getOrderId(), "");
		    			// Purchases still pending are left out here. InappBillingListener resends
		    			// those through sendOrderToVNP instead.
		    			if (pendingPurchase.length()==0) {
		    				purchasesToRestore.put(purchases.get(i).getOriginalJson());
		    			}		    			
    				}
    			}
			}
			
			// Also called with an empty array, which selects the nothing-to-restore branch.
			sendRestoreToVNP(purchasesToRestore);

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}	
	}
	
	/**
	 * A non-empty array is posted off the UI thread. An empty one only dismisses the progress
	 * dialog and shows the configured message.
	 */
	private void sendRestoreToVNP(final JSONArray purchasesToRestore) {
		if(purchasesToRestore.length()>0)
		{
			// The blocking HTTP call runs on its own thread, and UI work is posted back through
			// runOnUiThread. Any exception in building, sending, reading or parsing reaches the
			// outer catch, which only logs it.
			new Thread(new Runnable(){				
				@Override
				public void run() {
					try{
						String url=(String) VNPDatabaseCenter.getInstance().getSetting("urlGooglePlayRestoreProducts");
						try {
							// Only $udid and $userId are substituted. The purchases travel in the
							// POST body instead of the URL.
							url = url.replace("$udid", URLEncoder.encode(DeviceInfo.getDeviceID(), "UTF-8"));
							url = url.replace("$userId", URLEncoder.encode(User.getInstance().getEncryptedUserID(), "UTF-8"));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						URI website=new URI(url);
						HttpPost httpost=new HttpPost(website);
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						// The whole array goes as a single form field, serialized to JSON text and
						// form-encoded as UTF-8.
						nvps.add(new BasicNameValuePair("purchasesToRestore", purchasesToRestore.toString()));
						httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

						org.apache.http.client.HttpClient c= new DefaultHttpClient();
						org.apache.http.HttpResponse r=c.execute(httpost);

						InputStream is = r.getEntity().getContent();

						byte[] buf = new byte[1024];
						int byteRead, byteWritten = 0;
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						// Copies the response body in chunks of up to 1024 bytes until read
						// returns -1.
						while ((byteRead = is.read(buf)) != -1) {
							outStream.write(buf, 0, byteRead);
							byteWritten += byteRead;
						}
						// new String(byte[]) decodes with the platform default charset, and the
						// body must parse as a JSON object.
						final String responseString = new String(outStream.toByteArray());									
						final JSONObject jsonResponse = new JSONObject(responseString);
						
						UniversalGetter.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								restoreProgress.dismiss();	
								try {
								AlertDialog.Builder builder = new AlertDialog.Builder(UniversalGetter.getContext());		
								builder.setMessage(jsonResponse.getString("message"));
								String btText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
								final AlertDialog alert = builder.create();
								alert.setButton(AlertDialog.BUTTON_POSITIVE, btText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {										
										alert.dismiss();
									}							
								});
								alert.show();
								}catch(Exception e){e.printStackTrace();}
							}
						});
						
					}
					catch(Exception e){ e.printStackTrace(); }
				}
			}).start();
		}
		else{
			// Only the dismissal is posted to the UI thread. The message dialog below is built and
			// shown on the thread that called this method.
			UniversalGetter.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					restoreProgress.dismiss();	
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(UniversalGetter.getContext());		
			builder.setMessage(VNPDatabaseCenter.getInstance().getSetting("strMessageNoProdottiAppleDaRipristinareOk").toString());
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
	
}
