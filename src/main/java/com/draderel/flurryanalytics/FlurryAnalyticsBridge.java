/*
 * Forwards analytics calls from Unity to the Flurry SDK through static methods that share one
 * cached activity and a debug flag. Nearly every method writes a debug line through log, then
 * posts the SDK call onto the Unity activity's UI thread, so it returns before Flurry is called.
 * getUnityActivity fills the cached activity on its first non-null read, and each posted runnable
 * reads that field directly. Event parameters arrive as a JSON object string, which mapFromJSON
 * turns into a string map. _initialized turns true only once startSession's posted work has run,
 * so getInitialized can still read false right after startSession returns.
 */
package com.draderel.flurryanalytics;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryAnalyticsBridge {

	/**
	 * Filled on the first call to getUnityActivity that finds a non-null activity and never
	 * refreshed, so later changes to UnityPlayer.currentActivity are not seen here.
	 */
	private static Activity _unityActivity;
	public static Activity getUnityActivity() {
		
		// While currentActivity is still null nothing is stored, so the next call tries again.
		if(_unityActivity == null) {
			_unityActivity = UnityPlayer.currentActivity;
		}
		
		return _unityActivity;
	}
	
	private static boolean _initialized = false;
	public static boolean getInitialized() { return _initialized; }
	
	/**
	 * Gates only this class's Log.i output; setDebugLogsEnabled also switches Flurry's own
	 * logging, while assigning this field directly does not.
	 */
	public static boolean debugLogsEnabled = false;
	
	public static void startSession(final String apiKey) {

		log("startSession");
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				// init runs before onStartSession inside the same runnable, so the session opens
				// with the key already supplied.
				FlurryAgent.init(_unityActivity, apiKey);
				FlurryAgent.onStartSession(_unityActivity);
				_initialized = true;
			}
		});
	}
	
	public static void endSession() {
		log("endSession");
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.onEndSession(_unityActivity);
			}
		});
	}
	
	public static void logEvent(final String eventName) {
		log("logEvent: " + eventName);
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.logEvent(eventName);
			}
		});
	}
	
	public static void logEventWithParams(final String eventName, final String jsonParams) {
		log("logEventWithParams");
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				// mapFromJSON returns null for an empty or unparsable string, and that null is
				// handed straight to FlurryAgent.logEvent.
				FlurryAgent.logEvent(eventName, mapFromJSON(jsonParams));
			}
		});
	}
	
	public static void logTimedEvent(final String eventName) {
		log("logTimedEvent: " + eventName);
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				// The true flag makes this a timed event; endTimedEvent with the same name closes
				// it.
				FlurryAgent.logEvent(eventName, true);
			}
		});
	}
	
	public static void logTimedEventWithParams(final String eventName, final String jsonParams) {
		log("logEventWithParams");
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.logEvent(eventName, mapFromJSON(jsonParams), true);
			}
		});
	}
	
	public static void endTimedEvent(final String eventName) {
		log("endTimedEvent: " + eventName);
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.endTimedEvent(eventName);
			}
		});
	}
	
	public static void onError(final String errorId, final String message, final String errorClass) {
		log("onError: " + message);
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.onError(errorId, message, errorClass);
			}
		});
	}
	
	public static void onPageView() {
		log("onPageView");
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.onPageView();
			}
		});
	}
	
	public static void setUserId(final String userId) {
		log("setUserId: " + userId);
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.setUserId(userId);
			}
		});
	}
	
	public static void setAge(final int age) {
		log("setAge: " + age);
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.setAge(age);
			}
		});
	}
	
	public static void setGender(final int gender) {
		log("setGender: " + gender);
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				// Unity passes gender as an int; 0 and 1 become the same byte values, and any
				// other value, such as 2 or -5, becomes -1.
				switch(gender) {
				case 0: FlurryAgent.setGender((byte) 0); break;
				case 1: FlurryAgent.setGender((byte) 1); break;
				default: FlurryAgent.setGender((byte) -1); break;
				}
			}
		});
	}
	
	public static void setContinueSessionMillis(final long milliseconds) {
		log("setContinueSessionMillis");
		getUnityActivity().runOnUiThread( new Runnable() {
			public void run() {
				FlurryAgent.setContinueSessionMillis(milliseconds);
			}
		});
	}
	
	/**
	 * Calls the SDK on the caller's thread instead of posting to the UI thread as most methods
	 * here do.
	 */
	public static void setCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
		FlurryAgent.setCaptureUncaughtExceptions(captureUncaughtExceptions);
	}
	
	public static void setDebugLogsEnabled(boolean enabled) {
		debugLogsEnabled = enabled;
		FlurryAgent.setLogEnabled(enabled);
	}
	
	/**
	 * Returns null for null or empty input or for text that is not a JSON object; otherwise each
	 * key whose value getString can read, for example {"mode":"hard","map":"a1"} gives two
	 * entries.
	 */
	private static Map<String, String> mapFromJSON(String jsonString) {
		
		if(jsonString == null || jsonString.length() == 0) {
			return null;
		}
		
		Map<String, String> paramMap = new HashMap<String, String>();
		
		JSONObject obj = null;

		try { 
			obj = new JSONObject(jsonString); 
		} catch (JSONException e) {
			log("Failed to parse paramters as JSON");
			return null;
		}
		
		@SuppressWarnings("unchecked")
		Iterator<String> iter = obj.keys();
		while(iter.hasNext()) {
			String key = iter.next();
			String value = null;
			// A key whose read throws is logged and skipped, so the map can hold fewer entries
			// than the object, or be empty rather than null.
			try {
				value = obj.getString(key);
				paramMap.put(key, value);
			}
			catch(JSONException e) {
				log("Failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage());
			}
		}
		
		return paramMap;
	}
	
	/**
	 * Writes under the "FlurryAnalytics" tag only while debugLogsEnabled is true.
	 */
	private static void log(String message) {
		if(debugLogsEnabled) {
			Log.i("FlurryAnalytics", message);
		}
	}
}
