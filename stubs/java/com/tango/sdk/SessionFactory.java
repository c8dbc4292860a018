/* Stand-in of the Tango SDK's session factory: one session per process. */
package com.tango.sdk;

public class SessionFactory {
	private static final Session session = new Session();

	public static Session getSession() {
		return session;
	}
}
