/*
 * Holds the credit value read from the JSON field "credit", together with the HTTP status line of
 * the response. isOK() reports whether that status was 200.
 */
package com.MIVEVEX.chatapp.billing;

import com.MIVEVEX.chatapp.netResponse.Responsible;
import com.google.gson.annotations.SerializedName;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class InappPurchase implements Responsible {
	@SerializedName("credit")
	int credit;
	
	private StatusLine statusLine;
	
	/**
	 * @return the credit
	 */
	public int getCredit() {
		return credit;
	}

	@Override
	public StatusLine getStatusLine() {
		return statusLine;
	}

	@Override
	public void setStatusLine(StatusLine statusLine) {
		this.statusLine = statusLine;
	}

	public boolean isOK() {
		return this.isStatusCode(HttpStatus.SC_OK);
	}

	/**
	 * A status line that was never set counts as not matching, so isOK() is false before
	 * setStatusLine.
	 */
	public boolean isStatusCode(int statusCode) {
		return this.statusLine != null && this.statusLine.getStatusCode() == statusCode;
	}

	@Override
	public String toString() {
		return "InappPurchase [credit=" + credit + ", statusLine="
				+ statusLine + "]";
	}
}
