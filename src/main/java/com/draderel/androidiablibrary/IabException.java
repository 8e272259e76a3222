package com.draderel.androidiablibrary;

/**
 * Thrown by the helper's synchronous calls; it carries the failed result.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
