/* Stand-in of the Tango SDK's reply callback. */
package com.tango.sdk;

public interface Callback {
	void process(Response response);
}
