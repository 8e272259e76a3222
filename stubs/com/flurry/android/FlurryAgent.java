/*
 * Stand-in for the Flurry analytics SDK (an analytics service that can't be had here). With no
 * server to send to, each call writes one log line, tag "FlurryAgent", naming the call and the
 * arguments it received.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	private static void log(String call, Object... args) {
		StringBuilder line = new StringBuilder(call).append('(');
		for (int i = 0; i < args.length; i++) {
			line.append(i == 0 ? "" : ", ").append(args[i]);
		}
		Log.i(TAG, line.append(')').toString());
	}

	/**
	 * Only logs the call here, whereas the Flurry SDK's init sets up the agent that records
	 * analytics and sends them to Flurry's servers.
	 */
	public static void init(Context context, String apiKey) {
		log("init", context, apiKey);
	}

	public static void onStartSession(Context context) {
		log("onStartSession", context);
	}

	public static void onEndSession(Context context) {
		log("onEndSession", context);
	}

	public static void logEvent(String eventName) {
		log("logEvent", eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		log("logEvent", eventName, parameters);
	}

	public static void logEvent(String eventName, boolean timed) {
		log("logEvent", eventName, timed);
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		log("logEvent", eventName, parameters, timed);
	}

	public static void endTimedEvent(String eventName) {
		log("endTimedEvent", eventName);
	}

	public static void onError(String errorId, String message, String errorClass) {
		log("onError", errorId, message, errorClass);
	}

	public static void onPageView() {
		log("onPageView");
	}

	public static void setUserId(String userId) {
		log("setUserId", userId);
	}

	public static void setAge(int age) {
		log("setAge", age);
	}

	public static void setGender(byte gender) {
		log("setGender", gender);
	}

	public static void setContinueSessionMillis(long milliseconds) {
		log("setContinueSessionMillis", milliseconds);
	}

	public static void setCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
		log("setCaptureUncaughtExceptions", captureUncaughtExceptions);
	}

	public static void setLogEnabled(boolean enabled) {
		log("setLogEnabled", enabled);
	}
}
