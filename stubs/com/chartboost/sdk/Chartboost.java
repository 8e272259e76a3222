/*
 * Stand-in for the Chartboost ad SDK (an ad service: not rebuilt here). There is no ad server: a
 * cached ad is a mark held in memory for its location, and showing one opens a plain placeholder
 * dialog, titled with the location, whose Close and Open buttons end the ad as a person would.
 * Settings and lifecycle calls are kept or logged, tag "Chartboost".
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {

	public enum CBPIDataUseConsent {
		YES_BEHAVIORAL, NO_BEHAVIORAL
	}

	public enum CBFramework {
		CBFrameworkUnity
	}

	private static final String TAG = "Chartboost";

	private static Activity activity;
	private static ChartboostDelegate delegate = new ChartboostDelegate() {
	};
	private static boolean autoCacheAds = false;
	private static final Set<String> interstitials = new HashSet<String>();
	private static final Set<String> rewardedVideos = new HashSet<String>();

	private Chartboost() {
	}

	public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
		Log.i(TAG, "setPIDataUseConsent(" + consent + ")");
	}

	public static void startWithAppId(Activity startActivity, String appId, String appSignature) {
		activity = startActivity;
		Log.i(TAG, "startWithAppId(" + appId + ", " + appSignature + ")");
	}

	public static void setFramework(CBFramework framework, String version) {
		Log.i(TAG, "setFramework(" + framework + ", " + version + ")");
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate) {
		delegate = chartboostDelegate;
	}

	public static void setAutoCacheAds(boolean autoCache) {
		autoCacheAds = autoCache;
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		Log.i(TAG, "setLoggingLevel(" + level + ")");
	}

	public static void onCreate(Activity activity) {
		Log.i(TAG, "onCreate");
	}

	public static void onStart(Activity activity) {
		Log.i(TAG, "onStart");
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy");
	}

	/**
	 * Here the cache completes at once on the calling thread, and didCacheInterstitial runs before
	 * the method returns. The Chartboost SDK instead loads the ad over the network and reports
	 * didCacheInterstitial later.
	 */
	public static void cacheInterstitial(String location) {
		if (delegate.shouldRequestInterstitial(location)) {
			interstitials.add(location);
			delegate.didCacheInterstitial(location);
		}
	}

	public static boolean hasInterstitial(String location) {
		return interstitials.contains(location);
	}

	public static void showInterstitial(final String location) {
		if (!interstitials.contains(location)) {
			delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
			return;
		}
		if (!delegate.shouldDisplayInterstitial(location)) {
			return;
		}
		interstitials.remove(location);
		if (autoCacheAds) {
			cacheInterstitial(location);
		}
		delegate.didDisplayInterstitial(location);
		showPlaceholder(location, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					delegate.didClickInterstitial(location);
				} else {
					delegate.didCloseInterstitial(location);
				}
				delegate.didDismissInterstitial(location);
			}
		});
	}

	public static void cacheRewardedVideo(String location) {
		rewardedVideos.add(location);
		delegate.didCacheRewardedVideo(location);
	}

	public static boolean hasRewardedVideo(String location) {
		return rewardedVideos.contains(location);
	}

	public static void showRewardedVideo(final String location) {
		if (!rewardedVideos.contains(location)) {
			delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
			return;
		}
		if (!delegate.shouldDisplayRewardedVideo(location)) {
			return;
		}
		rewardedVideos.remove(location);
		if (autoCacheAds) {
			cacheRewardedVideo(location);
		}
		delegate.willDisplayVideo(location);
		delegate.didDisplayRewardedVideo(location);
		showPlaceholder(location, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					delegate.didClickRewardedVideo(location);
				} else {
					// With no ad server no reward is set for the location.
					delegate.didCompleteRewardedVideo(location, 0);
					delegate.didCloseRewardedVideo(location);
				}
				delegate.didDismissRewardedVideo(location);
			}
		});
	}

	private static void showPlaceholder(String location, DialogInterface.OnClickListener onButton) {
		new AlertDialog.Builder(activity)
				.setTitle(location)
				.setNegativeButton("Close", onButton)
				.setPositiveButton("Open", onButton)
				.setCancelable(false)
				.show();
	}
}
