/*
 * Fans Android activity lifecycle events, key presses, activity results and saved state out to
 * registered listeners through one lazily created shared instance. Ordinary listeners receive
 * every callback. All social delegates receive onCreate, but only the one chosen by name receives
 * the rest. Listeners override only the hooks they need, since every default does nothing or
 * returns false.
 */
package com.drasano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ActivityEventDispatcher {
	
	static ActivityEventDispatcher _inst = null;
	public static final String Tag = "ActivityEventDispatcher";
	
	public enum EventType {
		Destroy,
		Start,
		Stop,
		Pause,
		Resume
	}
	
	public enum KeyType {
		Back,
		Menu
	}
	/**
	 * Every hook defaults to a no-op. Returning true from onKeyPressed marks the key as consumed,
	 * and getName is what setSocialDelegateWithName matches against.
	 */
	public static abstract class Listener {
		public void onCreate(Bundle savedInstanceState) {	}
		public boolean onKeyPressed(KeyType key) { return false; }
		public void onEvent(EventType e) { }
		public void onActivityResult(int requestCode, int resultCode, Intent data) {	}
		public void onSaveInstanceState(Bundle outState) {	}
		public String getName() { return ""; }
	}
	
	public static Cocos2dxActivity GetActivity() {
		return (Cocos2dxActivity)Cocos2dxActivity.getContext();
	}
	public static Context GetContext() {
		return Cocos2dxActivity.getContext();
	}
	public static ActivityEventDispatcher Instance() {
		if( _inst == null ) {
			_inst = new ActivityEventDispatcher();
		}
		return _inst;
	}

	public  ArrayList<Listener> _listeners = new ArrayList<ActivityEventDispatcher.Listener>();
	public  ArrayList<Listener> _socialDelegates = new ArrayList<ActivityEventDispatcher.Listener>();
	public  Listener _socialDelegate = null;
	
	public void addListener(Listener l) {	
		_listeners.add(l);
	}
	public void addSocialDelegate(Listener l) {
		if( l != null ) {
			_socialDelegates.add(l);
		}
	}
	public void setSocialDelegate(Listener l) {
		_socialDelegate = l;
	}
	/**
	 * A null name or an empty delegate list clears the active delegate. A name that matches no
	 * registered delegate leaves the current one in place, and when names repeat the earliest
	 * registered delegate wins.
	 */
	public void setSocialDelegateWithName(String name) {
		if( name != null && !_socialDelegates.isEmpty() ) {
			for( Listener l : _socialDelegates ) {
				if( l.getName().equals(name) ) {
					setSocialDelegate(l);
					return;
				}
			}
			// No delegate with that name: keep the current one
			return;
		} 
		setSocialDelegate(null);
	}
	
	public static void SetSocialDelegateWithName(String name) {	
		Instance().setSocialDelegateWithName(name);
	}
	
	/**
	 * Every registered social delegate gets onCreate, not just the active one, so each can
	 * initialise before any is chosen.
	 */
	public void onCreate(Bundle savedInstanceState) {
		for( Listener l : _listeners ) {
			l.onCreate(savedInstanceState);
		}
		for( Listener l : _socialDelegates ) {
			l.onCreate(savedInstanceState);
		}
	}
	public void onEvent(EventType e) {
		for( Listener l : _listeners ) {
			l.onEvent(e);
		}
		if( _socialDelegate != null ) {
			_socialDelegate.onEvent(e);
		}
	}
	
	/**
	 * Unlike onEvent, the active delegate is called before the listeners here and in
	 * onSaveInstanceState.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		if( _socialDelegate != null ) {
			_socialDelegate.onActivityResult(requestCode, resultCode, data);
		}
		for( Listener l : _listeners ) {
			l.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
		if( _socialDelegate != null ) {
			_socialDelegate.onSaveInstanceState(outState);
		}
		for( Listener l : _listeners ) {
			l.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Listeners are asked in registration order, and the first to return true stops dispatch. The
	 * active delegate is asked only when no listener consumed the key, and its answer becomes the
	 * result.
	 */
	public boolean onKeyPressed(KeyType key) {
		boolean yes = false;
		for( Listener l : _listeners ) {
			if( l.onKeyPressed(key) ) {
				return true;
			}
		}
		if( _socialDelegate != null ) {
			yes = _socialDelegate.onKeyPressed(key);
		}
		return yes;
	}
}
