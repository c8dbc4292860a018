/* Stand-in of the SponsorPay (Fyber) SDK's currency error. */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {
	private final String errorMessage;

	public SPCurrencyServerErrorResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() { return errorMessage; }
}
