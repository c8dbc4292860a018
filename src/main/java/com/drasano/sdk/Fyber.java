/*
 * Connects the SponsorPay rewarded-video SDK to native game code. Init registers the shared
 * instance with the activity event dispatcher and starts SponsorPay on the UI thread. ShowAd asks
 * for an engagement, with the same instance acting as both offer listener and currency listener.
 * When offers are available and native code reports it is ready, the offer activity is launched
 * under request code 1234, and its result is mapped to state codes in onActivityResult. State
 * changes and coin rewards are reposted to the GL thread before they reach the native callbacks.
 */
package com.drasano.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.drasano.ActivityEventDispatcher;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

public class Fyber 
	extends ActivityEventDispatcher.Listener
	implements SPBrandEngageRequestListener
			 , SPCurrencyServerListener
{
	public static final String Tag = "Fyber";
	
	/**
	 * State codes passed to the native OnChangeState through onChangeState.
	 */
	public static final int Start = 1;
	public static final int Exit = 2;
	public static final int Ready = 3;
	public static final int Cancelled = 4;
	public static final int Complete = 5;
	public static final int NotAvailable = 6;
	public static final int Interrupted = 7;
	
	private static Fyber instance;
	/**
	 * Created lazily on first use, so the dispatcher listener and both SponsorPay listeners are
	 * the same object.
	 */
	public static Fyber getInstance() {
		if(instance == null) {
			instance = new Fyber();
		}
		
		return instance;
	}
	
	/**
	 * SponsorPay and activity callbacks arrive off the GL thread, so this method and onChangeState
	 * repost to the GL thread before calling into native code.
	 */
	private void onReward(final int rewardAmount, final String currency) {
		ActivityEventDispatcher.GetActivity().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				OnReward(rewardAmount, currency);
			}
		});
	}
	
	private static void onChangeState(final int state) {
		ActivityEventDispatcher.GetActivity().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				OnChangeState(state);
			}
		});
	}
	
	public static native boolean isReadyForAd();
	
	public static native boolean OnChangeState(int stateCode);
	public static native void OnReward(int coins, String currency);
	
	public static void Init(final String appId, final String userId, final String secureToken) {
		ActivityEventDispatcher.Instance().addListener(Fyber.getInstance());
		
		ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(Tag, "Fyber, Init");
				SponsorPay.start(appId, userId, secureToken, ActivityEventDispatcher.GetActivity());
			}
		});
	}
	
	public static void ShowAd(String id, String type) {
		ActivityEventDispatcher.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(Tag, "Fyber, ShowAd");
				SponsorPayPublisher.getIntentForMBEActivity(ActivityEventDispatcher.GetActivity(), Fyber.getInstance(), Fyber.getInstance());
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.drasano.ActivityEventDispatcher.Listener#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1234 matches the request code given to startActivityForResult below. Other requests, and
		// results that are not RESULT_OK, are ignored, and a status other than the three checked
		// sends no state change.
		if(requestCode == 1234 && resultCode == Activity.RESULT_OK) {

			String status = data.getStringExtra("ENGAGEMENT_STATUS");

			if (status.equals("CLOSE_ABORTED")) {//关闭
				onChangeState(Fyber.Exit);
			} else if (status.equals("ERROR")) {//错误
				onChangeState(Fyber.Interrupted);
			} else if (status.equals("CLOSE_FINISHED")) {//完成
				onChangeState(Fyber.Complete);
			}
		}
	}
	// ---------- SPBrandEngageRequestListener ----------
	@Override
	public void onSPBrandEngageError(String message) {
		Log.i(Tag, "Fyber rewarded video error : " + message);
		onChangeState(Fyber.Interrupted);
	}

	@Override
	public void onSPBrandEngageOffersAvailable(Intent offerIntent) {
		Log.i(Tag, "Fyber rewarded video available, Intent : " + offerIntent);
		// The offer is launched only when native code agrees. Otherwise the offers are dropped and
		// no state change is sent.
		if(isReadyForAd()) {
			Log.i(Tag, "Fyber show");
			onChangeState(Fyber.Start);
			ActivityEventDispatcher.GetActivity().startActivityForResult(offerIntent, 1234);
		}
	}

	@Override
	public void onSPBrandEngageOffersNotAvailable() {
		Log.i(Tag, "Fyber rewarded video not available");
		onChangeState(Fyber.NotAvailable);
	}
	// ---------- SPCurrencyServerListener ----------
	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
		Log.i(Tag, "Fyber get reward :" + response.getDeltaOfCoins() + " id:" + response.getCurrencyId() + "name:" + response.getCurrencyName());
		// The coin delta is narrowed to int before it is handed to native code.
		onReward((int)response.getDeltaOfCoins(), response.getCurrencyName());
	}

	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
		// Currency errors are only logged, so native code gets neither a reward nor a state
		// change.
		Log.i(Tag, "Fyber get reward error : " + response.getErrorMessage());
	}
}
