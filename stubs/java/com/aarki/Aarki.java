/*
 * Plain stand-in of the Aarki ad SDK (ad services are not rebuilt): it keeps the registered app,
 * user and reward listener, and answers an ad request as a network with no ad to show.
 */
package com.aarki;

import android.app.Activity;

public class Aarki {
	public enum Status { OK, NotAvailable }

	public interface AarkiListener {
		void onFinished(Status status);
	}

	public interface RewardListener {
		void onFinished(String placementId, int reward);
	}

	public static String clientSecurityKey = null;
	public static String userId = null;
	public static RewardListener rewardListener = null;
	public static String lastShown = null;

	public static void registerApp(Activity activity, String key) {
		clientSecurityKey = key;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void setRewardListener(RewardListener listener) {
		rewardListener = listener;
	}

	public static void showInterstitialAd(Activity activity, String placementId, AarkiListener listener) {
		lastShown = "interstitial:" + placementId;
		listener.onFinished(Status.NotAvailable);
	}

	public static void showAds(Activity activity, String placementId, AarkiListener listener) {
		lastShown = "offers:" + placementId;
		listener.onFinished(Status.NotAvailable);
	}
}
