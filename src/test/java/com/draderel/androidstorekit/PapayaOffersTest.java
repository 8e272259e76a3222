/*
 * Checks PapayaOffers on both sides of init. Before init, show and queryUserCredit write no
 * PPYOffers log lines and deliver no credit. After init, a credit query answers 0 on the main
 * looper, and cancelQueries stops an answer that is still queued.
 */
package com.draderel.androidstorekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.draderel.unityutilities.UnityPluginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PapayaOffersTest {

	@Test
	public void showAndCreditWaitForInitThenCreditIsZeroUnlessCancelled() {
		Activity activity = Robolectric.buildActivity(UnityPluginActivity.class).setup().get();
		final List<Integer> credits = new ArrayList<Integer>();

		PapayaOffers.show();
		PapayaOffers.queryUserCredit(credits::add);
		// Drains the main looper so that any credit answer posted before init would already have
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(credits.isEmpty());
		assertTrue(ShadowLog.getLogsForTag("PPYOffers").isEmpty());

		PapayaOffers.init(activity);
		PapayaOffers.show();
		// One line comes from initWithConfig and one from show, since PPYOffers writes one log
		// line in each.
		assertEquals(2, ShadowLog.getLogsForTag("PPYOffers").size());
		PapayaOffers.queryUserCredit(credits::add);
		PapayaOffers.cancelQueries();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(credits.isEmpty());

		PapayaOffers.queryUserCredit(credits::add);
		// The answer is posted rather than delivered inline, so the list stays empty until the
		// looper is drained.
		assertTrue(credits.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(0), credits);
	}
}
