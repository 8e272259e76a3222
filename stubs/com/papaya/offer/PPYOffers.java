/*
 * Stand-in for the Papaya offer-wall SDK (an offer-wall service: not rebuilt here). With no offer
 * server there are no offers to show and nothing was ever earned, so a credit query answers 0.
 * It logs under the tag "PPYOffers".
 */
package com.papaya.offer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class PPYOffers {

	public interface Config {
		String getApiKey();

		String getPreferredLanguage();

		boolean enableReferral();

		String getSRIdentifier();
	}

	private static final String TAG = "PPYOffers";

	private static Config config;
	private static final Handler answers = new Handler(Looper.getMainLooper());

	private PPYOffers() {
	}

	public static void initWithConfig(Context initContext, Config offerConfig) {
		config = offerConfig;
		Log.i(TAG, "initWithConfig: apiKey=" + config.getApiKey() + " language=" + config.getPreferredLanguage()
				+ " referral=" + config.enableReferral() + " srIdentifier=" + config.getSRIdentifier());
	}

	public static void show(Context showContext, String title) {
		Log.i(TAG, "show: offer wall shown for apiKey=" + config.getApiKey() + ", no offers");
	}

	public static void queryUserCredit(Context queryContext, boolean refresh, final PPYOfferQuery.UserCreditDelegate delegate) {
		answers.post(new Runnable() {
			public void run() {
				delegate.onUserCreditReceived(0);
			}
		});
	}

	public static void cancelQueries() {
		answers.removeCallbacksAndMessages(null);
	}
}
