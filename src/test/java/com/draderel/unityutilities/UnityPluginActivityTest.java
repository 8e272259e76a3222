/*
 * Checks that UnityPluginActivity, once created, is what both its getCurrent and
 * UnityPlayer.currentActivity return. It also checks that the activity forwards each lifecycle
 * step and activity result to every added plugin. A plugin added twice still receives each call
 * only once. Recording plugins store the name of every callback so that the orders can be compared
 * as lists.
 */
package com.draderel.unityutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginActivityTest {

	/**
	 * Stores one entry per callback, with the request and result codes for a result, in the order
	 * the calls arrive.
	 */
	static class RecordingPlugin extends BaseUnityPlugin {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onStart() {
			calls.add("start");
		}

		@Override
		public void onResume() {
			calls.add("resume");
		}

		@Override
		public void onPause() {
			calls.add("pause");
		}

		@Override
		public void onStop() {
			calls.add("stop");
		}

		@Override
		public void onDestroy() {
			calls.add("destroy");
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			calls.add("result " + requestCode + " " + resultCode);
		}
	}

	@Test
	public void passesEachLifecycleCallAndResultToEachRegisteredPluginOnce() {
		ActivityController<UnityPluginActivity> controller = Robolectric.buildActivity(UnityPluginActivity.class).create();
		UnityPluginActivity activity = controller.get();
		assertSame(activity, UnityPluginActivity.getCurrent());
		assertSame(activity, UnityPlayer.currentActivity);

		RecordingPlugin first = new RecordingPlugin();
		RecordingPlugin second = new RecordingPlugin();
		activity.addPlugin(first);
		// The duplicate add must not double any call: first.calls is held to the same list as
		// second.calls.
		activity.addPlugin(first);
		activity.addPlugin(second);
		controller.start().resume();
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
		controller.pause().stop().destroy();

		// RESULT_OK is -1, which is why the result entry reads 5 -1.
		List<String> expected = Arrays.asList("start", "resume", "result 5 -1", "pause", "stop", "destroy");
		assertEquals(expected, first.calls);
		assertEquals(expected, second.calls);
	}
}
