package com.draderel.flurryanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draderel.unityutilities.UnityPluginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryAnalyticsBridgeTest {

	@Before
	public void startActivity() {
		Robolectric.buildActivity(UnityPluginActivity.class).setup();
	}

	private static List<String> flurryCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void startSessionInitsWithTheKeyAndStartsTheSession() {
		FlurryAnalyticsBridge.startSession("FLURRY_KEY");
		List<String> calls = flurryCalls();
		assertEquals(2, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("init(") && calls.get(0).endsWith(", FLURRY_KEY)"));
		assertTrue(calls.get(1), calls.get(1).startsWith("onStartSession("));
		assertTrue(FlurryAnalyticsBridge.getInitialized());
	}

	@Test
	public void eventParametersAreTheJsonObjectOrNull() {
		FlurryAnalyticsBridge.logEventWithParams("level_end", "{\"mode\":\"easy\"}");
		FlurryAnalyticsBridge.logTimedEventWithParams("level_end", "not json");
		assertEquals(Arrays.asList("logEvent(level_end, {mode=easy})", "logEvent(level_end, null, true)"), flurryCalls());
	}

	@Test
	public void genderPassesZeroAndOneAndAnythingElseAsMinusOne() {
		FlurryAnalyticsBridge.setGender(0);
		FlurryAnalyticsBridge.setGender(1);
		FlurryAnalyticsBridge.setGender(2);
		assertEquals(Arrays.asList("setGender(0)", "setGender(1)", "setGender(-1)"), flurryCalls());
	}
}
