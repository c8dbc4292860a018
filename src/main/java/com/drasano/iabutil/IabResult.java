/*
 * Wraps a billing response code together with a readable message so callers can test the outcome
 * by category. The constructor always builds the message from IabHelper's description of the code,
 * and each predicate compares the stored code against IabHelper's constants.
 */
package com.drasano.iabutil;

/**
 * The outcome of a billing operation: the billing service's response code, or one of
 * IabHelper's own (negative), and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message gets only the code's description. Otherwise the description is
		// appended, so a message "x" becomes "x (response: " + description + ")".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public String getMessage() { return mMessage; }
	public boolean isAlreadyOwned() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED; }
	/**
	 * Cancellation counts two codes: the service's own cancel code and IabHelper's separate one.
	 */
	public boolean isCancelled() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || mResponse == IabHelper.IABHELPER_USER_CANCELLED; }
	public boolean isUnavailable() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE; }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}
