package com.MIVEVEX.chatapp.billing;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is success) and a
 * message for the user.
 */
public class IabResult {
	public static final int RESULT_OK = 0;

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
