/*
 * Stand-in for the Chartboost ad SDK's logging levels (an ad service: not rebuilt here).
 */
package com.chartboost.sdk.Libraries;

public final class CBLogging {

	public enum Level {
		ALL
	}

	private CBLogging() {
	}
}
