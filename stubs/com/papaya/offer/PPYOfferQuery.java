/*
 * Stand-in for the Papaya offer-wall SDK's query types (an offer-wall service: not rebuilt here).
 */
package com.papaya.offer;

public final class PPYOfferQuery {

	public interface UserCreditDelegate {
		void onUserCreditReceived(int credit);
	}

	private PPYOfferQuery() {
	}
}
