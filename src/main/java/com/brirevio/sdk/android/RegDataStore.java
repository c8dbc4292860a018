package com.brirevio.sdk.android;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds data for the results returned from the registration server.
 */
abstract class RegDataStore implements Serializable
{
	/**
	 * Kept fixed so stored objects still deserialize. The stream form is a single JSON string, as
	 * written by writeObject.
	 */
	private static final long serialVersionUID = 2991872336636028449L;

	/**
	 * Defines a list of known datatypes that the framework understands.
	 */
	protected static enum FieldType
	{
		LONG, ARRAY, STRING, OBJECT
	}
	
	/**
	 * Defines a list of known registration keys.
	 */
	protected static enum Fields
	{
		/**
		 * The first argument is the JSON key in the server reply. The type decides which getter
		 * returns real data for the field.
		 */
		Accepted("accepted", FieldType.LONG),
		AppID("app_id", FieldType.STRING),
		Duration("duration", FieldType.LONG),
		Hmac("hmac", FieldType.STRING),
		HmacId("h_id", FieldType.LONG),
		HttpHost("http_host", FieldType.STRING),
		HttpPort("http_port", FieldType.LONG),
		HttpsHost("https_host", FieldType.STRING),
		HttpsPort("https_port", FieldType.LONG),
		IgnoreLocalRouter("ignore_local", FieldType.LONG),
		Language("lang", FieldType.STRING),
		LogLevel("log", FieldType.LONG),
		MaxData("max_data", FieldType.LONG),
		PingInterval("ping_int", FieldType.LONG),
		ResponseDesc("response_desc", FieldType.STRING),
		Response("response", FieldType.LONG),
		RetryTime("retry", FieldType.LONG),
		StartTime("start_time", FieldType.LONG);

		/** Name is reserved for internal parsing. */
		protected final String name;
		
		/** Type is used to indicate the type of data stored inside.
		 */
		protected final FieldType type;
		
		/** Creates a new instance of this enumeration.
		 * 
		 * @param strVal Name of the field as received in an HTTP request.
		 * @param type Datatype of the corresponding field.
		 */
		Fields(String strVal, FieldType type)
		{
			this.name = strVal;
			this.type = type;
		}

		/**
		 * @return The name of the field representing this enumeration from an HTTP response.
		 */
		public String getName()
		{
			return this.name;
		}

		/**
		 * @return The type of data enumerated by this key.
		 */
		public FieldType getType()
		{
			return this.type;
		}
	}

	/**
	 * A JSON object used to store response data.
	 */
	protected JSONObject data;

    /**
     * Creates a new data store populated with the extracted meaningful network data from the server.
     * 
     * @param jObj A JSONObject build from information stream.
     */
	protected RegDataStore(JSONObject jObj)
    {
    	// Keeps a reference to jObj without copying it, so later changes to jObj show through this
    	// store.
    	data = jObj;
    }
    
    /**
     * Read the 'field' as a String type.
     * 
     * @param field A value RegistrationCache.Fields enumeration
     * @return The value as a String, or an empty string if the field is not of String type.
     * @see {@link Fields}
     */
    protected String getString(RegDataStore.Fields field) throws ClassCastException
    {
    	// Asking for a non-STRING field returns "", and optString also gives "" for a missing key,
    	// so the two cases look the same.
    	return (field.getType() == FieldType.STRING) ? data.optString(field.getName()) : "";
    }

    /**
     * Read the 'field' as a long type.
     * 
     * @param field A value RegistrationCache.Fields enumeration
     * @return The value as a long, or 0 if the field is not of long type.
     * @see {@link RegistrationCache.Fields}
     */
    protected long getLong(RegDataStore.Fields field)
    {
    	// A field of another type gives 0, as does a missing or non-numeric key. For example,
    	// getLong(Fields.AppID) is always 0.
    	return (field.getType() == FieldType.LONG) ? data.optLong(field.getName()) : 0;
    }

    /**
     * Provides a custom implementation for the java object stream to store 
     * any internal data for later retrieval. 
     *
     * @param  outputStream The output stream used to store any writable instances..
     */
    private void writeObject(ObjectOutputStream outputStream)
    	throws IOException
    {
    	/* convert json to string and dump it */
    	outputStream.writeObject(data.toString());
    }
    
    /**
     * Provides a custom implementation for the java object stream to restore 
     * the internal data. 
     *
     * @param  inputStream The input stream used to re-build an instance of this object.
     * @throws ClassNotFoundException If the required class cannot be loaded.
     */
    private void readObject(ObjectInputStream inputStream)
    	throws IOException, ClassNotFoundException
    {
    	// The stream holds the one String written by writeObject, because JSONObject is not
    	// Serializable; both methods must keep this format. Malformed JSON is swallowed and data
    	// is left null.
    	try
    	{
    		data = new JSONObject((String) inputStream.readObject());
    	}
    	catch (JSONException ex) {}
    }
    
    /**
	 * Returns the internal json data in string format.
	 * 
	 * @return The underlying json that is consumed by proxy or registration.
	 */
    @Override
    public String toString()
    {
    	return data.toString();
    }
}
