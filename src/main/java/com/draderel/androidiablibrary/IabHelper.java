/*
 * Wraps the billing service in a setup step, a purchase flow split over two calls, and inventory
 * and consume calls that report through listeners or IabException. startSetup binds the service,
 * and its connection callback stores the binder in mService; the other service calls use that
 * field, so setup must have finished and dispose releases it. A purchase starts in
 * launchPurchaseFlow, which records the request code and listener, and ends when the host activity
 * forwards its result to handleActivityResult. Each store answer is a Bundle whose RESPONSE_CODE
 * getResponseCode reads, and each outcome becomes an IabResult.
 */
package com.draderel.androidiablibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service, version 3: binds it, queries owned purchases and
 * product details, launches purchases and consumes them. A purchase whose signature does not
 * verify against the app's public key (SHA1withRSA, X.509 key in Base64) is not accepted.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Every service call sends this version and ITEM_TYPE_INAPP, so only in-app items are asked
	 * for, never another item type.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also the starting value in onServiceConnected, so a null binder reads as unavailable without
	 * ever asking the service.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own response codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative helper codes cannot clash with the store's codes 0 to 8 in getResponseDesc; this
	 * one also covers a missing result Intent and a RESPONSE_CODE that is not a Number.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Sent when the activity result is RESULT_CANCELED; it is a separate code from the store's own
	 * code 1.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * The async methods post here, so their work and their listener calls run later on the main
	 * thread, even when the caller is already on it.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Null until the connection callback runs, and null again after a disconnect or dispose; the
	 * query, purchase and consume calls use it without a null check.
	 */
	private IInAppBillingService mService;
	/**
	 * Set only when bindService returned true, so dispose unbinds only a connection that was
	 * actually bound.
	 */
	private ServiceConnection mServiceConn;
	/**
	 * The pending purchase: handleActivityResult needs both this code and a non-null
	 * mPurchaseListener before it takes a result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Binds nothing; nothing touches the service until startSetup runs.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Binds the billing service and tells the listener whether it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						// Example: a return of 0 gives "Setup successful."; 3, or -1001 from a
						// RemoteException, gives the not-supported message with that code.
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mServiceConn is kept, so dispose still unbinds after a disconnect.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, so only the store's own package can be bound.
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, the listener is called at once on the caller's thread,
		// and mServiceConn stays null.
		if (mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			mServiceConn = connection;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		// A second call finds mServiceConn null and only clears the fields again.
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// The empty string goes to the store as the developer payload.
		launchPurchaseFlow(activity, sku, requestCode, listener, "");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// On a refusal the listener gets a null purchase, and the pending code and listener
			// from any earlier flow are left as they were.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are stored before the intent starts, so the result can be matched whenever the
			// activity receives it.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
			// The result comes back to the activity's onActivityResult under requestCode; the host
			// must pass it to handleActivityResult.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the result of a purchase flow to its listener. Returns false when the request code is
	 * not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A mismatch returns false and leaves the pending listener in place, so results of other
		// requests pass through untouched.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a second result with the same code returns false and
		// each flow is reported once.
		mPurchaseListener = null;

		// Checked before data is read, so a cancel with null data reports a user cancel, not a bad
		// response.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		// Example: RESULT_OK with null data gives -1002 and "Problem purchasing item."; extras
		// with no RESPONSE_CODE count as OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A missing data or signature extra also fails here, because verifyPurchase returns false
		// on null.
		if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		try {
			// The JSON is parsed only after its signature has checked out; text that is signed but
			// not JSON falls to the catch below.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(purchaseData, dataSignature));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * The owned purchases whose signature verifies and, when asked, the details of the owned
	 * products and of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Filled as it goes; any exception discards it, so callers get either a full result or
		// none.
		Inventory inventory = new Inventory();
		try {
			// The null continuation token asks for the first page only, and no further page is
			// requested.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			checkResponse(owned, "Error refreshing inventory (querying owned items).");
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are read by the same index, so entry i of the data list is checked
			// against entry i of the signature list.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				} else {
					// A failed signature only logs a warning; the query goes on and still
					// succeeds.
					Log.w(TAG, "Purchase signature verification failed, purchase left out: " + purchaseDataList.get(i));
				}
			}

			if (querySkuDetails) {
				// Insertion order puts moreSkus first, then the owned ids, each id once; e.g.
				// moreSkus [gems, noads] with noads and vip owned asks for [gems, noads, vip].
				Set<String> skus = new LinkedHashSet<String>();
				if (moreSkus != null) {
					skus.addAll(moreSkus);
				}
				skus.addAll(inventory.mPurchaseMap.keySet());
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				checkResponse(details, "Error refreshing inventory (querying prices of items).");
				// addSkuDetails keys by productId, so a repeated id keeps the last entry.
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addSkuDetails(new SkuDetails(json));
				}
			}
		} catch (RemoteException e) {
			// Only remote and JSON errors are turned into IabException here; one thrown by
			// checkResponse passes out with the store's code.
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
		}
		return inventory;
	}

	/**
	 * Runs queryInventory on the main looper after the caller has returned, and gives the listener
	 * its result there.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				// Starts as success; a thrown IabException replaces it with that exception's
				// result, and the inventory then stays null.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Consumes the purchase on the main looper after the caller has returned, and gives the
	 * listener its result there.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The store finds the purchase by its token; any non-zero response still
					// reaches the listener, with the "Error consuming" message.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ")
							+ purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * IabResult's constructor calls this for every result message; an unlisted code such as 12
	 * gives "Unknown response 12".
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case 0: return "OK";
		case 1: return "User canceled";
		case 2: return "Service unavailable";
		case 3: return "Billing unavailable";
		case 4: return "Item unavailable";
		case 5: return "Developer error";
		case 6: return "Error";
		case 7: return "Item already owned";
		case 8: return "Item not owned";
		case IABHELPER_REMOTE_EXCEPTION: return "Remote exception";
		case IABHELPER_BAD_RESPONSE: return "Bad response received";
		case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
		case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
		case IABHELPER_USER_CANCELLED: return "User cancelled";
		default: return "Unknown response " + code;
		}
	}

	/**
	 * RESPONSE_CODE of a store answer; a missing one means OK.
	 */
	private static int getResponseCode(Bundle bundle) {
		// A null bundle is treated like a missing key and also reads as OK.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// An Integer or a Long is accepted through Number; any other type, such as a String, gives
		// -1002.
		return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
	}

	private static void checkResponse(Bundle bundle, String message) throws IabException {
		int response = getResponseCode(bundle);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(new IabResult(response, message));
		}
	}

	private boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact bytes received, so the JSON must be verified as given
			// and never re-serialized first.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}
}
