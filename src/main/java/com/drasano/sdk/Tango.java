/*
 * Bridges a Tango SDK session to native code through static entry points that each run one session
 * call against the dispatcher's current activity. Calls that take an actIndex pass a Callback
 * whose Response is turned into JSON by nativeCallback and handed to NativeCallback on the GL
 * thread, tagged with that index. Login passes the singleton to setSocialDelegate and Logout
 * passes null. Through the dispatcher's listener hooks, onActivityResult turns gift or share URL
 * results into JSON for OnActivityResult, and a Destroy event stops the session.
 */
package com.drasano.sdk;

import android.content.Intent;

import com.drasano.ActivityEventDispatcher;
import com.tango.sdk.Callback;
import com.tango.sdk.Event;
import com.tango.sdk.EventHandler;
import com.tango.sdk.HandleUrlResult;
import com.tango.sdk.PurchasedItem;
import com.tango.sdk.Response;
import com.tango.sdk.Session;
import com.tango.sdk.SessionFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tango extends ActivityEventDispatcher.Listener {
	
	public static String TAG = "sdk.Tango";
	/**
	 * Holds the one listener instance, created lazily by instance().
	 */
	static Tango _inst = null;
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static Tango instance() {
		if (_inst == null) {
			_inst = new Tango();
		}
		return _inst;
	}
	
	@Override
	public String getName() {
		return "tango";
	}

	public static Session getSession() {
		return SessionFactory.getSession();
	}
	
	/**
	 * The session is initialised with the current activity before start runs, and start's boolean
	 * result is returned as is.
	 */
	public static boolean Init() {
		EventHandler eventHandler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				event.getEventCode();
			}
		};

		Session session = getSession();
		session.init(ActivityEventDispatcher.GetActivity());
		return session.start(eventHandler);
	}
	
    public static void Stop() {
    	getSession().stop();
    }
	
	public static boolean HasSDKSupport() {
		return getSession().tangoHasSdkSupport();
	}
	
	public static boolean IsInstalled() {
		return getSession().tangoIsInstalled();
	}
	
	/**
	 * The int comes straight from the session call; the response itself arrives later through
	 * nativeCallback, with actIndex letting native code match it to the request.
	 */
	public static int GetAccessToken(final int actIndex) {
		return getSession().getAccessToken(ActivityEventDispatcher.GetActivity(), new Callback() {
			@Override
			public void process(Response response) {
				nativeCallback(actIndex, response);
			}
		});
	}
	
	public static boolean IsLogined() {
		return getSession().isAuthenticated();
	}
	
	public static int Login(final int actIndex) {
		ActivityEventDispatcher.Instance().setSocialDelegate(Tango.instance());
		return getSession().authenticate(ActivityEventDispatcher.GetActivity(), new Callback() {
			@Override
			public void process(Response response) {
				nativeCallback(actIndex, response);
			}
		});
	}
		
	public static int GetMe(final int actIndex) {
		return getSession().getMyProfile(ActivityEventDispatcher.GetActivity(), new Callback() {
			@Override
			public void process(Response response) {				
				nativeCallback(actIndex, response);
			}
		});
	}
	
	public static int GetFriends(final int actIndex) {
		return getSession().getFriendsProfiles(ActivityEventDispatcher.GetActivity(), new Callback() {
			@Override
			public void process(Response response) {				
				nativeCallback(actIndex, response);
			}
		});
	}
	
	public static int Share(final int actIndex, String data) {
		return getSession().share(ActivityEventDispatcher.GetActivity(), data, new Callback() {
			@Override
			public void process(Response response) {				
				nativeCallback(actIndex, response);
			}
		});
	}
	
	/**
	 * Only clears the social delegate, makes no session call and always returns 0.
	 */
	public static int Logout(final int actIndex) {
		ActivityEventDispatcher.Instance().setSocialDelegate(null);
		return 0;
	}
	
	/**
	 * Bundles product id, receipt and signature into a PurchasedItem for validatePurchase.
	 */
	public static int Verify(final int actIndex, String prodId,String receipt,String sig) {
		PurchasedItem item = new PurchasedItem(
                prodId,
                receipt,
                sig
                );
		return getSession().validatePurchase(ActivityEventDispatcher.GetActivity(), item, new Callback() {
			@Override
			public void process(Response response) {				
				nativeCallback(actIndex, response);
			}
		});
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A null intent carries no URL, so nothing is handled.
    	if (data != null) {
	        HandleUrlResult result = SessionFactory.getSession().handleUrl(data.getDataString());
	        String type = null;
	        // Only gift and share results set a type; any other result type leaves it null and
	        // nothing is sent to native code.
	        switch (result.getHandleUrlResultType())
	        {
	            case HANDLE_URL_RESULT_GIFT_MESSAGE_RECEIVED:
	            	type = "gift";
	                break;
	            case HANDLE_URL_RESULT_SHARED_DATA_RECEIVED:
	            	type = "share";
	                break;
	            default:                    
	                break;
	        }
	        if (type != null) {
	        	JSONObject js = new JSONObject();
	        	// On a JSONException the trace is printed and whatever keys were added so far are
	        	// still sent.
	        	try {
					js.put("type", type);
					Map<String, String> params = result.getSdkParameters();
					JSONObject jparams = new JSONObject();
					for (String key : params.keySet()) {
						jparams.put(key, params.get(key));
					}
					js.put("sdkParameters", jparams);
					params = result.getUserParameters();
					jparams = new JSONObject();
					for (String key : params.keySet()) {
						jparams.put(key, params.get(key));
					}
					js.put("userParameters", jparams);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The string is built here, then sent from the GL thread so the native handler
				// runs there.
				final String json = js.toString();
				ActivityEventDispatcher.GetActivity().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						OnActivityResult(json);
					}
				});
	        }
	        
    	}
    }
    
	@Override
	public void onEvent(ActivityEventDispatcher.EventType event) {
		// Only Destroy is acted on; every other event is ignored.
		if (event == ActivityEventDispatcher.EventType.Destroy) {
			Stop();
		}
	}
      
    static public native void NativeCallback(int actIndex, String content);
    static public native void OnActivityResult(String json);
    
    public static void nativeCallback(final int actIndex, Response response) {
		JSONObject js = response.getResult();
		// A zero code sends the result JSON unchanged; a non-zero code, say 3, adds "error_code":3
		// and the matching "error_text" to that object before sending.
		if (response.getErrorCode() != 0) {
			try {
				js.put("error_code", response.getErrorCode());
				js.put("error_text", response.getErrorText());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final String content = js.toString();
		// The native call is posted to the GL thread because SDK callbacks may arrive on another
		// thread.
		ActivityEventDispatcher.GetActivity().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				NativeCallback(actIndex, content);
			}
		});
    }

}
