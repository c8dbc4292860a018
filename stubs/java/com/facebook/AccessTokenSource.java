/* Stand-in of the Facebook SDK 3.x token source. */
package com.facebook;

public enum AccessTokenSource {
	NONE, FACEBOOK_APPLICATION_WEB, FACEBOOK_APPLICATION_NATIVE, WEB_VIEW, TEST_USER
}
