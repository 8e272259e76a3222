/*
 * Tests IABBridge end to end under Robolectric. Before each test, a PaidStore is bound in place of
 * the store's billing service and UnityPluginActivity is started. Each test then sets up a bridge
 * with the store's public key, drives it, and compares what it sent to Unity, read through
 * UnityMessages. PaidStore signs purchase JSON with its own RSA key pair, so the signature check
 * passes for purchases signed over that JSON and fails for those signed over other text. The tests
 * idle the main looper before asserting, because the asynchronous work is posted there;
 * ShadowLog.clear drops earlier messages so that only the step under test is compared.
 */
package com.draderel.androidiablibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.draderel.UnityMessages;
import com.draderel.unityutilities.UnityPluginActivity;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * IABBridge as Unity drives it, over the tests' own store: one that takes payment and signs each
 * purchase with a key pair made here.
 */
@RunWith(RobolectricTestRunner.class)
public class IABBridgeTest {

	/**
	 * The action and package match IabHelper.startSetup, so the bridge's binding reaches the
	 * PaidStore.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Every expected message starts with this, in the gameObject.method(message) form that
	 * UnityMessages reads.
	 */
	private static final String UNITY = "AndroidPurchaseBridge_callback.AndroidPurchaseProvider_";

	/**
	 * Runs in the same process as the helper, answers every Bundle call with RESPONSE_CODE 0, and
	 * keeps owned purchases in two maps keyed by product id, in insertion order.
	 */
	static class PaidStore extends IInAppBillingService.Stub {
		final KeyPair keys;
		/**
		 * Returned by isBillingSupported; a test sets it to 3 to make setup fail.
		 */
		int billingSupported = 0;
		final Map<String, String> ownedJson = new LinkedHashMap<String, String>();
		final Map<String, String> ownedSignatures = new LinkedHashMap<String, String>();

		PaidStore() throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			// A new key pair is made for each test, since setUp creates a new store every time.
			keys = generator.generateKeyPair();
		}

		String publicKey() {
			// The encoded RSA public key is in X.509 form, which is what IabHelper decodes with
			// X509EncodedKeySpec.
			return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		}

		String sign(String data) throws Exception {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		}

		/**
		 * The output is predictable from the id; e.g. gems with state 0 gives orderId order-gems,
		 * purchaseToken token-gems and developerPayload payload.
		 */
		static String purchaseJson(String sku, int state) throws Exception {
			return new JSONObject().put("orderId", "order-" + sku).put("productId", sku).put("purchaseState", state)
					.put("developerPayload", "payload").put("purchaseToken", "token-" + sku).toString();
		}

		void own(String sku, int state, boolean signed) throws Exception {
			String json = purchaseJson(sku, state);
			ownedJson.put(sku, json);
			// An unsigned entry still carries a well-formed signature, but over other text, so
			// only the signature check itself can reject it.
			ownedSignatures.put(sku, signed ? sign(json) : sign("something else"));
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return billingSupported;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				// Each requested id gets price $1.00, title "Title id" and description "About id",
				// in the order asked.
				details.add("{\"productId\":\"" + sku + "\",\"price\":\"$1.00\",\"title\":\"Title " + sku
						+ "\",\"description\":\"About " + sku + "\"}");
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			// Robolectric records this sender when the activity starts it, so the test can read
			// its request code.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			// Both lists come from maps filled in the same order, so they stay aligned by index as
			// queryInventory reads them.
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedJson.values()));
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures.values()));
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Example: token-gems gives gems; both entries are removed, and the answer is 0, or 8
			// (which getResponseDesc calls Item not owned) when nothing was owned.
			String sku = purchaseToken.substring("token-".length());
			ownedSignatures.remove(sku);
			return ownedJson.remove(sku) == null ? 8 : 0;
		}
	}

	private PaidStore store;
	private UnityPluginActivity activity;

	@Before
	public void setUp() throws Exception {
		store = new PaidStore();
		// The binding is registered before the activity is built, and setup() then takes the
		// activity through create, start and resume.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		activity = Robolectric.buildActivity(UnityPluginActivity.class).setup().get();
	}

	/** Unity calls the private init through JNI. */
	private IABBridge initializedBridge() throws Exception {
		IABBridge bridge = new IABBridge();
		Method init = IABBridge.class.getDeclaredMethod("init", String.class);
		init.setAccessible(true);
		init.invoke(bridge, store.publicKey());
		// Runs what init posted to the main looper, so its Unity message is sent before the bridge
		// is used.
		idle();
		return bridge;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent purchaseResult(String sku, boolean signed) throws Exception {
		String json = PaidStore.purchaseJson(sku, 0);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signed ? store.sign(json) : store.sign("other"));
	}

	@Test
	public void initSucceedsOnlyWhereBillingIsSupportedAndBound() throws Exception {
		initializedBridge();
		// The second init sees billing unsupported, and the third cannot bind at all; both are
		// expected to send InitFailed.
		store.billingSupported = 3;
		initializedBridge();
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND_ACTION);
		initializedBridge();
		assertEquals(Arrays.asList(UNITY + "InitSuccessful()", UNITY + "InitFailed()", UNITY + "InitFailed()"),
				UnityMessages.sent());
	}

	@Test
	public void productRequestFailsBeforeInitThenListsEachProduct() throws Exception {
		// Without idling, this bridge with no init is expected to report ProductRequestFailed
		// straight away.
		new IABBridge().requestProductInfo("gems;noads", "true;false");
		IABBridge bridge = initializedBridge();
		bridge.requestProductInfo("gems;noads", "true;false");
		idle();
		// The success message is expected as the count, then id, price, title and description for
		// each product, all joined by semicolons.
		assertEquals(Arrays.asList(UNITY + "ProductRequestFailed()", UNITY + "InitSuccessful()",
				UNITY + "ProductRequestSuccessful(2;gems;$1.00;Title gems;About gems;noads;$1.00;Title noads;About noads)"),
				UnityMessages.sent());
	}

	@Test
	public void purchaseEndsPurchasedCancelledOrFailedOnBadSignature() throws Exception {
		IABBridge bridge = initializedBridge();
		bridge.forceUpdateProductList("gems", "true");
		ShadowLog.clear();

		bridge.startPurchase("gems", "payload");
		// The buy intent is expected to be sent with request code 10001; the results below use the
		// same code so the helper accepts them.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Goes through UnityPluginActivity.onActivityResult, which hands the result to each
		// registered plug-in.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, purchaseResult("gems", true));
		bridge.startPurchase("gems");
		// A cancel and then a purchase signed over other text are expected to end as
		// PurchaseFailed with trailing values 2 and 1, in that order.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		bridge.startPurchase("gems");
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, purchaseResult("gems", false));

		assertEquals(Arrays.asList(
				UNITY + "PurchasePurchased(gems;order-gems;" + store.sign(PaidStore.purchaseJson("gems", 0)) + ";payload;token-gems)",
				UNITY + "PurchaseFailed(gems;;;;;2)",
				UNITY + "PurchaseFailed(gems;;;;;1)"), UnityMessages.sent());
	}

	@Test
	public void ownedItemAskedAgainIsRestored() throws Exception {
		store.own("noads", 0, true);
		IABBridge bridge = initializedBridge();
		ShadowLog.clear();
		// Asking for an item that is already owned is expected to return false and send
		// PurchaseRestored with the store's stored signature.
		assertFalse(bridge.startPurchase("noads"));
		String signature = store.ownedSignatures.get("noads");
		assertEquals(Arrays.asList(UNITY + "PurchaseRestored(noads;order-noads;" + signature + ";payload;token-noads)"),
				UnityMessages.sent());
	}

	@Test
	public void finishedConsumablePurchaseIsConsumed() throws Exception {
		store.own("gems", 0, true);
		IABBridge bridge = initializedBridge();
		bridge.forceUpdateProductList("gems;noads", "true;false");
		ShadowLog.clear();
		// The token identifies the purchase for the store, which is expected to drop gems from
		// what it owns.
		bridge.finishPurchase("gems", "order-gems", "token-gems");
		idle();
		assertEquals(Arrays.asList(UNITY + "ConsumeFinished(order-gems;token-gems)"), UnityMessages.sent());
		assertFalse(store.ownedJson.containsKey("gems"));
	}

	@Test
	public void restoreReportsOwnedNonConsumablesRefundsAndWhetherAnythingWasRestored() throws Exception {
		store.own("noads", 0, true);
		store.own("vip", 2, true);
		// vip is owned with state 2, and forged carries a signature over other text; the expected
		// messages leave forged out.
		store.own("forged", 0, false);
		IABBridge bridge = initializedBridge();
		ShadowLog.clear();
		bridge.restoreNonConsumablePurchases("noads;vip;forged", "false;false;false");
		idle();
		String noadsSignature = store.ownedSignatures.get("noads");
		String vipSignature = store.ownedSignatures.get("vip");
		// Left with only the forged entry, the second restore is expected to end with
		// RestoreFinished(1) and no purchase message.
		store.ownedJson.clear();
		store.ownedSignatures.clear();
		store.own("forged", 0, false);
		bridge.restoreNonConsumablePurchases("forged", "false");
		idle();
		assertEquals(Arrays.asList(
				UNITY + "PurchaseRestored(noads;order-noads;" + noadsSignature + ";payload;token-noads)",
				UNITY + "PurchaseRefunded(vip;order-vip;" + vipSignature + ";payload;token-vip)",
				UNITY + "RestoreFinished(2)",
				UNITY + "RestoreFinished(1)"), UnityMessages.sent());
	}
}
