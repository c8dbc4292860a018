/* Stand-in of the Tango SDK's reply: a result object, an error code (0 for none) and its text. */
package com.tango.sdk;

import org.json.JSONObject;

public class Response {
	private final JSONObject result;
	private final int errorCode;
	private final String errorText;

	public Response(JSONObject result, int errorCode, String errorText) {
		this.result = result;
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	public JSONObject getResult() { return result; }
	public int getErrorCode() { return errorCode; }
	public String getErrorText() { return errorText; }
}
