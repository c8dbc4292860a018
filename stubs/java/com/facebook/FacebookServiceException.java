/* Stand-in of the Facebook SDK 3.x exception of that name. */
package com.facebook;

public class FacebookServiceException extends FacebookException {
	public FacebookServiceException(String message) {
		super(message);
	}
}
