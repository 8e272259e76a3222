package com.draderel.unityutilities;

import android.app.Activity;
import android.content.Intent;

/**
 * A plug-in that UnityPluginActivity tells of its lifecycle once it is registered with addPlugin.
 * Each call does nothing here; a plug-in overrides what it needs.
 */
public class BaseUnityPlugin {

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
