/*
 * Plain stand-in of the Facebook SDK 3.x session (sign-in services are not rebuilt). It keeps the
 * state, token, expiry and permissions the app reads and calls its status callbacks on each
 * change. The login service cannot be reached here: opening without a token ends in
 * CLOSED_LOGIN_FAILED with the authorization error a failed connection gives; opening with a
 * token the app saved, or one restored from saved state, opens the session with it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions = Collections.emptyList();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static final String TOKEN_KEY = "com.facebook.session.token";
	private static final String EXPIRES_KEY = "com.facebook.session.expires";
	private static final String PERMISSIONS_KEY = "com.facebook.session.permissions";
	private static Session activeSession = null;

	private SessionState state = SessionState.CREATED;
	private AccessToken token = null;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/**
	 * The context is ignored and the state is always CREATED, where the Facebook SDK loads a
	 * cached token and starts in CREATED_TOKEN_LOADED when it finds one.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() { return activeSession; }
	public static void setActiveSession(Session session) { activeSession = session; }

	public SessionState getState() { return state; }
	public boolean isOpened() { return state.isOpened(); }
	public boolean isClosed() { return state.isClosed(); }
	public String getAccessToken() { return token == null ? null : token.getToken(); }
	public Date getExpirationDate() { return token == null ? null : token.getExpires(); }
	public List<String> getPermissions() { return token == null ? Collections.<String>emptyList() : token.getPermissions(); }

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Callbacks run at once on the calling thread, inside the call that changes the state, where
	 * the Facebook SDK posts them through a Handler.
	 */
	private void change(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, exception);
	}

	/**
	 * No state is checked here, so a session that is opened or closed opens or fails again; the
	 * Facebook SDK throws UnsupportedOperationException for those.
	 */
	private void open(OpenRequest request) {
		addCallback(request.callback);
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			change(SessionState.OPENED, null);
		} else {
			change(SessionState.OPENING, null);
			change(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("Login failed: the login service URL could not be reached"));
		}
	}

	public void openForRead(OpenRequest request) { open(request); }
	public void openForPublish(OpenRequest request) { open(request); }

	public void open(AccessToken accessToken, StatusCallback callback) {
		token = accessToken;
		addCallback(callback);
		change(SessionState.OPENED, null);
	}

	/**
	 * allowLoginUI is ignored: a session is always made active, opened and returned, where the
	 * Facebook SDK returns null without opening when no token is cached and login UI is not
	 * allowed.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/**
	 * The session need not be open here and the error only reaches the callbacks, where the
	 * Facebook SDK throws UnsupportedOperationException for a session that is not open.
	 */
	private void requestNewPermissions(NewPermissionsRequest request) {
		change(state, new FacebookAuthorizationException("Permissions " + request.permissions + " not granted: the login service URL could not be reached"));
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) { requestNewPermissions(request); }
	public void requestNewPublishPermissions(NewPermissionsRequest request) { requestNewPermissions(request); }

	public void closeAndClearTokenInformation() {
		token = null;
		change(SessionState.CLOSED, null);
	}

	/**
	 * Always false here, where the Facebook SDK returns true when the result belongs to the
	 * session's login request.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session.token != null) {
			bundle.putString(TOKEN_KEY, session.token.getToken());
			bundle.putLong(EXPIRES_KEY, session.token.getExpires().getTime());
			bundle.putStringArrayList(PERMISSIONS_KEY, new ArrayList<String>(session.token.getPermissions()));
		}
	}

	/**
	 * tokenCachingStrategy is ignored here, where the Facebook SDK uses it for the restored
	 * session.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		String saved = bundle.getString(TOKEN_KEY);
		if (saved == null)
			return null;
		Session session = new Session(context);
		session.token = AccessToken.createFromExistingAccessToken(saved, new Date(bundle.getLong(EXPIRES_KEY)), null,
				AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, bundle.getStringArrayList(PERMISSIONS_KEY));
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.addCallback(callback);
		return session;
	}
}
