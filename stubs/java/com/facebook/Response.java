/* Stand-in of the Facebook SDK 3.x Graph reply: an error or a Graph object. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final FacebookRequestError error;
	private final GraphObject graphObject;

	public Response(FacebookRequestError error, GraphObject graphObject) {
		this.error = error;
		this.graphObject = graphObject;
	}

	public FacebookRequestError getError() { return error; }
	public GraphObject getGraphObject() { return graphObject; }
}
