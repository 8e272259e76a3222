/*
 * Checks the FlurryAgent calls that FlurryAnalyticsBridge makes, read back as FlurryAgent log
 * lines in the form call(arg, ...). Starting a session inits with the key and then starts the
 * session. Event parameters arrive as a map parsed from JSON, or as null when the text is not
 * JSON. Gender is passed as 0 or 1, and any other value becomes -1.
 */
package com.draderel.flurryanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draderel.UnityMessages;
import com.draderel.unityutilities.UnityPluginActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryAnalyticsBridgeTest {

	@Before
	public void startActivity() {
		Robolectric.buildActivity(UnityPluginActivity.class).setup();
	}

	@Test
	public void startSessionInitsWithTheKeyAndStartsTheSession() {
		FlurryAnalyticsBridge.startSession("FLURRY_KEY");
		List<String> calls = UnityMessages.logged("FlurryAgent");
		assertEquals(2, calls.size());
		// The Context argument prints as an object string that differs between runs, so only the
		// two ends of the init line are matched.
		assertTrue(calls.get(0), calls.get(0).startsWith("init(") && calls.get(0).endsWith(", FLURRY_KEY)"));
		assertTrue(calls.get(1), calls.get(1).startsWith("onStartSession("));
		assertTrue(FlurryAnalyticsBridge.getInitialized());
	}

	@Test
	public void eventParametersAreTheJsonObjectOrNull() {
		FlurryAnalyticsBridge.logEventWithParams("level_end", "{\"mode\":\"easy\"}");
		FlurryAnalyticsBridge.logTimedEventWithParams("level_end", "not json");
		// The timed event is still logged when its parameters don't parse, with null in place of
		// the map and timed set to true.
		assertEquals(Arrays.asList("logEvent(level_end, {mode=easy})", "logEvent(level_end, null, true)"), UnityMessages.logged("FlurryAgent"));
	}

	@Test
	public void genderPassesZeroAndOneAndAnythingElseAsMinusOne() {
		FlurryAnalyticsBridge.setGender(0);
		FlurryAnalyticsBridge.setGender(1);
		FlurryAnalyticsBridge.setGender(2);
		assertEquals(Arrays.asList("setGender(0)", "setGender(1)", "setGender(-1)"), UnityMessages.logged("FlurryAgent"));
	}
}
