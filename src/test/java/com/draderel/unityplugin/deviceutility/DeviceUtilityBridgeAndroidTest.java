/*
 * Checks DeviceUtilityBridgeAndroid against Robolectric's Android in five areas. It covers locale
 * strings, a native popup whose button press reaches Unity, and battery percentage read from the
 * sticky battery broadcast. It also covers clipboard text and image downloads delivered to a
 * callback as a Bitmap. The default locale is captured when each test instance is built and is
 * restored afterwards, because the locale test changes it for the whole JVM.
 */
package com.draderel.unityplugin.deviceutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import com.draderel.UnityMessages;
import com.draderel.unityutilities.UnityPluginActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilityBridgeAndroidTest {

	private final Locale defaultLocale = Locale.getDefault();
	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh activity and bridge.
	 */
	private final Activity activity = Robolectric.buildActivity(UnityPluginActivity.class).setup().get();
	private final DeviceUtilityBridgeAndroid bridge = new DeviceUtilityBridgeAndroid();

	@After
	public void restoreLocale() {
		Locale.setDefault(defaultLocale);
	}

	@Test
	public void localeKeepsTwoLetterCodesWhileUnfilteredLocaleKeepsAll() {
		Locale.setDefault(new Locale("en", "US"));
		assertEquals("en-US", bridge.getLocale());
		Locale.setDefault(new Locale("es", "419"));
		// es-419 keeps only es and fil-PH becomes empty, while en-US stays whole. getLocale keeps
		// only parts that are two letters long, whereas getUnfilteredLocale keeps everything.
		assertEquals("es", bridge.getLocale());
		assertEquals("es-419", bridge.getUnfilteredLocale());
		Locale.setDefault(new Locale("fil", "PH"));
		assertEquals("", bridge.getLocale());
		assertEquals("fil-PH", bridge.getUnfilteredLocale());
	}

	@Test
	public void popupButtonPressSendsCookieAndButtonToUnity() {
		// The first argument, 7, is a cookie that comes back in the message. The test expects
		// 7;-1, where -1 is the platform's BUTTON_POSITIVE value for the pressed button.
		bridge.showNativePopup(7, "Rate us", "Enjoying the game?", "Later", "Yes", null);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("DeviceUtility Receiver._callback_alertViewDidDismissWithButtonIndex(7;-1)"),
				UnityMessages.sent());
	}

	@Test
	public void batteryLevelIsPercentOfScaleOrMinusOneWithoutScale() {
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 200));
		// 45 of a scale of 200 is 22.5 percent, expected as 22, so the fraction is dropped. The
		// next broadcast has no EXTRA_SCALE, and the expected result is then -1.
		assertEquals(22, bridge.getBatteryLevel());
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45));
		assertEquals(-1, bridge.getBatteryLevel());
	}

	@Test
	public void clipboardHoldsTheText() {
		bridge.setDeviceClipBoard("Copied from Unity");
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Copied from Unity", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void downloadedImageReachesCallbackAsBitmapOrNull() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a 3 by 2 PNG in memory; only its width of 3 is checked later.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		// Runs each task's background work inline during execute, so the idle below only has to
		// deliver the results on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final List<Bitmap> received = new ArrayList<Bitmap>();
		try {
			new DeviceUtilityBridgeAndroid.DownloadImageTask(received::add)
					.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png");
			// Nothing serves on port 1 of the loopback address, so this download fails and the
			// callback receives null.
			new DeviceUtilityBridgeAndroid.DownloadImageTask(received::add).execute("http://127.0.0.1:1/icon.png");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The server is stopped in finally, so it goes down even when a download or the idle
			// throws.
			server.stop(0);
		}
		assertEquals(2, received.size());
		assertEquals(3, received.get(0).getWidth());
		assertNull(received.get(1));
	}
}
