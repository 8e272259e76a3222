/*
 * Reads a product's JSON in the constructor; productId is read with getString, so JSON without it
 * throws, while the other fields fall back to empty strings.
 */
package com.draderel.androidiablibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them in its JSON.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
