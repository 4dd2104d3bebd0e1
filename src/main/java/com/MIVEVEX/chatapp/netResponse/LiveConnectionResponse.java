/*
 * Response subclass for a live-connection reply that holds a state, a connection id, an auth
 * string, a timeout string and a list of accounts.
 */
package com.MIVEVEX.chatapp.netResponse;

import android.os.Parcel;

import com.MIVEVEX.nl.services.NetResponse;

import java.util.List;

public class LiveConnectionResponse extends Response {
	protected List<NetResponse.Account> data;
	protected int state;
	protected int conn_id;
	protected String conn_auth;
	protected String conn_timeout;
	
	/**
	 * The Parcel argument is ignored and null goes to Response, so every field stays at its
	 * default and nothing is restored from a parcel.
	 */
	public LiveConnectionResponse(Parcel source) {
		super(null);
	}
	
	@Override
	public String getError() {
		return this.error;
	}
	
	public int getState() {
		return state;
	}

	public List<NetResponse.Account> getData() {
		return data;
	}

	public int getConn_id() {
		return conn_id;
	}

	public String getConn_auth() {
		return conn_auth;
	}

	public String getConn_timeout() {
		return conn_timeout;
	}

}
