/*
 * Parses a product listing's JSON once into fields, keeping the raw text for toString. Missing
 * keys read as "" or 0.
 */
package com.drasano.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	long mPriceAmountMicros;
	String mCurrencyCode;
	String mTitle;
	String mDescription;
	String mJson;

	/**
	 * Only malformed JSON throws. The formatted price string is stored separately from the numeric
	 * amount and is never derived from it.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		// The amount is read as a long in millionths, so 1990000 gives a getPriceAmount of 1.99,
		// and an absent key gives 0.
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	/** The price as a number, from the service's millionths of the currency unit. */
	public double getPriceAmount() { return mPriceAmountMicros / 1000000.0; }
	public String getCurrencyCode() { return mCurrencyCode; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString() { return "SkuDetails:" + mJson; }
}
