/*
 * Stand-in of the Tango SDK's handled URL: its kind and its parameters, those the SDK set
 * (names starting "sdk_") apart from the app's own.
 */
package com.tango.sdk;

import java.util.HashMap;
import java.util.Map;

public class HandleUrlResult {
	public enum HandleUrlResultType {
		HANDLE_URL_RESULT_NOT_TANGO_SDK_URL,
		HANDLE_URL_RESULT_GIFT_MESSAGE_RECEIVED,
		HANDLE_URL_RESULT_SHARED_DATA_RECEIVED
	}

	private final HandleUrlResultType type;
	private final Map<String, String> sdkParameters = new HashMap<String, String>();
	private final Map<String, String> userParameters = new HashMap<String, String>();

	HandleUrlResult(HandleUrlResultType type) {
		this.type = type;
	}

	void putParameter(String name, String value) {
		if (name.startsWith("sdk_"))
			sdkParameters.put(name, value);
		else
			userParameters.put(name, value);
	}

	public HandleUrlResultType getHandleUrlResultType() { return type; }
	public Map<String, String> getSdkParameters() { return sdkParameters; }
	public Map<String, String> getUserParameters() { return userParameters; }
}
