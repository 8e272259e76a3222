/*
 * Wraps the offer library in static calls. init saves the context and configures the library,
 * after which show and queryUserCredit forward to it; both do nothing until init has run.
 */
package com.draderel.androidstorekit;

import android.content.Context;

import com.papaya.offer.PPYOfferQuery;
import com.papaya.offer.PPYOffers;

public final class PapayaOffers {

	private static final String OFFER_KEY = "YOUR_PAPAYA_API_KEY";
	
	private static Context context = null;
	/**
	 * Set only at the end of the two-argument init, so show and queryUserCredit work only after
	 * configuration.
	 */
	private static Boolean isInit = false;
	
	public static void init(Context context) {
		PapayaOffers.init(context, "");
	}
	
	public static void init(Context context, String ID) {
		PapayaOffers.context = context;
		PPYOffers.initWithConfig(context, new PPYOffers.Config() {
			@Override
			public String getApiKey() {
				return OFFER_KEY;
			}

			@Override
			public String getPreferredLanguage() {
				return "en";
			}

			@Override
			public boolean enableReferral() {
				return false;
			}

			@Override
			public String getSRIdentifier() {
				return "YOUR_SR_IDENTIFIER";
			}
		});
		isInit = true;
	}

	public static void show() {
		if (isInit) {
			// Uses the context saved by the latest init call.
			PPYOffers.show(context, null);
		}
	}
	
	public static void queryUserCredit(PPYOfferQuery.UserCreditDelegate delegate) {
		if (isInit) {
			PPYOffers.queryUserCredit(null, true, delegate); 
		}
	}

	public static void cancelQueries() {
		// No isInit check here, so this reaches the library even before init.
		PPYOffers.cancelQueries();
	}
}
