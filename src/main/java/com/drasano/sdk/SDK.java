/*
 * Static entry points that native game code uses to drive Aarki, AppsFlyer, Adjust, Chartboost and
 * BrireVio, plus helpers that convert between JSON, string maps and Bundles. Calls that touch SDK
 * UI are posted to the UI thread through the dispatcher's current activity, and Aarki rewards are
 * posted back to the GL thread before reaching native code. Nested
 * ActivityEventDispatcher.Listener classes forward activity lifecycle and back-key events to their
 * SDKs. Chartboost keeps a static status, so its lifecycle forwarding and ShowAds do nothing until
 * Init's UI-thread task has finished, and nothing after Destroy.
 */
package com.drasano.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.aarki.Aarki;
import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.brirevio.sdk.android.BrireVio;
import com.drasano.ActivityEventDispatcher;
import com.drasano.ActivityEventDispatcher.EventType;
import com.drasano.ActivityEventDispatcher.KeyType;
import com.drasano.SWavesHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK {
	public static final String TAG = "SDK";

	/**
	 * Native reward handler, called from the GL thread.
	 */
	public static native void AarkiOnReward(String placementId, int rewards);

	/* aarki */
	public static void AarkiInit(final String clientSecurityKey, final String userId)
	{
		// Registration and listener setup happen on the UI thread, while the reward listener below
		// hops to the GL thread, so AarkiOnReward never runs on the UI thread.
		ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Register your application with Aarki passing it the reference to your activity and the clientSecurityKey.
				Aarki.registerApp(ActivityEventDispatcher.GetActivity(), clientSecurityKey);
				// Optionally set the userId.
				Aarki.setUserId(userId);

				// Optionally set a custom reward listener. You can use the custom reward listener to receive reward information.
				Aarki.setRewardListener(new Aarki.RewardListener() {
					@Override
					public void onFinished(final String placementId, final int reward) {
						ActivityEventDispatcher.GetActivity().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								AarkiOnReward(placementId, reward);
							}
						});
					}
				});
			}
		});
	}

	public static void AarkiShowAds(final String adId, final String type)
	{
		ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable() {
			public void run() {
				Aarki.AarkiListener listener = new Aarki.AarkiListener() {
					@Override
					public void onFinished(final Aarki.Status s) {
						// Only statuses other than OK are reported, and they go to standard output
						// rather than the Android log.
						if (s != Aarki.Status.OK)
							System.out.println("Aarki::showAds() status=" + s + " (Not OK) type=" + type);
					}
				};

				// Only the exact string "interstitial" selects an interstitial; any other value,
				// including a different case, falls through to showAds.
				if (type.equals("interstitial"))
					Aarki.showInterstitialAd(ActivityEventDispatcher.GetActivity(), adId, listener);
				else
					Aarki.showAds(ActivityEventDispatcher.GetActivity()
							, adId
							, listener
					);
			}
		});
	}

	/* Appsflyer */
	public static void sendTracking() {
		// Both AppsFlyer calls pass the application context rather than the activity itself.
		AppsFlyerLib.sendTracking(ActivityEventDispatcher.GetActivity().getApplicationContext());
	}

	public static void sendTrackingWithEvent(String eventName, String eventValue) {
		AppsFlyerLib.sendTrackingWithEvent(ActivityEventDispatcher.GetActivity().getApplicationContext(), eventName, eventValue);
	}

	/* Adjust */
	public static void AdjustInit(String appToken, boolean sandbox) {
		// The boolean chooses the "sandbox" or "production" environment string, and the log level
		// is fixed at "info".
		Adjust.appDidLaunch(ActivityEventDispatcher.GetActivity(), appToken, sandbox ? "sandbox" : "production", "info", false);
	}

	public static void AdjustTrackEvent(String eventToken, String parasJSONSting) {
		// The parameter JSON is flattened into string values, so for example {"lvl":3} is sent as
		// lvl="3". A null or empty string yields a null map.
		Adjust.trackEvent(eventToken, getStringMapWithJSONString(parasJSONSting));
	}
	
	public static void AdjustTrackPurchase(double amount, String orderId, String eventToken, String parasJSONSting) {
		// Revenue parameters go through the same conversion as AdjustTrackEvent.
		Adjust.trackRevenue(amount, eventToken, getStringMapWithJSONString(parasJSONSting));
	}

	public static class AdjustImpl extends ActivityEventDispatcher.Listener {
		@Override
		public String getName() {
			return "adjust";
		}

		@Override
		public void onEvent(EventType event) {
			// Only Pause and Resume reach Adjust; every other event is ignored.
			switch (event) {
				case Pause:
					Adjust.onPause();
					break;
				case Resume:
					Adjust.onResume(ActivityEventDispatcher.GetActivity());
					break;
			}
		}
	}

	/* JSON */
	public static Map<String, String> getStringMapWithJSONString(String json) {
		// Null or empty input returns null, but malformed JSON returns an empty map, because the
		// map is created before parsing and the exception is swallowed. Every value is
		// stringified: {"a":1,"b":{"c":true}} gives a="1" and b="{"c":true}".
		Map<String, String> map = null;
		if (null != json && json.length() > 0) {
			map = new HashMap<String, String>();
			try {
				JSONObject js = new JSONObject(json);
				Iterator<String> it = js.keys();
				while (it.hasNext()) {
					String key = it.next();
					String value = js.get(key).toString();
					map.put(key, value);
				}
			} catch (JSONException e) {
			}
		}

		return map;
	}

	public static void setJSONObjectWithBundle(JSONObject js, Bundle values) {
		// Only String, Integer, Double, Boolean and JSONObject values are copied, so types such as
		// Long or Float are skipped silently. A failing put is printed and the loop goes on with
		// the next key.
		if (null != values && !values.isEmpty()) {
			Set<String> keys = values.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object obj = values.get(key);
				try {
					if (obj instanceof String) {
						js.put(key, (String) obj);
					} else if (obj instanceof Integer) {
						js.put(key, (Integer) obj);
					} else if (obj instanceof Double) {
						js.put(key, (Double) obj);
					} else if (obj instanceof Boolean) {
						js.put(key, (Boolean) obj);
					} else if (obj instanceof JSONObject) {
						js.put(key, (JSONObject) obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null or empty json returns null, while malformed json throws. Only top-level strings, ints,
	 * booleans and doubles are copied into values. Anything else is just logged, including nested
	 * objects, arrays and numbers that org.json parses as Long, such as 10000000000. The parsed
	 * object is returned even when values is null.
	 */
	public static JSONObject setBundleWithJSONString(Bundle values, String json)
			throws JSONException {
		JSONObject js = null;
		if (null != json && !json.isEmpty()) {
			js = new JSONObject(json);
			if (null != values) {
				Iterator<String> it = js.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object obj = js.get(key);
					if (obj instanceof String) {
						values.putString(key, (String) obj);
					} else if (obj instanceof Integer) {
						values.putInt(key, (Integer) obj);
					} else if (obj instanceof Boolean) {
						values.putBoolean(key, (Boolean) obj);
					} else if (obj instanceof Double) {
						values.putDouble(key, (Double) obj);
					} else {
						Log.v(TAG, "other type:" + obj.toString());
					}
				}
			}
		}
		return js;
	}
	
	/* Chartboost */
	public static class ChartboostImpl extends ActivityEventDispatcher.Listener {
		/**
		 * Shared by all callers. Only Initialized lets lifecycle events, the back key and ShowAds
		 * through.
		 */
		public static enum Status { NotInitialize, Initialized, Destroied };
		public static Status status = Status.NotInitialize;
		
		public static ChartboostImpl _inst = null;
		public static ChartboostImpl instance()
		{
			if (_inst == null) _inst = new ChartboostImpl();
			return _inst;
		}
		
		/**
		 * Native code passes an EventType ordinal; for example, 0 selects the first constant.
		 * Negative or too-large values are dropped.
		 */
		public static void OnEvent(int event)
		{
			EventType[] events = EventType.values();
			if (event>=0 && event<events.length) {
				ChartboostImpl.instance().onEvent(events[event]);
			}
		}

		public static void Init(final String appId, final String signature)
		{
			ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					// Chartboost is started and given onCreate and onStart first, and only then is
					// status set to Initialized, so lifecycle events that arrive earlier are
					// ignored by onEvent.
					Chartboost.startWithAppId(ActivityEventDispatcher.GetActivity(), appId, signature);
					Activity activity = ActivityEventDispatcher.GetActivity();
					Chartboost.onCreate(activity);
					Chartboost.onStart(activity);
					status = Status.Initialized;
				}
			});
		}
		
		@Override
        public String getName() {
            return "chartboost";
        }
 
        @Override
        public void onEvent(EventType event) {
            // Events that come before Init has finished, or after Destroy, are ignored.
            if (status != Status.Initialized) return;
            
            Activity activity = ActivityEventDispatcher.GetActivity();
            switch (event) {
            case Destroy:
                Chartboost.onDestroy(activity); 
                // Once set to Destroied, this listener ignores all later events and keys.
                status = Status.Destroied;
                break;
            case Start: Chartboost.onStart(activity); break;
            case Stop: Chartboost.onStop(activity); break;
            case Pause: Chartboost.onPause(activity); break;
            case Resume: Chartboost.onResume(activity); break;
            }
        }
        
        @Override
        public boolean onKeyPressed(KeyType key) {
            // Returns Chartboost's answer only for Back while initialized; in every other case it
            // returns false.
            if (status != Status.Initialized) return false;
            
            boolean r = false;
            switch (key) {
            case Back:
            	r = Chartboost.onBackPressed();
                break;
            }
            return r;
        }
 
        public static void ShowAds(final String adId, final String type) {
            // Status is checked on the calling thread before posting, so a call made before Init's
            // UI-thread task has run is dropped, not queued.
            if (status != Status.Initialized) return;
            
            ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Exceptions from Chartboost are printed instead of propagating to the UI
					// thread.
					try {
						Log.i(TAG, "Chartboost.ShowAd(" + adId +")" );
						Chartboost.showInterstitial(adId);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
        }
	}
	
	/* BrireVio */
    public static class BrireVioDelegate extends ActivityEventDispatcher.Listener {
    	public static final String TAG = "BrireVioDelegate";
    	public static final String APP_ID = "YOUR_BRIREVIO_APP_ID";
        public static final String APP_KEY = "YOUR_BRIREVIO_APP_KEY";
        
        public static BrireVioDelegate _inst = null;
        public static BrireVioDelegate instance()
        {
        	if (_inst == null) _inst = new BrireVioDelegate();
        	return _inst;
        }
        
		/**
		 * Unlike the other Init methods, this one runs on the calling thread instead of posting to
		 * the UI thread.
		 */
		public static void Init(String appId, String appKey) {
	    	Activity act = ActivityEventDispatcher.GetActivity();
	        
	        // Application_version is used for offline validation of the app
	        int ver = SWavesHelper.getPackageVersionCode();
	        
	        // zInit sets up brirevio with the app id and key, the application version,
	        // the activity used for checking connectivity and the router/proxy change interface
	        BrireVio.zInit(appId, appKey, ver, act, null, false, routerChangeHandler, null);
		}
        
        // router/proxy change interface
        static BrireVio.OnRouterChange routerChangeHandler = new BrireVio.OnRouterChange() {
			// Both router callbacks only log; no proxy is actually configured here.
			@Override
			public void setupProxy(String IP, int port) {
				Log.i(TAG, "setupProxy(" + IP + ":" + port + ")");
			}
			@Override
			public void enableProxy(boolean enabled) {
				Log.i(TAG, "enableProxy(" + enabled + ")");
			}
		};

		@Override
        public void onCreate(Bundle savedInstanceState) {
			// BrireVio is started when the activity is created, using the class constants, and
			// is torn down on Destroy.
			Init(APP_ID, APP_KEY);
		}
		
		@Override
		public void onEvent(EventType event) {
			// Only Destroy is handled, and it pairs with the zInit done in onCreate.
			switch (event) {
			case Destroy:
				BrireVio.zUninit();
				break;
			}
		}
    }
}
