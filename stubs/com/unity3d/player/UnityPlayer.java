/*
 * Stand-in for Unity's player (Unity is the host program and is not rebuilt here). It holds the
 * current activity and writes each message sent to the game as one log line, tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
