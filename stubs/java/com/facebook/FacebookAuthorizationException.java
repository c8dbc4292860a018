/* Stand-in of the Facebook SDK 3.x exception of that name. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
