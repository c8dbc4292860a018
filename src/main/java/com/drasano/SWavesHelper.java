/*
 * Static helpers that native game code calls to reach Android: storage paths, store and web links,
 * vibration, screen wake, dialogs, device and package details, and scheduled local notifications.
 * Anything that touches views or windows is posted with runOnUiThread, because callers may be on
 * the game thread. Dialog clicks report back to native code through AlertCallback and exit. Most
 * methods get their context from Cocos2dxActivity.getContext(), while the package and MAC lookups
 * use ActivityEventDispatcher.GetActivity(). Notifications must be set up with InitNotification
 * before SendLocalNotification does anything.
 */
package com.drasano;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SWavesHelper {
	public  static String TAG = "SWavesHelper";

	/**
	 * When external storage is mounted, builds the app's own folder under it from the package id
	 * and creates it if it is absent. Otherwise it falls back to the engine's writable path.
	 */
	public static String getStoragePath(){
		String path = "";
		boolean sdCardExist = Environment.getExternalStorageState() .equals(Environment.MEDIA_MOUNTED); 
		if(sdCardExist){
		    String str = getPackageValue("id");
		    String pathroot = Environment.getExternalStorageDirectory().getAbsolutePath();
		    // With root "/storage/emulated/0" and package "a.b" this gives
		    // "/storage/emulated/0/Android/data/a.b/files".
		    path = pathroot + "/Android/data/" + str + "/files";
		    File tmpPath = new File(path);
		    if (!tmpPath.exists()){
				try {
					tmpPath.mkdirs();
				} catch (Error ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		    }
		}
		else
		{
			path = Cocos2dxHelper.getCocos2dxWritablePath();
		}
		return path;
	}

	/**
	 * Tries the market: scheme first. If no installed app handles it, the
	 * ActivityNotFoundException switches to the store's web page for the same package id.
	 */
	public static void OpenStoreWithPackageName(String packageName,String storeType){
		Cocos2dxActivity curActivity = ((Cocos2dxActivity)Cocos2dxActivity.getContext());
		try {
			curActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			curActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	
    public static void vibrate(long milliseconds) {
    	Vibrator vibrator = (Vibrator)Cocos2dxActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    	vibrator.vibrate(milliseconds);
    }

    /**
     * Window flags may only change on the UI thread, so the change is posted there. The parameter
     * is final so the Runnable can capture it.
     */
    public static void setKeepScreenWake(final boolean value){
    	final Cocos2dxActivity ctx = ((Cocos2dxActivity)Cocos2dxActivity.getContext());
    	ctx.runOnUiThread(new Runnable() {
    		public void run() {
    			if(value)
    				ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			else
    				ctx.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		}
    	});
 	}

    /**
     * buttons is a newline-separated list. The first label becomes the negative button, the second
     * the positive one, and any further labels are dropped. For example, "No\nYes" shows "No" on
     * the left and "Yes" on the right. Either click dismisses the dialog and forwards which to
     * native code.
     */
    public static void Alert(final String title,final String message,final String buttons) {
    	final Cocos2dxActivity ctx = ((Cocos2dxActivity)Cocos2dxActivity.getContext());
    	ctx.runOnUiThread(new Runnable() {
    		public void run() {
    			Log.i(TAG,"Alert(" + title + "," + message + "," + buttons + ")");
    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            		@Override
					public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
            			AlertCallback(which);
					}
    		    };
    			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(title);
                builder.setMessage(message);
                String[] btns = buttons.split("\n");
                // An empty string still splits to one empty label. A string made only of newlines
                // splits to an empty array, which leaves the dialog with no buttons.
                if(btns.length > 0) {
                	builder.setNegativeButton(btns[0], listener);
                	if(btns.length > 1) {
                		builder.setPositiveButton(btns[1], listener);
                	}
                }
    			builder.show();
    		}
    	});
    }
    /**
     * Receives the DialogInterface button constant passed to onClick: BUTTON_NEGATIVE for the
     * first label and BUTTON_POSITIVE for the second, not 0 or 1.
     */
    public static native void AlertCallback(int buttonIndex);

    /**
     * Only the positive button reaches native code, by calling exit(). The stay button just
     * dismisses, so native code learns nothing when the player stays.
     */
    public static void exitConfirm(final String title,final String exitText,final String stayText) {
    	final Cocos2dxActivity ctx = ((Cocos2dxActivity)Cocos2dxActivity.getContext());
    	ctx.runOnUiThread(new Runnable() {
    		public void run() {
    			Log.i(TAG,"exitConfirm(" + title + "," + exitText + "," + stayText + ")");
    			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        		builder.setTitle(title);
        		builder.setPositiveButton(exitText, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				dialog.dismiss();
        				exit();
        			}
        		});
        		builder.setNegativeButton(stayText, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				dialog.dismiss();
        			}
        		});
        		builder.show();
    		}
    	});
    }
    public static native void exit();

    public static void Exit() {
    	Log.i(TAG,"6w.Exit()");
    	// The later cast to Activity relies on getContext() returning the running activity.
    	Context activity = Cocos2dxActivity.getContext();
        ActivityManager activityMgr = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);  
        // The game's activity is in the foreground, which killBackgroundProcesses leaves alone
        ((Activity)activity).finish();
        activityMgr.killBackgroundProcesses(activity.getPackageName());
    }

    public static String getAndroidID(){
    	Cocos2dxActivity ctx = ((Cocos2dxActivity)Cocos2dxActivity.getContext());
    	return 	Settings.System.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
    /**
     * The three hash codes come from the device id, the SIM serial and the Android ID, so the
     * result stays the same only while all three stay the same.
     */
    public static String getUUID(){
    	Cocos2dxActivity ctx = ((Cocos2dxActivity)Cocos2dxActivity.getContext());
    	TelephonyManager teleMGR = (TelephonyManager)ctx.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	// Concatenating with "" turns a null id into the text "null", so hashCode() is never
    	// called on null here.
    	String device = "" + teleMGR.getDeviceId();
    	String sim = "" + teleMGR.getSimSerialNumber();
    	String android = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    	// The high 64 bits come from the Android ID hash. The low 64 bits put the device-id hash
    	// in the upper half and the SIM hash in the lower half, so the same three values always
    	// give the same UUID string.
    	UUID uuid = new UUID( android.hashCode(), ((long)device.hashCode() << 32) | (sim.hashCode() & 0xffffffffL));
     	return uuid.toString();
    }
    /**
     * Cross-promotion dialog. The ok button dismisses the dialog and opens url through openURL,
     * while cancel only dismisses.
     */
    public static void xsellPopUp(final String name,final String message,final String url,final String ok, final String cancel ){
    	final Cocos2dxActivity ctx = ((Cocos2dxActivity)Cocos2dxActivity.getContext());
    	ctx.runOnUiThread(new Runnable() {
    	    public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	    	builder.setTitle(name);
    	    	builder.setMessage(message);
    	    	
    	    	builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
    	    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	    	dialog.dismiss();
    	    	    	openURL(url);
    	    	    }
    	    	});
    	    	
    	    	builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    	    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	    	dialog.dismiss();
    	    	    }
    	    	});
    	    	
    	    	AlertDialog alertDialog = builder.create();
    	    	alertDialog.show();
    	    }
    	    
    	});
    }
    /**
     * The intent goes to whichever app handles the URI's scheme, for example a browser for http
     * links.
     */
    public static void openURL(String str){
    	Uri  uri  =  Uri.parse(str);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
    	Cocos2dxActivity.getContext().startActivity(intent);
    }
    public static String getMACAddress() {
    	WifiManager wifi = (WifiManager)ActivityEventDispatcher.GetActivity().getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wifi.getConnectionInfo();
    	return info.getMacAddress();
    }
    //getPackageVersionCode
    public static int getPackageVersionCode() {
		// Starts at 0, so a failed package lookup returns 0 instead of throwing.
		int ver = 0;
		Activity activity = ActivityEventDispatcher.GetActivity();
		try {
			PackageManager pmgr = activity.getPackageManager();
			PackageInfo info = pmgr.getPackageInfo(activity.getPackageName(),0);
			ver = info.versionCode;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

	/**
	 * "id", "version" and "name" read fields of the installed package. Any other key is looked up
	 * as a string in the manifest's application meta-data. Missing keys, meta-data whose value is
	 * not a String (Bundle.getString gives null), and lookup failures all return "".
	 */
	public static String getPackageValue(String key) {
		String ret = null;
		Activity activity = ActivityEventDispatcher.GetActivity();
		try {
			PackageManager pmgr = activity.getPackageManager();
			PackageInfo info = pmgr.getPackageInfo(activity.getPackageName(),0);
			if( key.equals("id") ) {
				ret = info.packageName;
			}
			else if( key.equals("version") ) {
				ret = info.versionName;
			}
			else if( key.equals("name") ) {
				ret = (String)info.applicationInfo.loadLabel(pmgr);
			}
			else {
				// The meta-data Bundle is only filled when GET_META_DATA is requested. That is why
				// this branch makes a second lookup.
				ApplicationInfo api = pmgr.getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA);
				if( api.metaData != null ) ret = api.metaData.getString(key);
			}
		} catch(PackageManager.NameNotFoundException e) {
		}
		if(ret==null) {
			ret = "";
		}
		return ret;
	}
	
    /**
     * Names not matched below return "". For example, "mix" gives
     * "brand=...&manufacturer=...&serial=..." built from the Build fields.
     */
    public static String getSystemProperty(String name) {
    	String ret = "";
    	if( name.equals("version") ) {
    		ret = android.os.Build.VERSION.RELEASE;
    	}
    	else if( name.equals("model") ) {
    		ret = android.os.Build.MODEL;
    	}
    	else if( name.equals("name") ) {
    		ret = android.os.Build.USER;
    	}
    	else if( name.equals("mac_address") ) {
    		ret = getMACAddress();
    	}
    	else if( name.equals("uuid") ) {
    		ret = getUUID();
    	}
    	else if( name.equals("androidID") ) {
    		ret = getAndroidID();
    	}
    	else if( name.equals("language") ) {
    		ret = Locale.getDefault().getLanguage();
    	}
    	else if( name.equals("country") ) {
    		ret = Locale.getDefault().getCountry();
    	}
    	else if( name.equals("mix") ) {
    		ret = "brand=" + android.os.Build.BRAND
    			+ "&manufacturer=" + android.os.Build.MANUFACTURER
    			+ "&serial=" + android.os.Build.SERIAL;
    	}
    	
    	return ret;
    }

    
    /**
     * Class passed to sendAsAlarm. While it is null, SendLocalNotification returns without doing
     * anything.
     */
    public static Class notificationClass = null;
    /**
     * Default icon resource used when the notification JSON has no "icon".
     */
    public static int notificationIcon = 0;
    public static void InitNotification(Class cls,int icon) {
    	notificationClass = cls;
    	notificationIcon = icon;
    }
    /**
     * Reads a JSON description of the notification. "title" and "text" are required. "id",
     * "userInfo", "fireDate", "secondsAfter", "iconBadgeNumber", "icon" and "sound" are optional.
     * Null or empty input is ignored.
     */
    public static void SendLocalNotification(String jstr) {
    	if( notificationClass != null && jstr != null && jstr.isEmpty() == false ) {
    		LocalNotification anoti = new LocalNotification();
    		try {
	    		JSONObject js = new JSONObject(jstr);
	    		anoti.id = js.optInt("id");
	    		JSONObject jsUInfo = js.optJSONObject("userInfo");
	    		if( jsUInfo != null ) {
	    			anoti.extra = new Bundle();
	    			Iterator<String> i = jsUInfo.keys();
	    			while( i.hasNext() ) {
	    				String key = i.next();
	    				// Each userInfo entry is stored as a string extra, so the receiver reads
	    				// them back with getString.
	    				anoti.extra.putString(key,jsUInfo.getString(key));
	    			}
	    		}
	    		// fireDate is in seconds and when is in milliseconds. A missing fireDate reads as
	    		// 0, which leads to the relative delay below. For example, {"secondsAfter":60}
	    		// with no fireDate calls setSecondsAfter(60).
	    		anoti.when = js.optLong("fireDate") * 1000;
	    		if( anoti.when == 0 ) {
	    			anoti.setSecondsAfter(js.optInt("secondsAfter"));
	    		}
	    		// The fallback keeps LocalNotification's own default when the key is absent.
	    		anoti.iconNumber = js.optInt("iconBadgeNumber",anoti.iconNumber);
	    		anoti.icon = js.optInt("icon",notificationIcon);
	    		anoti.title = js.getString("title");
	    		anoti.text = js.getString("text");
	    		if( js.has("sound") ) {
	    			anoti.sound = Uri.parse(js.getString("sound"));
	    		}
    		}
    		catch( JSONException ex ) {
    			// A missing title or text, or malformed JSON, ends here, so a half-filled
    			// notification is never scheduled.
    			Log.w(TAG,"SendLocalNotification() json err:" + ex.getMessage());
    			ex.printStackTrace();
    			return;
    		}
    		// Scheduling happens only after every field has parsed.
    		anoti.sendAsAlarm(Cocos2dxActivity.getContext(),notificationClass);
    	}
    }
    
    public static void CancelLocalNotification(int id) {
    	// Uses the same id that was given in the "id" field when the notification was sent.
    	LocalNotification.Cancel(Cocos2dxActivity.getContext(),id);
    }
    
    public static void CancelAllLocalNotification(int idMax) {
    	// idMax is handed to LocalNotification.CancelAll unchanged.
    	LocalNotification.CancelAll(Cocos2dxActivity.getContext(),idMax);
    }
}
