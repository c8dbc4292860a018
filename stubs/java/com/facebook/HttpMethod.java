/* Stand-in of the Facebook SDK 3.x Graph request method. */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
