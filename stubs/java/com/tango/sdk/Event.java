/* Stand-in of the Tango SDK's session event. */
package com.tango.sdk;

public class Event {
	private final int eventCode;

	public Event(int eventCode) {
		this.eventCode = eventCode;
	}

	public int getEventCode() {
		return eventCode;
	}
}
