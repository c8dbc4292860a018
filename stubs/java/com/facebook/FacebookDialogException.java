/* Stand-in of the Facebook SDK 3.x web dialog error: the WebView error code and the failing URL. */
package com.facebook;

public class FacebookDialogException extends FacebookException {
	private final int errorCode;
	private final String failingUrl;

	public FacebookDialogException(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	public int getErrorCode() { return errorCode; }
	public String getFailingUrl() { return failingUrl; }
}
