/*
 * Main game activity: it loads the native libraries and registers social and SDK listeners with
 * the shared ActivityEventDispatcher. In onCreate it also sets up IAP and notifications. Every
 * later lifecycle callback, activity result and back press is forwarded to that dispatcher, and
 * IAP also receives results and the destroy event. The GL view it builds carries a stencil buffer.
 */
package com.drasano.fishepic;

import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.drasano.ActivityEventDispatcher;
import com.drasano.IAP;
import com.drasano.SWavesHelper;
import com.drasano.sdk.Facebook;
import com.drasano.sdk.SDK;
import com.drasano.sdk.Tango;

import me.tango.fishepic.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class HelloCpp extends Cocos2dxActivity {
	static final String	TAG = "HelloCpp";
            
    static {
        // Loaded in the static initializer, so both native libraries are in place before any
        // method of this activity runs.
        System.loadLibrary("tango_sdk");
        System.loadLibrary("cocos2dcpp");
    }
      
    @Override
   	protected void onCreate(Bundle savedInstanceState){
           super.onCreate(savedInstanceState);
        
    	Crashlytics.start(this);
        // add your extensions here!!
    	ActivityEventDispatcher dispatcher = ActivityEventDispatcher.Instance();
    	// Facebook.instance() builds the singleton here on the UI thread, which also creates the
    	// static status callback and handler that Facebook's static methods rely on.
    	dispatcher.addSocialDelegate(Facebook.instance());
    	dispatcher.addSocialDelegate(Tango.instance());
    	dispatcher.addListener(SDK.ChartboostImpl.instance());
    	dispatcher.addListener(new SDK.AdjustImpl());
        dispatcher.addListener(SDK.BrireVioDelegate.instance());
    	// Called only after every delegate and listener above has been added, so all of them are
    	// registered when it runs.
    	dispatcher.onCreate(savedInstanceState);

    	// Facebook key hash and IAP
    	Facebook.keyHash(SWavesHelper.getPackageValue("id"));
    	IAP.instance().onCreate(getResources().getString(R.string.iap_public_key));
    	
    	// notification, need icon
    	SWavesHelper.InitNotification(this.getClass(), R.drawable.icon);
   	}
       
    @Override
    protected void onStart() {
    	super.onStart();
    	ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Start);
    }
       
    @Override
	protected void onStop() {
    	super.onStop();
    	ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Stop);
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Pause);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Resume);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The dispatcher writes into the same bundle after the superclass has filled it.
    	ActivityEventDispatcher.Instance().onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	ActivityEventDispatcher.Instance().onActivityResult(requestCode, resultCode, data);
    	// Both the dispatcher and IAP receive every result, whatever the request code.
    	IAP.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override 
    protected void onDestroy() {
    	// Destroy reaches the dispatcher and IAP before the superclass tears the activity down.
    	ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Destroy);
    	IAP.instance().onDestroy();
    	
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    	// The dispatcher sees the back key first; the default back action runs only when it
    	// returns false.
    	if(!ActivityEventDispatcher.Instance().onKeyPressed(ActivityEventDispatcher.KeyType.Back))
    		super.onBackPressed();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// HelloCpp should create stencil buffer
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	return glSurfaceView;
    }
}
