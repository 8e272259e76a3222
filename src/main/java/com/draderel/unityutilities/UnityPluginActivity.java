/*
 * Serves as Unity's main activity and passes each lifecycle callback and activity result on to the
 * registered plug-ins, in the order they were added and always after the superclass call. A static
 * reference to the latest created instance lets code that holds no activity reach it.
 */
package com.draderel.unityutilities;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's main activity. It passes its lifecycle calls and activity results on to every
 * registered plug-in.
 */
public class UnityPluginActivity extends UnityPlayerActivity {

	/**
	 * Set in onCreate and not reset in onDestroy.
	 */
	private static UnityPluginActivity current = null;

	/**
	 * A plug-in only receives the calls made after it is added; one added after onStart never gets
	 * that onStart.
	 */
	private final List<BaseUnityPlugin> plugins = new ArrayList<BaseUnityPlugin>();

	/**
	 * The activity created last.
	 */
	public static UnityPluginActivity getCurrent() {
		return current;
	}

	/**
	 * Registers a plug-in once; adding it again changes nothing.
	 */
	public void addPlugin(BaseUnityPlugin plugin) {
		// contains uses equals, which for a plug-in that does not override it means the same
		// object.
		if (!plugins.contains(plugin)) {
			plugins.add(plugin);
		}
	}

	public static void unitySendMessage(String gameObject, String method, String message) {
		// Passes a string to a method on a named Unity game object through Unity's static entry
		// point.
		UnityPlayer.UnitySendMessage(gameObject, method, message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
