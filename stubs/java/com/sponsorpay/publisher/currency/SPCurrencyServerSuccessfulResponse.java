/* Stand-in of the SponsorPay (Fyber) SDK's currency delta: the coins earned and their currency. */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccessfulResponse {
	private final double deltaOfCoins;
	private final String currencyId;
	private final String currencyName;

	public SPCurrencyServerSuccessfulResponse(double deltaOfCoins, String currencyId, String currencyName) {
		this.deltaOfCoins = deltaOfCoins;
		this.currencyId = currencyId;
		this.currencyName = currencyName;
	}

	public double getDeltaOfCoins() { return deltaOfCoins; }
	public String getCurrencyId() { return currencyId; }
	public String getCurrencyName() { return currencyName; }
}
