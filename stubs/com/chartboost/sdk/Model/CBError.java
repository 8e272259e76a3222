/*
 * Stand-in for the Chartboost ad SDK's errors (an ad service: not rebuilt here): the one error
 * the stand-in reports.
 */
package com.chartboost.sdk.Model;

public final class CBError {

	public enum CBImpressionError {
		NO_AD_FOUND
	}

	private CBError() {
	}
}
