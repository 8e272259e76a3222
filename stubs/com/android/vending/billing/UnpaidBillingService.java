/*
 * Stand-in for Google Play's billing service (a billing service: not rebuilt here). It takes no
 * payment, so the user never owns anything: it answers product details from the product list it
 * was made with (a JSON array of objects with productId, price, title and description), no
 * purchases, item unavailable (4) for a buy of an unknown id, billing unavailable (3) for a buy of
 * a known one, and not owned (8) for a consume.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	private final JSONArray products;

	public UnpaidBillingService(String productListJson) throws JSONException {
		products = new JSONArray(productListJson);
	}

	private JSONObject product(String productId) {
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.optJSONObject(i);
			if (product != null && productId.equals(product.optString("productId"))) {
				return product;
			}
		}
		return null;
	}

	private static Bundle response(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = product(productId);
			if (product != null) {
				details.add(product.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(product(sku) == null ? 4 : 3);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
