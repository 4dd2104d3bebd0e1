/*
 * Response subclass carrying seven int counters, a list of AccountParcelable entries and a list of
 * Announcement objects. It parcels its own fields instead of Response's. The constructor skips the
 * base reading by passing null, and writeToParcel writes the seven ints and then the two typed
 * lists, which the constructor reads back in the same order.
 */
package com.MIVEVEX.chatapp.netResponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.MIVEVEX.chatapp.model.AccountParcelable;

import java.util.ArrayList;
import java.util.List;

public class Info extends Response {
	
	public static class Data {

	}

	private List<AccountParcelable> data;
	private int new_msg_count;
	private int app_count;
	private int phone_count;
	private int hotlisted_me;
	private int viewed_me;
	private int unlocked_me;
	private int unlock_requests;
	private List<com.MIVEVEX.chatapp.netResponse.Announcement> message;
	
	public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
		public Info createFromParcel(Parcel in) {
			return new Info(in);
		}

		public Info[] newArray(int size) {
			return new Info[size];
		}
	};
	
	/**
	 * Reads the seven ints, then the account list via AccountParcelable.CREATOR, then the
	 * announcements via Announcement.CREATOR. Adding a field means inserting its read and its
	 * write at the same position in both methods.
	 */
	public Info(Parcel in) {
		super(null);
		new_msg_count = in.readInt();
		app_count = in.readInt();
		phone_count = in.readInt();
		hotlisted_me = in.readInt();
		viewed_me = in.readInt();
		unlocked_me = in.readInt();
		unlock_requests = in.readInt();
		data = new ArrayList<AccountParcelable>();
		in.readTypedList(data, AccountParcelable.CREATOR);
		message = new ArrayList<Announcement>();
		in.readTypedList(message, Announcement.CREATOR);
	}

	/**
	 * Does not call super.writeToParcel, so error and every other Response field are dropped when
	 * an Info is parceled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(new_msg_count);
		dest.writeInt(app_count);
		dest.writeInt(phone_count);
		dest.writeInt(hotlisted_me);
		dest.writeInt(viewed_me);
		dest.writeInt(unlocked_me);
		dest.writeInt(unlock_requests);
		dest.writeTypedList(data);
		dest.writeTypedList(message);
	}
	
	public List<AccountParcelable> getData() {
		return data;
	}

	public List<com.MIVEVEX.chatapp.netResponse.Announcement> getMessage() {
		return message;
	}

	public int getNewMsgCount() {
		return new_msg_count;
	}

	public int getAppCount() {
		return app_count;
	}

	public int getPhoneCount() {
		return phone_count;
	}

	public int getHotlistedMe() {
		return hotlisted_me;
	}

	public int getViewedMe() {
		return viewed_me;
	}

	public int getUnlockedMe() {
		return unlocked_me;
	}

	public int getUnlockRequests() {
		return unlock_requests;
	}

	@Override
	public String toString() {
		// The announcement list is left out of this text.
		return "Info [data=" + data + ", new_msg_count=" + new_msg_count
				+ ", app_count=" + app_count + ", phone_count=" + phone_count
				+ ", hotlisted_me=" + hotlisted_me + ", viewed_me="
				+ viewed_me + ", unlocked_me=" + unlocked_me
				+ ", unlock_requests=" + unlock_requests + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
}
