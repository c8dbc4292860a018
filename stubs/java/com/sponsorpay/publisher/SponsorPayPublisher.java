/*
 * Plain stand-in of the SponsorPay (Fyber) publisher: a request for a video offer is answered as
 * by a network with no offer to show.
 */
package com.sponsorpay.publisher;

import android.app.Activity;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

public class SponsorPayPublisher {
	public static void getIntentForMBEActivity(Activity activity, SPBrandEngageRequestListener listener, SPCurrencyServerListener currencyListener) {
		// Calls the listener at once, before returning, and never uses currencyListener; the SDK
		// instead asks its server for an offer and answers later.
		listener.onSPBrandEngageOffersNotAvailable();
	}
}
