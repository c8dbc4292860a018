/* Stand-in of the Facebook SDK 3.x Graph request error. */
package com.facebook;

public class FacebookRequestError {
	public enum Category { AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, PERMISSION, SERVER, THROTTLING, OTHER, BAD_REQUEST, CLIENT }

	private final int errorCode;
	private final int subErrorCode;
	private final Category category;
	private final String errorMessage;

	/**
	 * The category is taken as given here, where the Facebook SDK works it out from the error
	 * codes.
	 */
	public FacebookRequestError(int errorCode, int subErrorCode, Category category, String errorMessage) {
		this.errorCode = errorCode;
		this.subErrorCode = subErrorCode;
		this.category = category;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() { return errorCode; }
	public int getSubErrorCode() { return subErrorCode; }
	public Category getCategory() { return category; }
	public String getErrorMessage() { return errorMessage; }
}
