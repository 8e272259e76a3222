/*
 * Drives ChartboostBridgeAndroid against this program's Chartboost class and checks the callback
 * strings the bridge sends to Unity. In that class a shown ad is an alert dialog with Open as the
 * positive button and Close as the negative one. Each test first starts a session and drains the
 * looper, so every message list begins with onInitFinished(true) unless the log is cleared. When
 * autoCacheAds is set, Chartboost re-caches a location as soon as it is shown. That is why a
 * didCache callback can come again during a show.
 */
package com.draderel.unityplugin.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.draderel.UnityMessages;
import com.draderel.unityutilities.UnityPluginActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChartboostBridgeAndroidTest {

	/**
	 * Prefix of every message the bridge sends to Unity, followed by the callback name and its
	 * location.
	 */
	private static final String UNITY = "ChartboostBridgeReceiver.callback_";

	private ActivityController<UnityPluginActivity> controller;
	private final ChartboostBridgeAndroid bridge = new ChartboostBridgeAndroid();

	@Before
	public void startSession() {
		controller = Robolectric.buildActivity(UnityPluginActivity.class).setup();
		bridge.startSession("APP_ID", "APP_SIGNATURE", "2019.4", true);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a button on the newest dialog, which is the ad the last show opened, then drains the
	 * looper so the resulting callbacks arrive before the assertions.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void startSessionSendsInitFinishedAndLifecycleCallsReachTheSdk() {
		assertEquals(Arrays.asList(UNITY + "onInitFinished(true)"), UnityMessages.sent());
		ShadowLog.clear();
		// Clearing the log first means the Chartboost tag then holds only the lines these three
		// lifecycle steps write.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("onPause", "onStop", "onDestroy"), UnityMessages.logged("Chartboost"));
	}

	@Test
	public void cachedInterstitialIsShownAndOpenSendsClick() {
		bridge.cacheInterstitial("Main Menu");
		idle();
		assertTrue(bridge.hasCachedInterstitial("Main Menu"));
		bridge.showInterstitial("Main Menu");
		idle();
		press(AlertDialog.BUTTON_POSITIVE);
		// The second didCacheInterstitial comes from the re-cache inside showInterstitial. Open,
		// the positive button, gives didClick and then didDismiss, with no didClose.
		assertEquals(Arrays.asList(UNITY + "onInitFinished(true)", UNITY + "didCacheInterstitial(Main Menu)",
				UNITY + "didCacheInterstitial(Main Menu)", UNITY + "didDisplayInterstitial(Main Menu)",
				UNITY + "didClickInterstitial(Main Menu)", UNITY + "didDismissInterstitial(Main Menu)"), UnityMessages.sent());
	}

	@Test
	public void showingWithNothingCachedFailsToLoad() {
		bridge.showInterstitial("Nowhere");
		bridge.showRewardedVideo("Nowhere");
		idle();
		// Neither location was cached, so each show fails at once with NO_AD_FOUND and opens no
		// dialog.
		assertEquals(Arrays.asList(UNITY + "onInitFinished(true)", UNITY + "didFailToLoadInterstitial(Nowhere)",
				UNITY + "didFailToLoadRewardedVideo(Nowhere)"), UnityMessages.sent());
	}

	@Test
	public void rewardedVideoClosedWithCloseCompletesClosesAndDismisses() {
		bridge.cacheRewardedVideo("Level End");
		idle();
		ShadowLog.clear();
		bridge.showRewardedVideo("Level End");
		idle();
		press(AlertDialog.BUTTON_NEGATIVE);
		// The clear dropped onInitFinished and the first cache message. The didCacheRewardedVideo
		// left here therefore comes from the re-cache during the show. Close then reports
		// completion, close and dismiss in that order.
		assertEquals(Arrays.asList(UNITY + "didCacheRewardedVideo(Level End)", UNITY + "willDisplayVideo(Level End)",
				UNITY + "didDisplayRewardedVideo(Level End)", UNITY + "didCompleteRewardedVideo(Level End)",
				UNITY + "didCloseRewardedVideo(Level End)", UNITY + "didDismissRewardedVideo(Level End)"),
				UnityMessages.sent());
	}

	@Test
	public void interstitialIsNotShownWhenTheDelegateSaysNo() {
		// Chartboost.showInterstitial returns before removing the ad or opening a dialog when
		// shouldDisplayInterstitial is false. The test expects exactly that: the ad stays cached
		// and no dialog appears.
		bridge.delegate_shouldDisplayInterstitial = false;
		bridge.cacheInterstitial("Pause");
		bridge.showInterstitial("Pause");
		idle();
		assertTrue(bridge.hasCachedInterstitial("Pause"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(UnityMessages.sent().contains(UNITY + "didDisplayInterstitial(Pause)"));
	}
}
