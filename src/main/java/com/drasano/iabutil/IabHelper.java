/*
 * Calls must come in order: construct, startSetup and wait for its listener, then query, purchase
 * or consume, and finally dispose to unbind. mService is set on connection and cleared on
 * disconnect or dispose, and no call checks it for null. A call made without a connection
 * therefore fails inside a catch and reports IABHELPER_REMOTE_EXCEPTION. The purchase flow spans
 * two calls: launchPurchaseFlow stores the request code and listener, and the activity's result
 * must be passed to handleActivityResult, which takes them back. Service codes pass through as
 * result codes; the helper's own codes are negative.
 */
package com.drasano.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks version 3 of Google Play's in-app billing service: binds it, checks that in-app
 * billing is supported, lists products and owned purchases, starts the purchase flow and reads
 * its result, and consumes purchases. Every purchase is checked with Security against the
 * public key given. Queries and consumes run on a background thread; their listeners are called
 * on the main thread.
 */
public class IabHelper {
	/**
	 * Codes the service returns; 2 has no constant here, so getResponseDesc shows it as
	 * "2:Unknown".
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Negative, so the helper's own failures never collide with the service's codes inside an
	 * IabResult.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String VENDING_PACKAGE = "com.android.vending";

	/**
	 * Sent with every service call; isBillingSupported checks it during setup.
	 */
	static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so results from the background query and consume threads reach
	 * their listeners on the main thread.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Together with mPurchaseListener, marks the one purchase flow in progress; a second launch
	 * overwrites both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context keeps the binding independent of any activity's lifetime.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Returns null only for a null binder, which the check below reports as billing
				// unavailable.
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					try {
						// Runs on the main thread, where connection callbacks arrive, and blocks
						// it for one binder round trip. A non-OK code is passed through as the
						// result code.
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
					} catch (Exception e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				logDebug("Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Calls fail with the remote-exception code until the service reconnects; a
				// reconnect runs onServiceConnected again, which calls the setup listener a second
				// time.
				mService = null;
			}
		};
		// setPackage makes the intent explicit, which Android 5 and later require for binding a
		// service.
		Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		boolean bound = false;
		try {
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			logDebug("Binding refused: " + e);
		}
		// When bindService returns false no callback follows, so the listener is called here,
		// synchronously within startSetup.
		if (!bound) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Unbinds only a connection that setup actually bound; clearing mServiceConn
			// afterwards makes a second dispose do nothing.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData goes to the service as the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored before the intent starts, so handleActivityResult can recognise the
				// result that comes back.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			// Catches a RemoteException, a null mService, a missing buy intent and a failure to
			// start the intent sender alike.
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase flow: " + e);
		}
		logDebug("Purchase of " + sku + ": " + result);
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Reads the purchase flow's result, when it is the request started by launchPurchaseFlow.
	 *
	 * @return True if the result was the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving after the listener was taken or cleared
		// by dispose, return false so the caller can handle them.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result is not delivered twice and the
		// listener may start a new flow.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			// Without data, a cancelled activity counts as the user cancelling; any other result
			// code counts as a bad response.
			result = new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// Only RESULT_OK together with service code 0 yields a purchase. RESULT_OK with code
			// 7, for example, reports code 7, and RESULT_CANCELED reports IABHELPER_USER_CANCELLED
			// whatever the service code.
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || signature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				} else {
					try {
						purchase = new Purchase(purchaseData, signature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (Exception e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(response, "Problem purchashing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// The shorter overloads query details too by default and add no extra skus.
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Purchases are read first, because the details query asks about what they put
					// in the inventory.
					int response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
					// An error from queryPurchases skips the details query and becomes the result,
					// and inv may hold pages read before it.
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				final IabResult done = result;
				// The listener gets the inventory even on failure, possibly empty or partial.
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(done, inv);
					}
				});
			}
		}, "iab-query").start();
	}

	/** Adds the owned purchases whose signature passes; the others are left out. */
	int queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		do {
			// A null token asks for the first page. Each page's token asks for the next, until a
			// page gives none or an empty one.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int i = 0; purchases != null && i < purchases.size(); i++) {
				// signatures is indexed in step with purchases; each purchase is added only if its
				// own signature verifies.
				if (Security.verifyPurchase(mSignatureBase64, purchases.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
				} else {
					logDebug("Purchase signature verification FAILED: " + purchases.get(i));
				}
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
		// Starts from the keys already in the inventory's purchase map and adds each entry of
		// moreSkus not yet present: keys [a] with moreSkus [a, b] give [a, b].
		ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		if (skus.isEmpty()) {
			// With nothing to ask about, the service is not called and the query counts as
			// successful.
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		for (int i = 0; list != null && i < list.size(); i++) {
			inv.addSkuDetails(new SkuDetails(list.get(i)));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	IabResult consume(Purchase purchase) {
		// Without a token there is nothing to consume, so the service is never called.
		if (purchase == null || purchase.getToken() == null || purchase.getToken().length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + (purchase == null ? null : purchase.getSku()));
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// consumePurchase blocks on the service, so it runs on a worker thread.
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "iab-consume").start();
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Consumed one at a time; results keep the order of purchases, and one failure
				// does not stop the rest.
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}, "iab-consume").start();
	}

	/** The response code of a bundle, which the service gives as an int or a long; OK when absent. */
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		// A null bundle or a missing key counts as OK; a Long 6 gives 6, and a value that is not a
		// Number throws ClassCastException.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	public static String getResponseDesc(int code) {
		switch (code) {
			case BILLING_RESPONSE_RESULT_OK: return "0:OK";
			case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
			case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
			// Any other code, including the helper's negative ones, falls through here: -1003
			// gives "-1003:Unknown".
			default: return code + ":Unknown";
		}
	}

	void logDebug(String msg) {
		// Off unless enableDebugLogging(true) was called; messages go to the tag mDebugTag.
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}
