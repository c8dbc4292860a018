/* Stand-in of the Facebook SDK 3.x base exception. */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
