/* Stand-in of the SponsorPay (Fyber) SDK's virtual-currency listener, as the app implements it. */
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {
	void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response);
	void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
