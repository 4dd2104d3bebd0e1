/*
 * Response subclass whose Parcel constructor defers entirely to Response, so message is never read
 * from the parcel.
 */
package com.MIVEVEX.chatapp.netResponse;

import android.os.Parcel;

public class ForgotPassword extends Response {
	
	private String message;
	public ForgotPassword(Parcel source) {
		super(source);
	}
	
	public String getMessage() {
		return message;
	}

}
