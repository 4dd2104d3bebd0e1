/*
 * Parcelable holder for an announcement made of a message text, a URL string and an error string.
 * Info parcels lists of these through CREATOR, and the Parcel constructor reads the three strings
 * in the order writeToParcel writes them.
 */
package com.MIVEVEX.chatapp.netResponse;

import android.os.Parcel;
import android.os.Parcelable;

public class Announcement implements Parcelable {
	String msg;
	String msgurl;
	String error;
	
	public static final Parcelable.Creator<Announcement> CREATOR = new Parcelable.Creator<Announcement>() {
		public Announcement createFromParcel(Parcel in) {
			return new Announcement(in);
		}

		public Announcement[] newArray(int size) {
			return new Announcement[size];
		}
	};
	
	/**
	 * Order must stay msg, msgurl, error to match writeToParcel. Changing either side alone shifts
	 * the values into the wrong fields.
	 */
	public Announcement(Parcel source) {
		msg = source.readString();
		msgurl = source.readString();
		error = source.readString();
	}
	
	public String getMsg() {
		return msg;
	}

	public String getMsgurl() {
		return msgurl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(msg);
		out.writeString(msgurl);
		out.writeString(error);
	}
	
	@Override
	public String toString() {
		return "Announcement [msg=" + msg + ", msgurl=" + msgurl + ", error="
				+ error + "]";
	}
}
