/* Stand-in of the Tango SDK's session event handler. */
package com.tango.sdk;

public interface EventHandler {
	void handleEvent(Event event);
}
