/*
 * Connects a Unity game to the Chartboost ad SDK on Android. Unity calls instance methods to start
 * the SDK and to cache, check and show interstitials and rewarded videos. Results come back as
 * UnitySendMessage calls to the receiver object, carrying a callback method name and the ad
 * location. startSession stores the credentials and consent and registers this instance with
 * UnityPluginActivity, so the lifecycle overrides forward activity events to Chartboost. It then
 * posts SDK setup to the UI thread and reports callback_onInitFinished at the end. Cache and show
 * calls are posted and return at once, while the has-cached queries ask the SDK synchronously.
 */
package com.draderel.unityplugin.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.draderel.unityutilities.BaseUnityPlugin;
import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

public class ChartboostBridgeAndroid extends BaseUnityPlugin {

	/**
	 * Defaults to true, so every log call writes to logcat until a caller clears it.
	 */
	public boolean debugLogsEnabled = true;
	
	/**
	 * Name of the Unity object that receives every callback; each CALLBACK_ value below is the
	 * method name invoked on it, so renaming one breaks the matching handler on the Unity side.
	 */
	private final String CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME = "ChartboostBridgeReceiver";
	
	// For interstitials
	private final String CALLBACK_didCacheInterstitial = "callback_didCacheInterstitial";
	private final String CALLBACK_didFailToLoadInterstitial = "callback_didFailToLoadInterstitial";
	private final String CALLBACK_didDismissInterstitial = "callback_didDismissInterstitial";
	private final String CALLBACK_didCloseInterstitial = "callback_didCloseInterstitial";
	private final String CALLBACK_didClickInterstitial = "callback_didClickInterstitial";
	private final String CALLBACK_didDisplayInterstitial = "callback_didDisplayInterstitial";
	
	// For rewarded video
	private final String CALLBACK_didDisplayRewardedVideo = "callback_didDisplayRewardedVideo";
	private final String CALLBACK_didCacheRewardedVideo = "callback_didCacheRewardedVideo";
	private final String CALLBACK_didFailToLoadRewardedVideo = "callback_didFailToLoadRewardedVideo";
	private final String CALLBACK_didDismissRewardedVideo = "callback_didDismissRewardedVideo";
	private final String CALLBACK_didCloseRewardedVideo = "callback_didCloseRewardedVideo";
	private final String CALLBACK_didClickRewardedVideo = "callback_didClickRewardedVideo";
	private final String CALLBACK_didCompleteRewardedVideo = "callback_didCompleteRewardedVideo";
	private final String CALLBACK_willDisplayVideo = "callback_willDisplayVideo";

	// For init
	private final String CALLBACK_onInitFinished = "callback_onInitFinished"; 

	/**
	 * Stored by startSession and read later by the posted runnable, which runs after startSession
	 * has returned.
	 */
	private String _appId = "";
	private String _appSignature = "";
	private String _unityVersion = "";
	private boolean _consent = false;
	
	/**
	 * Returned as-is by the delegate's should methods, so a change takes effect the next time the
	 * SDK asks.
	 */
	public boolean delegate_shouldRequestInterstitial = true;
	public boolean delegate_shouldDisplayInterstitial = true;
	public boolean delegate_shouldRequestInterstitialsInFirstSession = true;
	public boolean delegate_shouldDisplayRewardedVideo = true;

	/**
	 * Each did or will callback logs, then forwards only the location string to Unity under its
	 * fixed method name.
	 */
	private ChartboostDelegate delegate = new ChartboostDelegate() {
		
		public void didCacheInterstitial (String location) {
			log("didCacheInterstital");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCacheInterstitial,  location);
		}
	
		public void didClickInterstitial(String location) {
			log("didClickInterstital");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didClickInterstitial,  location);
		}
	
		public void didCloseInterstitial(String location) {
			log("didCloseInterstitial");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCloseInterstitial,  location);
		}
	
		public void didDismissInterstitial(String location) {
			log("didDismissInterstitial");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didDismissInterstitial,  location);
		}
	
		// The error detail appears only in the log; Unity receives just the location.
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError e) {
			log("didFailToLoadInterstitial: " + e.toString());
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didFailToLoadInterstitial,  location);
		}
	
		public void didDisplayInterstitial(String location) {
			log("didDisplayInterstitial");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didDisplayInterstitial,  location);
		}
		
		public boolean shouldDisplayInterstitial(String location) {
			log("shouldDisplayInterstitial");
			return delegate_shouldDisplayInterstitial;
		}
	
		public boolean shouldRequestInterstitial(String location) {
			log("shouldRequestInterstitial");
			return delegate_shouldRequestInterstitial;
		}
	
		public boolean shouldDisplayRewardedVideo(String location) {
			log("shouldDisplayRewardedVideo");
			return delegate_shouldDisplayRewardedVideo;
		}

		public void didDisplayRewardedVideo(String location) {
			log("didDisplayRewardedVideo");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didDisplayRewardedVideo,  location);
		}
	
		public void didCacheRewardedVideo(String location) {
			log("didCacheRewardedVideo: " + location);
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCacheRewardedVideo,  location);
		}
	
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError e) {
			log("didFailToLoadRewardedVideo: location: " + location + " Error: " + e.toString());
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didFailToLoadRewardedVideo,  location);
		}

		public void didDismissRewardedVideo(String location) {
			log("didDismissRewardedVideo");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didDismissRewardedVideo,  location);
		}

		public void didCloseRewardedVideo(String location) {
			log("didCloseRewardedVideo");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCloseRewardedVideo,  location);
		}

		public void didClickRewardedVideo(String location) {
			log("didClickRewardedVideo");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didClickRewardedVideo,  location);
		}

		// The reward amount is not passed on; Unity gets only the location, as with the other
		// callbacks.
		public void didCompleteRewardedVideo(String location, int reward) {
			log("didCompleteRewardedVideo");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCompleteRewardedVideo,  location);
		}
		
		@Override
		public void willDisplayVideo(String location) {
			log("willDisplayVideo");
			UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_willDisplayVideo,  location);
		}
	};
	
	public void startSession(String appId, String appSignature, String unityVersion, boolean consent) {
		log("startSession");
		
		_appId = appId;
		_appSignature = appSignature;
		_unityVersion = unityVersion;
		_consent = consent;
		
		// Ask for the current plugin activity to add this plugin to the list of plugins
		// whom should be notified about on activity changes
		UnityPluginActivity.getCurrent().addPlugin(this);
		
		// All SDK setup runs on the UI thread, and consent is applied before startWithAppId within
		// this runnable.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {

	            // true maps to YES_BEHAVIORAL and false to NO_BEHAVIORAL, so consent is always set
	            // one way or the other.
	            if (_consent) {
	                Chartboost.setPIDataUseConsent(UnityPlayer.currentActivity, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
	            } else {
	            	Chartboost.setPIDataUseConsent(UnityPlayer.currentActivity, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
	            }

	            Chartboost.startWithAppId(UnityPlayer.currentActivity, _appId, _appSignature);
	            Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, _unityVersion);
	            // From here on, SDK events flow through the delegate above to Unity.
	            Chartboost.setDelegate(delegate);
	            Chartboost.setAutoCacheAds(true);
	            
	    		// onCreate and onStart are issued here for the current activity; later lifecycle
	    		// events reach Chartboost through the overrides below, since addPlugin registered
	    		// this instance.
	    		Chartboost.onCreate(UnityPlayer.currentActivity);
	    		Chartboost.onStart(UnityPlayer.currentActivity);
	            
	            Chartboost.setAutoCacheAds(true);
	            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
	            
	            // Sent once every setup call above has returned; the argument is always the string
	            // "true".
	            UnityPlayer.UnitySendMessage(CHARTBOOST_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_onInitFinished, "true");				
			}
		});
	}

	/**
	 * Prefixes each message with the class name and writes it under the "ChartboostAndroidBridge"
	 * tag.
	 */
	private void log(String message) {
		if(debugLogsEnabled)
			Log.i("ChartboostAndroidBridge", "ChartboostBridgeAndroid: " + message);
	}
	
	public void cacheInterstitial(final String location) {
		log("cacheInterstitial");
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
	    		Chartboost.cacheInterstitial(location);
			}
		});
	}

	public void showInterstitial(final String location) {
		log("showInterstitial");
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Chartboost.showInterstitial(location);
			}
		});
	}

	/**
	 * Runs on the caller's thread, so it reflects the cache at call time; a cacheRewardedVideo
	 * that was just posted may not have run yet.
	 */
	public boolean hasCachedRewardedVideo(String location) {
		log("hasCachedRewardedVideo");
		return Chartboost.hasRewardedVideo(location);
	}
	
	/**
	 * The outcome arrives later through didCacheRewardedVideo or didFailToLoadRewardedVideo.
	 */
	public void cacheRewardedVideo(final String location) {
		log("cacheRewardedVideo");
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Chartboost.cacheRewardedVideo(location);
			}
		});
	}
	
	public void showRewardedVideo(final String location) {
		log("showRewardedVideo");
		UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
			public void run() {
				Chartboost.showRewardedVideo(location);
			}
		});
	}

	/**
	 * Same synchronous check as hasCachedRewardedVideo, for interstitials.
	 */
	public boolean hasCachedInterstitial(String location) {
		log("hasCachedInterstitial");
		return Chartboost.hasInterstitial(location);
	}
	
	/**
	 * Each lifecycle override runs the base implementation first, then forwards the same event to
	 * Chartboost with the activity from UnityPluginActivity.getCurrent().
	 */
	public void onStart() {
        super.onStart();
        Chartboost.onStart(UnityPluginActivity.getCurrent());
    }

    public void onResume() {
    	super.onResume();
        Chartboost.onResume(UnityPluginActivity.getCurrent());
    }
    
	public void onPause() {
        super.onPause();
        Chartboost.onPause(UnityPluginActivity.getCurrent());
    }
	
	public void onStop() {
		super.onStop();
		Chartboost.onStop(UnityPluginActivity.getCurrent());
	}
	
	public void onDestroy() {
		super.onDestroy();
		Chartboost.onDestroy(UnityPluginActivity.getCurrent());
	}
}
