/*
 * Lets native game code set up in-app billing, list products, buy, consume and verify receipts,
 * delivering every result as a JSON string to the native callback under the caller's integer
 * index. onCreate must run first: it starts asynchronous setup, and until that succeeds every
 * entry point answers with a Forbidden status. Billing calls run on the UI thread, while
 * nativeCallback hands each result to the GL thread. ListProducts caches owned purchases, which
 * Buy then consumes directly instead of starting a new purchase flow.
 */
package com.drasano;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import com.drasano.iabutil.Base64;
import com.drasano.iabutil.IabHelper;
import com.drasano.iabutil.IabResult;
import com.drasano.iabutil.Inventory;
import com.drasano.iabutil.Purchase;
import com.drasano.iabutil.Security;
import com.drasano.iabutil.SkuDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP 
{
	protected static IAP _inst = null;
	public static final String TAG = "IAP";
	public static final String STATUS_DONE = "Done";
	public static final String STATUS_LOADING = "Loading";
	public static final String STATUS_FAILED = "Failed";
	public static final String STATUS_CANCELLED = "Cancelled";
	public static final String STATUS_NOT_FOUND = "NotFound";
	public static final String STATUS_FORBIDDEN = "Forbidden";
	
	/**
	 * Set only when setup completes, and checked by every public entry point.
	 */
	static boolean _enabled = false;
	static IabHelper _helper;
	
	static String _publicKey = null;
	/**
	 * Owned purchases found by the last product listing, keyed by product id. Buy consumes from
	 * here rather than buying again.
	 */
	static HashMap<String, Purchase> _lastLoadedPurchases = new HashMap<String, Purchase>();
	/**
	 * Ids and callback index of the listing in progress, read back by onloadListProducts. A new
	 * ListProducts call replaces those of any listing not yet finished.
	 */
	static String[] _listProdIds = null;
	static int _listCBIndex = 0;
	
	static ArrayList<Integer> _callbackIndex; 
	
	static public IAP instance() {
		if( _inst == null ) {
			_inst = new IAP();
		}
		return _inst;
	}
	
	static Cocos2dxActivity getActivity() {
		return (Cocos2dxActivity)Cocos2dxActivity.getContext();
	}
	
	/**
	 * Setup completes asynchronously and the native onSetupFinished hook receives the outcome. On
	 * failure _enabled stays false.
	 */
	public void onCreate(final String publicKey) 
	{
		_publicKey = publicKey;
		_helper = new IabHelper(getActivity(), publicKey);
		_helper.enableDebugLogging(true);
		_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				_enabled = result.isSuccess();
				if( !_enabled ) {
					log("_helper.startSetup", "failed. " + result);
				}
				onSetupFinished(_enabled);
			}
		});
	}
	
	/**
	 * Must be forwarded so the helper can finish a purchase flow it launched, and requires
	 * onCreate to have run.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		_helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * dispose is called only after successful setup, but the helper reference is dropped either
	 * way.
	 */
	public void onDestroy() 
	{
		if( _helper != null && _enabled ) {
			_helper.dispose();
		}
		_helper = null;
	}
	
	static public boolean IsEnabled() {
		return _enabled;
	}
	
	/**
	 * Takes newline-separated product ids and keeps those the inventory reports as owned. It
	 * consumes them in one batch and reports one JSON object per consumed purchase, as an array.
	 * Ids with no purchase are skipped.
	 */
	static public void ConsumePurchasedProducts(final String prodIds, final int func) 
	{
		if( !_enabled ) {
			nativeCallback("{'status':'Forbidden'}", func);
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							List<Purchase> consumableProducts = new ArrayList<Purchase>();
							String[] pids = prodIds.split("\n");
							for( String pid : pids ) {
								Purchase pur = inv.getPurchase(pid);
								if( pur != null )
									consumableProducts.add(pur);
							}
							_helper.consumeAsync(consumableProducts, new IabHelper.OnConsumeMultiFinishedListener() {
								@Override
								public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
									CallbackForBuyMulti(results, purchases, func);
								}
							});
						}
					});
				}
			});
		}
	}
	
	/**
	 * The inventory query also fetches product details, so onloadListProducts can report title,
	 * price and currency for each id.
	 */
	static public void ListProducts(String prodIds, int func)
	{
		if( !_enabled ) {
			nativeCallback("{'status':'Forbidden'}", func);
		} else {
			final String[] pids = prodIds.split("\n");
			if( pids == null || pids.length == 0 ) {
				nativeCallback(String.format("{'error':'No product id to load.'}"), func);
			} else {
				_listProdIds = pids;
				_listCBIndex = func;
				_lastLoadedPurchases.clear();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_helper.queryInventoryAsync(true, Arrays.asList(_listProdIds), new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								onloadListProducts(result, inv);
							}
						});
					}
				});
			}
		}
	}
	
	public static native void callback(String data, int func);
	
	/**
	 * On success this builds an object with list, invalidIds and status Done; otherwise it holds
	 * the result message as error with status Failed. Ids without product details go into
	 * invalidIds separated by spaces, so missing ids a and b give 'a b '. A product counts as
	 * purchased only when its purchase state is 0, and such purchases are cached for Buy.
	 */
	static public void onloadListProducts(final IabResult result, final Inventory inv)
	{
		JSONObject doc = new JSONObject();
		try {
			String status = STATUS_FAILED;
			if( result.isSuccess() ) {
				StringBuffer invalidIds = new StringBuffer();
				JSONArray list = new JSONArray();
				for( String pid : _listProdIds ) {
					SkuDetails sku = inv.getSkuDetails(pid);
					if( sku == null ) {
						invalidIds.append(pid).append(" ");
					} else {
						JSONObject prod = new JSONObject();
						prod.put("id", sku.getSku());
						prod.put("title", sku.getTitle());
						prod.put("price", sku.getPrice());
						prod.put("desc", sku.getDescription());
						prod.put("currency", sku.getCurrencyCode());
						prod.put("priceAmount", sku.getPriceAmount());
						
						Purchase pur = inv.getPurchase(pid);
						boolean purchased = false;
						if( pur != null ) {
							purchased = pur.getPurchaseState() == 0;
						}
						prod.put("purchased", purchased ? "1" : "0");
						if( purchased ) {
							_lastLoadedPurchases.put(pid, pur);
						}
						list.put(prod);
					}
				}
				status = IAP.STATUS_DONE;
				doc.put("list", list);
				doc.put("invalidIds", invalidIds.toString());
			} else {
				doc.put("error", result.getMessage());
			}
			doc.put("status", status);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		String jstr = doc.toString();
		log("onloadListProducts",jstr);
		nativeCallback(jstr, _listCBIndex);
	}
	
	
	/**
	 * The payload is the Base64 of the id's bytes in the default charset, so the same id always
	 * gives the same payload.
	 */
	static public String PayloadWithProductId(String prodId) {
		String encId = Base64.encode(prodId.getBytes());
		return encId;
	}
	
	static public void Buy(final String prodId, final int func) 
	{
		if( !IsEnabled() ) {
			nativeCallback("{'status':'Forbidden'}", func);
			return;
		}
		
		// Reports Loading at once, before anything is bought. The final status arrives through a
		// later callback with the same index.
		CallbackForBuy(null, null, IAP.STATUS_LOADING, func);
		
		Purchase pur = _lastLoadedPurchases.get(prodId);
		if( pur != null ) {
			final Purchase pur1 = pur;
			getActivity().runOnUiThread(new Runnable() { public void run() {
				Consume(pur1, func);
			}});
		} else {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Sets Security.debug only for ids starting with the test prefix.
					Security.debug = prodId.startsWith("android.test");
					
					final String payload = PayloadWithProductId(prodId);
					_helper.launchPurchaseFlow(getActivity(), prodId, func,
												new IabHelper.OnIabPurchaseFinishedListener() {
								
													@Override
													public void onIabPurchaseFinished(IabResult result, Purchase info) {				
														if( result.isSuccess() ) {
															// On success the purchase is consumed straight away.
															// A payload mismatch is only logged and sends no
															// further callback.
															if(payload.equals(PayloadWithProductId(prodId)) ) {
																Consume(info, func);
															} else {
																log("buy", "payload don't equals!");
															}
														} else {
															// An item that is already owned is looked up in a
															// fresh inventory and consumed instead of being
															// bought again.
															if( result.isAlreadyOwned() ) 
															{
																Consume(prodId, func);
															}
															else
															{
																// Cancelled maps to Cancelled, unavailable to
																// NotFound, and anything else to Failed.
																String status = STATUS_FAILED;
																if( result.isCancelled() ) {
																	status = STATUS_CANCELLED;
																} else if( result.isUnavailable() ) {
																	status = STATUS_NOT_FOUND;
																}
																CallbackForBuy(result, info, status, func);
															}
														}
													}
												},
												payload);
				}});
		}
	}
		
	/**
	 * Queries the inventory without product details, then passes the purchase for prodId to the
	 * Purchase overload.
	 */
	static public void Consume(final String prodId, final int func) 
	{
		_helper.queryInventoryAsync(false,
									new IabHelper.QueryInventoryFinishedListener() 
									{
										@Override
										public void onQueryInventoryFinished(IabResult result, Inventory inv) 
										{
											Consume(inv.getPurchase(prodId), func);
										}
									});
	}
	
	/**
	 * The callback reports Done with receipt data when consumption succeeds, and Failed otherwise.
	 */
	static public void Consume(final Purchase info, final int func) {
		_helper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
										@Override
										public void onConsumeFinished(Purchase info, IabResult result) {
											CallbackForBuy(result, info, result.isSuccess() ? STATUS_DONE : STATUS_FAILED, func);
										}
									});
	}
	
	/**
	 * A null status is derived from the result: success gives Loading and failure gives Failed.
	 * Done adds the order id, public key, signature and original purchase JSON. Failed adds the
	 * result message as reason.
	 */
	static JSONObject BuyResultWithPurchase(IabResult res, Purchase info, String status) {
		
		if( status == null ) {
			status = res.isSuccess() ? STATUS_LOADING : STATUS_FAILED;
		}
		
		JSONObject doc = new JSONObject();
		try {
			if( info != null ) {
				doc.put("prodId", info.getSku());
			}
			if( status.equals(STATUS_DONE) ) {
				doc.put("tranId", info.getOrderId());
				doc.put("public_key", _publicKey);
				doc.put("signature", info.getSignature());
				doc.put("receipt", info.getOriginalJson());
			} else if( status.equals(STATUS_FAILED) ) {
				doc.put("reason", res.getMessage());
			}
			doc.put("status", status);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return doc;
	}
	
	static public void CallbackForBuy(IabResult res, Purchase info, String status, int func) {
		
		JSONObject doc =BuyResultWithPurchase(res, info, status);
		String json = doc.toString();
		nativeCallback(json, func);
	}
	
	/**
	 * Results and purchases are paired by index. Status is derived per entry, so a successful
	 * consume in a batch is reported as Loading rather than Done.
	 */
	static public void CallbackForBuyMulti(List<IabResult> results, List<Purchase> purchases, int func) {
		
		JSONArray jsList = new JSONArray();
		for(int i=0; i<results.size(); i++) {
			jsList.put(BuyResultWithPurchase(results.get(i), purchases.get(i), null));
		}
		String json = jsList.toString();
		nativeCallback(json, func);
	}
	
	/**
	 * Runs synchronously on the calling thread. It posts appid, receipt and signature as a form,
	 * reads the whole response body as JSON, moves the server's status into statusVerify and sets
	 * status to Done. Any exception, including a body that is not JSON, appends a network error
	 * object instead.
	 */
	static public void Verify(String appid, String receipt, String signature, int func) 
	{
		String hostname = "payment-verify.example";
		String url = "https://" + hostname + "/gp_verify.php";
		StringBuffer verify_output = new StringBuffer();
		
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		
		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
		urlParameters.add(new BasicNameValuePair("appid", appid));
		urlParameters.add(new BasicNameValuePair("receipt", receipt));
		urlParameters.add(new BasicNameValuePair("signature", signature));
		
		try
		{
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpHost target = new HttpHost(hostname, 443, "https");
			HttpResponse response = client.execute(target, post);
			BufferedReader rd = new BufferedReader (new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			while ((line = rd.readLine()) != null) {
				verify_output.append(line);
			}
			JSONObject js = new JSONObject(verify_output.toString());
			js.put("statusVerify", js.get("status"));
			js.put("status", STATUS_DONE);
			verify_output.replace(0, verify_output.length(), js.toString());
			log("Verify", "output: " + verify_output);
		} catch(Exception e) {
			e.printStackTrace();
			verify_output.append("{'status':0,'error':'Network error.'}");
		}
		nativeCallback(verify_output.toString(), func);
	}
	
	/**
	 * Native code is always invoked on the GL thread, so results produced on UI or billing threads
	 * never call it directly.
	 */
	static public void nativeCallback(final String data, final int func) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				callback(data, func);
			}
		};
		getActivity().runOnGLThread(r);
	}
	
	@SuppressLint("NewApi")
	static public void log(String funcName, String text) {
        StringBuffer s = new StringBuffer(funcName);
        if(!funcName.isEmpty())
                s.append("() ");
        s.append(text);
        Log.i(TAG, s.toString());
	}
	/**
	 * Called once setup finishes, with whether billing is usable.
	 */
	public native void onSetupFinished(boolean enabled);
	
}
