/*
 * Keeps the server's registration answer as a Java-serialized object in a private app file and
 * reads it back. load deserializes it, hands its language strings to Trans if none are loaded yet,
 * and on the first successful load in a process pushes its host and port settings into
 * RouterController or ProxySession. save writes the whole object and then reloads the language
 * strings. store is a load, change one field, save cycle on that same file.
 */
package com.brirevio.sdk.android;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationCache extends RegDataStore {
	private static final long serialVersionUID = -1454932714241231278L;

	/**
	 * Static, so it is not serialized; once set, later loads in the same process leave
	 * RouterController and ProxySession unchanged.
	 */
	private static boolean configApplied = false;

	protected RegistrationCache(Context context, JSONObject data) {
		super(data);
	}

	/**
	 * Duration is an absolute time in epoch seconds; for example Duration 1000 with the clock at
	 * 1001 s is expired, and a cache saved with Duration 0 is always expired.
	 */
	protected boolean isExpired() {
		return getLong(Fields.Duration) < new Date().getTime() / 1000;
	}

	protected boolean isOk() {
		return getLong(Fields.Response) == 200;
	}

	protected boolean isRejected() {
		return getLong(Fields.Accepted) == 2;
	}

	/**
	 * With no stored file load returns null, the field access throws NullPointerException, and
	 * nothing is written.
	 */
	protected static void store(Context context, Fields field, long param) {

		RegistrationCache cache = load(context);
		try {
			cache.data.put(field.name, param);
			cache.save(context);
		}
		catch (JSONException e) {
			Logger.saveCrash(e);
		}
		catch (NullPointerException e) {
			// no stored registration yet
		}
	}

	protected String getDurationText() {
		return RouterController.formatRemaining(getLong(Fields.Duration));
	}

	/**
	 * Overwrites the single private file with this object; failures are only logged, so callers
	 * never see an exception.
	 */
	protected void save(Context context) {

		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			fos = context.openFileOutput("6298a908-d43e-4758-af36-20ddcdbc915a", Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(this);

		}
		catch (Exception e) {
			Logger.saveCrash(e);

		}
		finally {
			try {
				if (os != null) {
					os.flush();
					os.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			catch (IOException e) {
				Logger.saveCrash(e);
			}
		}

		// The Language field holds a JSON string, so the translations follow the newest saved
		// registration.
		try {
			if (data.has(Fields.Language.getName())) {
				Trans.load(new JSONObject(data.getString(Fields.Language.getName())));
			}
		}
		catch (Exception e) {
			Logger.saveCrash(e);
		}

	}

	/**
	 * Returns null when the file is missing, unreadable or holds another type.
	 */
	protected static RegistrationCache load(Context context) {
		RegistrationCache cached = null;
		FileInputStream fis = null;
		ObjectInputStream input = null;
		try {
			fis = context.openFileInput("6298a908-d43e-4758-af36-20ddcdbc915a");
			input = new ObjectInputStream(fis);
			Object loaded = input.readObject();
			if (loaded instanceof RegistrationCache) {
				cached = (RegistrationCache) loaded;
			}
			input.close();
			fis.close();
		}
		catch (FileNotFoundException e) {
			// nothing stored yet
		}
		catch (Exception e) {
			Logger.saveCrash(e);

		}
		finally {
			// Closes again for the paths where the try block threw before its own close calls.
			try {
				if (fis != null) {
					fis.close();
				}
				if (input != null) {
					input.close();
				}
			}
			catch (IOException e) {
				Logger.saveCrash(e);
			}
		}

		if (cached != null) {
			if (!Trans.isLoaded()) {
				try {
					if (cached.data.has(Fields.Language.getName())) {
						Trans.load(new JSONObject(cached.data.getString(Fields.Language.getName())));
					}
				}
				catch (Exception e) {
					Logger.saveCrash(e);
				}
			}
			if (!configApplied) {
				// IgnoreLocalRouter 1 sends traffic straight to HttpHost and HttpPort; any other
				// value gives ProxySession both the http and https targets.
				if (cached.getLong(Fields.IgnoreLocalRouter) == 1) {
					RouterController.useLocalRouter = false;
					RouterController.remoteHost = cached.getString(Fields.HttpHost);
					RouterController.remotePort = cached.getLong(Fields.HttpPort);
				}
				else {
					ProxySession.setTargets(
                            cached.getString(Fields.HttpHost),
                            cached.getLong(Fields.HttpPort),
                            cached.getString(Fields.HttpsHost),
                            cached.getLong(Fields.HttpsPort)
                    );
				}
				configApplied =true;
			}
		}
		return cached;
	}

	/**
	 * The inverse of the flag test in load, so it agrees with the routing chosen there.
	 */
	protected boolean isRouterRequired() {
		return getLong(Fields.IgnoreLocalRouter) != 1;
	}
}
