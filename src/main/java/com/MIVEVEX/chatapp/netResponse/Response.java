/*
 * Base type for parsed server replies. It holds the union of fields any reply may carry, plus an
 * HTTP status line and a message list attached after parsing. Subclasses such as Account and Media
 * pass null to the Parcel constructor to start empty, and getAccount and getMedia repackage the
 * flat fields into those views. errorPopup shows a reply's error text in a dialog.
 */
package com.MIVEVEX.chatapp.netResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.nl.services.NetResponse;

import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class Response implements Parcelable {
	// response fields
	protected String error;
	protected int user_id;
	protected String access_token;
	protected String picture;
	protected String thumb;
	protected String voice_greeting;
	protected String profile_name;
	protected String email;
	protected int gender;
	protected String status_message;
	protected String latitude;
	protected String longitude;
	protected String greeting;
	protected String video;
	protected List<NetResponse.Account.Profile_pic> profile_pics;
	protected int balance;
	protected String first_name;
	protected String last_name;
	protected String dob;
	protected int message_id;
	protected int balance_credit;
	protected String url;
	protected String categories;
	protected String open_to;
	private List<Message> messages;
	private StatusLine statusLine;
	protected String height;
	protected String weight;
	protected String ethnicity;
	protected String body_hair;
	protected String relationship_status;
	protected String what_i_do;
	protected String interests;
	protected String looking_for;

	// constructors
	public Response(Parcel source) {
		// Null means an empty instance with every field at its default. The subclasses here rely
		// on this in place of a no-arg constructor.
		if (source == null)
			return;
		// Read order must mirror writeToParcel exactly. profile_pics, balance, first_name,
		// last_name, dob, voice_greeting, message_id, balance_credit, url, messages and statusLine
		// are not in the parcel and come back as defaults.
		error = source.readString();
		user_id = source.readInt();
		access_token = source.readString();
		picture = source.readString();
		thumb = source.readString();
		profile_name = source.readString();
		email = source.readString();
		gender = source.readInt();
		status_message = source.readString();
		latitude = source.readString();
		longitude = source.readString();
		greeting = source.readString();
		video = source.readString();
		categories = source.readString();
		open_to = source.readString();
		height = source.readString();
		weight = source.readString();
		ethnicity = source.readString();
		body_hair = source.readString();
		relationship_status = source.readString();
		what_i_do = source.readString();
		interests = source.readString();
		looking_for = source.readString();

	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(error);
		dest.writeInt(user_id);
		dest.writeString(access_token);
		dest.writeString(picture);
		dest.writeString(thumb);
		dest.writeString(profile_name);
		dest.writeString(email);
		dest.writeInt(gender);
		dest.writeString(status_message);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(greeting);
		dest.writeString(video);
		dest.writeString(categories);
		dest.writeString(open_to);
		dest.writeString(height);
		dest.writeString(weight);
		dest.writeString(ethnicity);
		dest.writeString(body_hair);
		dest.writeString(relationship_status);
		dest.writeString(what_i_do);
		dest.writeString(interests);
		dest.writeString(looking_for);
	}
	
	/**
	 * Raw-typed creator that always rebuilds a plain Response, even when a subclass instance was
	 * written.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Response createFromParcel(Parcel in) {
			return new Response(in);
		}

		public Response[] newArray(int size) {
			return new Response[size];
		}
	};
	
	// accessors
	public StatusLine getStatusLine() {
		return statusLine;
	}

	public void setHttpStatus(StatusLine statusLine) {
		this.statusLine = statusLine;
	}

	/**
	 * TextUtils.isEmpty treats both null and "" as no error, so only a non-empty error string
	 * counts.
	 */
	public boolean hasError() {
		if(TextUtils.isEmpty(error)) {
			return false;
		}
		else {
			return true;
		}
	}

	public String getError() {
		return this.error;
	}
	
	public void setError(String msg){
		this.error = msg;
	}
	
	// other methods
	public boolean isOK() {
		// False when no status line has been set, and for any code other than 200. For example, a
		// 404 status gives false.
		return isStatusCode(HttpStatus.SC_OK);
	}

	public boolean isStatusCode(int code) {
		return statusLine != null && statusLine.getStatusCode() == code;
	}

	public int getMessageID() {
		return message_id;
	}

	public int getBalanceCredit() {
		return balance_credit;
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * Builds a new Account on every call. profile_pics is passed by reference, so the Account
	 * shares this list.
	 */
	public Account getAccount() {
		return new Account(user_id, access_token, profile_name, email, gender,
				status_message, latitude, longitude, greeting, profile_pics,
				video, first_name, last_name, dob, balance, categories,
				open_to, height, weight, ethnicity, body_hair, relationship_status, what_i_do, interests, looking_for);
	}
	
	public Media getMedia() {
		return new Media(picture, thumb, greeting, video);
	}
	

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public List<Message> getMessages() {
		return messages;
	}
	
	public void setPicture(String picture) {
		this.picture = picture;
	}
	
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	@Override
	public String toString() {
		// Each call constructs fresh Account and Media objects just to print them.
		return "Response [error=" + error + ", statusLine=" + statusLine + ", getAccount()=" + getAccount() + ", getMedia()=" + getMedia() + ", getMessages()="+ getMessages()+ "]";
	}

	/**
	 * A null response shows the unexpected_error string resource. Otherwise the response's error
	 * text is shown as is, even if it is empty or null. The dialog is not cancelable, so only the
	 * Dismiss button closes it.
	 */
	public static void errorPopup(Response errorResponse, Activity activity) {
		String message;
		if (errorResponse == null) {
			message = activity.getResources().getString(R.string.unexpected_error);
		} 
		else {
			message = errorResponse.getError();
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

		alertDialog.setTitle("Sorry!");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setButton("Dismiss",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		try {
			alertDialog.show();
		} catch (Exception e) {
			// failures while showing the dialog are ignored
		}
	}
}
