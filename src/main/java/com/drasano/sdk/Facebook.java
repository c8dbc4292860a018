/*
 * Bridges the Facebook Android SDK session API to native game code. Static entry points log in and
 * out, report login status, run Graph requests and show web dialogs, and each result goes as a
 * string to NativeCallback on the GL thread. One shared SessionStatusCallback holds the pending
 * callback index and mode, so a new Login, Logout or ShowDialog replaces the pending one. Requests
 * and dialogs are posted to a handler built in the constructor, and the access token is kept in
 * the activity's private preferences so Init can reopen a session. instance() must run before the
 * static methods, since its constructor fills the static callback and handler.
 */
package com.drasano.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.drasano.ActivityEventDispatcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook extends ActivityEventDispatcher.Listener {
	static final String Tag = "sdk.Facebook";
	
	static Facebook _inst = null;
	/**
	 * Creates the object on the first call and returns that same object afterwards.
	 */
	static public Facebook instance() {
		if(_inst == null)
			_inst = new Facebook();
		return _inst;
	}

	/**
	 * Sets the static fields that Login, ShowDialog and Request read; a Handler built without a
	 * looper binds to the constructing thread, so posted work runs there.
	 */
	public Facebook() {
		_statusCallback = new SessionStatusCallback();
		_myHandler = new MyHandler();
	}

    @Override
	public String getName() { return "facebook"; }

    @Override
    public void onCreate(Bundle savedState){
		// Kept only until Init restores a session from it, after which Init clears it.
		_savedState = savedState;
    }

	public static Session getSession() {
		// Reuses the active session unless there is none or it is closed; otherwise a fresh
		// session becomes the active one.
		Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = new Session(ActivityEventDispatcher.GetContext());
            Session.setActiveSession(session);
        }
        return session;
	}
	
	public static AccessToken loadAccessToken() {
        AccessToken token = null;

        SharedPreferences pref = ActivityEventDispatcher.GetActivity().getPreferences(Context.MODE_PRIVATE);
		// Returns null when no token is stored; a missing expiry reads as 0, the epoch, and the
		// permission list is always just basic_info.
		String accessTK = pref.getString("access_token", null);
		if(accessTK!=null) {
			Date expires = new Date(pref.getLong("access_expires", 0));
			List<String> perms = Arrays.asList("basic_info");
			token = AccessToken.createFromExistingAccessToken(accessTK, expires, null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, perms);
		}

		return token;
	}

	public static void saveAccessToken(Session session) {
		// A null session clears the stored token and sets the expiry to 0, so a later
		// loadAccessToken returns null.
		boolean del = (session == null);
        SharedPreferences.Editor editor = ActivityEventDispatcher.GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("access_token", (del?null:session.getAccessToken()));
        if(del)
        	editor.putLong("access_expires", 0);
        else
        	editor.putLong("access_expires", session.getExpirationDate().getTime());
        editor.commit();
	}

	public static void Init(String appId, String permissions) {
		AppEventsLogger.activateApp(ActivityEventDispatcher.GetActivity(), appId);
		// Permissions arrive comma-separated; for example "email,publish_actions" gives two names,
		// and because publish_actions is in PUBLISH_PERMISSIONS the session will open for publish.
		String[] permissionNames = (permissions==null)?null:permissions.split(",");
		
		_needPublishPermissions  = false;
		if(permissionNames!=null) {
			for(int i=0; i<permissionNames.length; i++) {
				if(PUBLISH_PERMISSIONS.contains(permissionNames[i])) {
					_needPublishPermissions = true;
					break;
				}
			}
		}
		
		_permissions = (permissionNames==null)?null:Arrays.asList(permissionNames);

        // Session
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
        	// The bundle saved by onSaveInstanceState is restored at most once, because it is
        	// cleared right after use; if restoring yields null, a new session is made.
        	if(_savedState!=null) {
   	    		session = Session.restoreSession(ActivityEventDispatcher.GetContext(), null, _statusCallback, _savedState);
   	    		_savedState = null;
            }
            if(session==null)
            	session = new Session(ActivityEventDispatcher.GetContext());
            Session.setActiveSession(session);
        }
        
        // A restored session that holds a token is reopened with the request Login stored;
        // otherwise a token saved in preferences, if any, opens the session directly.
        if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED) && _openRequest!=null) {
        	Log.w(Tag, "restoreSession");
        	if(_needPublishPermissions)
        		session.openForPublish(_openRequest);
        	else
        		session.openForRead(_openRequest);
        } else {
            AccessToken accessToken = loadAccessToken();
        	if(accessToken!=null)
        		session.open(accessToken, _statusCallback);
        }
	}

	public static String GetAccessToken() {
		return IsLogined()?getSession().getAccessToken():"";
	}
	
	public static String GetErrorTokenWithException(Exception ex) {
		String data = null;
		Class<? extends Exception> exCLS = (ex==null?null:ex.getClass());

		// Classes are compared exactly, so subclasses of these exceptions, a null exception or any
		// other type all return null.
		if (exCLS == FacebookOperationCanceledException.class) {
			data = "cancelled";
		} else if (exCLS == FacebookAuthorizationException.class) {
			String msg = ex.getMessage();
			// An authorization failure whose message mentions URL or timed out is reported as a
			// network error; any other is reported as an auth error.
			if(msg.contains("URL") || msg.contains("timed out"))
				data = "error_network";
			else
				data = "error_auth";
			Log.i(Tag, msg);
		} else if (exCLS == FacebookServiceException.class) {
			data = "error_service";
		} else if (exCLS == FacebookDialogException.class) {
			FacebookDialogException exDLG = (FacebookDialogException) ex;
			// For example, error code 3 with failing URL u gives error_dialog_3_u.
			data = "error_dialog_" + exDLG.getErrorCode() + "_" + exDLG.getFailingUrl();
		}
		return data;
	}
	
	static boolean _needPublishPermissions = false;
	static List<String> _permissions = null;
	static SessionStatusCallback _statusCallback = null;
	static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions", "publish_stream", "ads_management", "create_event", "rsvp_event", "manage_friendlists", "manage_notifications", "manage_pages");
	static MyHandler _myHandler = null;
	static Session.OpenRequest _openRequest = null;
	static Bundle _savedState = null;
	public static void Login(int cbIndex) {
		ActivityEventDispatcher.Instance().setSocialDelegate(instance());
		Session session = getSession();
		Activity	activity = ActivityEventDispatcher.GetActivity();

		if (session.isOpened()) {
			// If the session is already open, nothing happens and no native callback is sent when
			// no permissions were configured or all are granted; otherwise the missing ones are
			// requested, for publish or read according to the Init flag.
			if(_permissions==null || session.getPermissions().containsAll(_permissions)) {
				Log.i(Tag, "Facebook.Login() session did opened.");
			} else {
				Log.i(Tag, "Facebook.Login() session did opened, to request new permissions.");
				Session.NewPermissionsRequest	request;
				_statusCallback.setCallback(cbIndex, SessionStatusCallback.Mode.Login);
				request = new Session.NewPermissionsRequest(activity, _permissions);
				if (_needPublishPermissions)
					session.requestNewPublishPermissions(request);
				else
					session.requestNewReadPermissions(request);
			}
			return;
		}

		_statusCallback.setCallback(cbIndex, SessionStatusCallback.Mode.Login);

		Log.i(Tag, "Facebook.Login() session not open, is closed?" + session.isClosed());
		if (!session.isClosed()) {
			// Kept in _openRequest so Init can reopen with it once the session is restored with a
			// loaded token.
			_openRequest = new Session.OpenRequest(activity);
			if(_permissions!=null)
				_openRequest.setPermissions(_permissions);
			_openRequest.setCallback(_statusCallback);
			if(_needPublishPermissions)
				session.openForPublish(_openRequest);
			else
				session.openForRead(_openRequest);
		} else {
			// A closed session cannot be reopened, so openActiveSession makes a new active one and
			// may show the login UI.
			Session.openActiveSession(activity, true, _statusCallback);
		}
	}
	
	public static boolean IsLogined() {
		return getSession().isOpened();
	}
	
	public static void Logout(int cbIndex) {
		ActivityEventDispatcher.Instance().setSocialDelegate(null);
		// The stored token is cleared before closing, so Init will not reopen the session from
		// preferences.
		saveAccessToken(null);

		// Logout mode falls to the default branch of SessionStatusCallback.call, so no result
		// string is sent to native code from there.
		_statusCallback.setCallback(cbIndex, SessionStatusCallback.Mode.Logout);
		Session	session = getSession();
		if(!session.isClosed()) {
			session.closeAndClearTokenInformation();
		} else {
			Log.e(Tag, "FB.logout() called without an access token.");
		}
	}
	
	static native void NativeCallback(final int cbIndex, final String  data);
	static void nativeCallback(final int cbIndex, final String params) {
		// Native code receives each result on the GL thread, not on the UI or network thread that
		// produced it.
		ActivityEventDispatcher.GetActivity().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				NativeCallback(cbIndex, params);
			}
		});
	}

	static class MyHandler extends Handler {
		static final int EXECUTE_REQUEST = 1;
		static final int EXECUTE_WEBDIALOG = 2;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXECUTE_REQUEST:
				Request	request = (Request)msg.obj;
				request.executeAsync();
				break;
			case EXECUTE_WEBDIALOG:
				// Goes through the singleton, since showDialog is an instance method.
				Facebook._inst.showDialog((String)msg.obj, msg.arg1);
				break;
			}
		}
	}
	
	public static String Request(String graphPath, String type, String params, int cbIndex) {
		String data = null;
		
		// The return value is a ready error JSON string only when no session is open; otherwise it
		// is null and the outcome arrives later through nativeCallback.
		if(!IsLogined()) {
			data = "{'error':'No logined user.','type':'OAuthException','code':2500}";
		} else {
	        HttpMethod	method =  HttpMethod.GET;
	        if(type!=null) {
	        	// Only an exact lower-case post or delete changes the method; null or any other
	        	// value keeps GET.
	        	if(type.compareTo("post")==0)
	        		method = HttpMethod.POST;
	        	else if(type.compareTo("delete")==0)
	        		method = HttpMethod.DELETE;
	        }

	        Bundle parameters = new Bundle();
			try {
				SDK.setBundleWithJSONString(parameters, params);
				// The method key is removed so it is not sent as a Graph parameter; on a JSON
				// error the request still goes out with whatever was filled in.
				parameters.remove("method");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Request	request = new Request(getSession(), graphPath, parameters, method, new Request.Callback() {
				    @Override
				    public void onCompleted(Response response) {
				    	String	data = null;
				    	
				    	FacebookRequestError	error = response.getError();
				    	// An error becomes a JSON object with its code, subcode, category and
				    	// message.
				    	if(error!=null) {
				    		JSONObject	js = new JSONObject();
				    		try {
				    			js.put("code", error.getErrorCode());
								js.put("subcode", error.getSubErrorCode());
								js.put("category", error.getCategory());
								js.put("error", error.getErrorMessage());
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    		data = js.toString();
				    	} else {
					    	GraphObject go = response.getGraphObject();
					    	// A non-JSON reply sits under the FACEBOOK_NON_JSON_RESULT property
					    	// and its string is sent; otherwise the inner JSON object is sent, and
					    	// when neither gives data no callback is made.
					    	Object prop = (go==null?null:go.getProperty("FACEBOOK_NON_JSON_RESULT"));
					    	if(prop == null && go!=null) {
					    		JSONObject	jo = go.getInnerJSONObject();
					    		data = (jo==null?null:jo.toString());
					    	} else
					    		data = (prop==null?null:prop.toString());
				    	}
				    	if(data!=null)
					    	nativeCallback(cbIndex, data);
				    }
				});
			// Execution is posted to the handler rather than run on the calling thread.
			Message msg = _myHandler.obtainMessage(MyHandler.EXECUTE_REQUEST, request);
			msg.sendToTarget();
		}

		return data;
	}
	
	public static void ShowDialog(String params, int cbIndex) {
		// When logged in, the dialog is posted at once with the callback index in arg1; otherwise
		// params are parked in the status callback in UI mode, and the dialog is posted from there
		// once the session opens.
		if(IsLogined()) {
			Message msg = _myHandler.obtainMessage(MyHandler.EXECUTE_WEBDIALOG, params);
			msg.arg1 = cbIndex;
			msg.sendToTarget();
		} else {
			_statusCallback.setCallback(cbIndex, SessionStatusCallback.Mode.UI);
			_statusCallback.params = params;

			Session session = getSession();
			Activity	activity = ActivityEventDispatcher.GetActivity();
			if(!session.isClosed()) {
				session.openForRead((new Session.OpenRequest(activity)).setCallback(_statusCallback));
			} else {
				Session.openActiveSession(activity, true, _statusCallback);
			}
			return;
		}
	}

	void showDialog(String params, int cbIndex)
	{
		String action = null;
		Bundle param = new Bundle();

		try {
			JSONObject jsonObj = SDK.setBundleWithJSONString(param, params);
			// The method key picks the dialog action and is removed from the parameters; for
			// example {"method":"feed","link":"x"} shows feed with only link passed.
			if (jsonObj.has("method"))
			{
				action = jsonObj.getString("method");
				param.remove("method");
			}

			if (action == null)	// apprequests is default method.
			{
				action = "apprequests";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		WebDialog dialog = (new WebDialog.Builder(ActivityEventDispatcher.GetActivity(), getSession(), action, param)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
    		@Override
			public void onComplete(Bundle values, FacebookException error) {
    			JSONObject	json = new JSONObject();
    			// The reply is a JSON object holding the error message, plus the code for dialog
    			// exceptions, or else the returned values copied from the bundle.
    			if (error != null) {
					try {
						json.put("error", error.getMessage());
						if(error.getClass()==FacebookDialogException.class) {
	    					FacebookDialogException exDLG = (FacebookDialogException)error;
	    					json.put("code", exDLG.getErrorCode());
						}
					} catch (JSONException e) {}
					error.printStackTrace();
    			} else {
    				SDK.setJSONObjectWithBundle(json, values);
    			}
    			Log.i(Tag, json.toString());
    			nativeCallback(cbIndex, json.toString());
    		}
		}).build();
		dialog.show();
	}

	public static void GetLoginStatus(int cbIndex, boolean force) {
		String data;
		Log.v(Tag, "getLoginStatus"+cbIndex);
		Session session = getSession();
		// Status is connected when open, not_authorized after a failed login, and unknow
		// otherwise; the token is inserted into the single-quoted JSON as is.
		String status = (session.isOpened())?"connected":((session.getState()==SessionState.CLOSED_LOGIN_FAILED)?"not_authorized":"unknow");
		
		data = "{'authResponse':{'accessToken':'" + session.getAccessToken() + "'},'status':'"+status+"'}";
		nativeCallback(cbIndex, data);
	}

	@Override
	public void onEvent(ActivityEventDispatcher.EventType evt) {
		// State changes reach the status callback only between Start and Stop.
		if (evt == ActivityEventDispatcher.EventType.Start) {
			getSession().addCallback(_statusCallback);
		} else if (evt == ActivityEventDispatcher.EventType.Stop) {
			getSession().removeCallback(_statusCallback);
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Passing results to the session lets a login or permission flow started by Login finish.
    	getSession().onActivityResult(ActivityEventDispatcher.GetActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Session session = getSession();
    	// Saved here so Init can restore it from the bundle that onCreate kept.
    	Session.saveSession(session, outState);
    }
    
	static class SessionStatusCallback implements Session.StatusCallback {
		enum Mode {
			None, Login, Logout, UI,
		}
		
		/**
		 * In Login mode an open session saves its token and reports opened, and a failed login
		 * reports an error string; in UI mode the parked dialog is posted once open, or null is
		 * reported on failure. Other states send nothing and keep the mode, so the callback waits
		 * for a later change.
		 */
		@Override
		public void call(Session session, SessionState state, Exception ex) {
			Log.v(Tag, "SessionStatusCallback.call() mode="+_mode+" index="+_actIndex+" state="+state.toString());
			if (ex != null) {
				Log.w(Tag, "ex("+ex.getClass().getName()+").message="+ex.getMessage());
			}
			
			String data = null;
			switch (_mode) {
			case Login:
				if (session.isOpened()) {
					saveAccessToken(session);
					data = "opened";
				} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					data = GetErrorTokenWithException(ex);
					// Failures without a recognised exception class are reported as closed.
					if(data == null) {
						data = "closed";
					}
				}
				break;
			case UI:
				if (session.isOpened()) {
					Message msg = _myHandler.obtainMessage(MyHandler.EXECUTE_WEBDIALOG, params);
					msg.arg1 = _actIndex;
					msg.sendToTarget();
					// posted once: later changes of the open session post no second dialog
					_mode = Mode.None;
				} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					data = "null";
				}
				break;
			default:
				break;
			}
			// Once a result exists it is sent if the index is not negative, and the pending state
			// is reset, so each Login or UI call yields at most one result.
			if(data!=null) {
				if (_actIndex>=0)
					nativeCallback(_actIndex, data);
				_mode = Mode.None;
				_actIndex = 0;
			}
		}

		public void setCallback(int index, Mode mode) {
			_actIndex = index;
			_mode = mode;
		}

		/**
		 * Stays -1 until setCallback runs; call skips the native callback for negative indexes.
		 */
		int _actIndex = -1;
		Mode _mode = Mode.None;
		String params = null;
	}

    public static void keyHash(String packageName) {  
        try {  
            PackageInfo info = Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(  
                    packageName,
                    PackageManager.GET_SIGNATURES);  
            // Logs the Base64 SHA digest of each signing certificate; lookup or digest failures
            // are only logged.
            for (Signature signature : info.signatures) {  
                MessageDigest	md = MessageDigest.getInstance("SHA");  
                md.update(signature.toByteArray());  
                Log.d("sdk.FacebookKeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));  
            }  
        } catch (PackageManager.NameNotFoundException e) {  
            Log.d("KeyHash:", "NameNotFoundException");  
        } catch (NoSuchAlgorithmException e) {  
            Log.d("KeyHash:", "NoSuchAlgorithmException");  
        }  
    }  
}
