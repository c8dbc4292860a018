/* Stand-in of the SponsorPay (Fyber) SDK's video-offer request listener, as the app implements it. */
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
	void onSPBrandEngageError(String message);
	void onSPBrandEngageOffersAvailable(Intent intent);
	void onSPBrandEngageOffersNotAvailable();
}
