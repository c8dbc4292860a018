/* Stand-in of the Facebook SDK 3.x Graph reply object. */
package com.facebook.model;

import org.json.JSONObject;

/**
 * Lacks the SDK interface's other methods, such as setProperty and cast.
 */
public interface GraphObject {
	Object getProperty(String propertyName);
	JSONObject getInnerJSONObject();
}
