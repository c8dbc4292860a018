/*
 * Plain stand-in of Google Play's in-app billing service (version 3), which is not rebuilt: the
 * device's side that IabHelper binds. It answers unpaid: it knows no product and owns no
 * purchase, and its purchase flow ends unpaid. Only a test's own call (addProduct, addPurchase)
 * gives it a product's details or a purchase.
 */
package stubs.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayBilling extends IInAppBillingService.Stub {
    static final int OK = 0, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ALREADY_OWNED = 7, NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();
    /** Owned purchases by product id: their JSON and signature. */
    private final Map<String, String[]> purchases = new LinkedHashMap<>();

    public PlayBilling(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String title, String price, long priceMicros, String currency) throws Exception {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", title).put("price", price).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency).toString());
    }

    public void addPurchase(String sku, String token, String signature) throws Exception {
        String json = new JSONObject().put("orderId", "order-" + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseState", 0).put("purchaseToken", token).toString();
        purchases.put(sku, new String[] {json, signature});
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported here; Google Play also answers OK for "subs" where
        // subscriptions are available.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) details.add(products.get(sku));
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (purchases.containsKey(sku)) return response(ALREADY_OWNED);
        if (!products.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        Bundle bundle = response(OK);
        Intent flow = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> owned : purchases.entrySet()) {
            skus.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : purchases.entrySet()) {
            if (owned.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                purchases.remove(owned.getKey());
                return OK;
            }
        }
        return NOT_OWNED;
    }
}
