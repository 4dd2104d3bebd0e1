/*
 * Holds a user's profile and account details, built by Response.getAccount from a response's
 * fields. Every value lives in a field inherited from Response. This class only fills those fields
 * in its constructor and reads them back through getters.
 */
package com.MIVEVEX.chatapp.netResponse;

import com.MIVEVEX.nl.services.NetResponse;

import java.util.List;

/**
 * As a Response it is Parcelable, but the inherited writeToParcel writes only the fields Response
 * lists, so first_name, last_name, dob, balance and profile_pics do not survive a trip through a
 * Parcel. Response.CREATOR also recreates a plain Response, not an Account.
 */
public class Account extends Response {
	
	/**
	 * Copies each argument into the matching inherited field. The profile picture list is stored
	 * as the same reference rather than a copy, so later changes to that list show through
	 * getProfilePics.
	 */
	public Account(int user_id, String access_token, String profile_name,
			String email, int gender, String status_message,
			String latitude, String longitude, String greeting,
			List<NetResponse.Account.Profile_pic> profile_pics, String video, String first_name,
			String last_name, String dob, int balance,
			String categeroies, String open_to, String height,
			String weight, String ethnicity, String body_hair,
			String relationship_status, String what_i_do,
			String interests, String looking_for) {
		// Passing null makes the Response constructor return before reading anything, so every
		// inherited field starts at its default and is set only by the assignments below.
		super(null);
		this.user_id = user_id;
		this.access_token = access_token;
		this.profile_name = profile_name;
		this.email = email;
		this.gender = gender;
		this.status_message = status_message;
		this.latitude = latitude;
		this.longitude = longitude;
		this.greeting = greeting;
		this.profile_pics = profile_pics;
		this.video = video;
		this.first_name = first_name;
		this.last_name = last_name;
		this.dob = dob;
		this.balance = balance;
		// The categeroies argument lands in the inherited categories field, which getCategories
		// and the parcel code in Response both use.
		categories = categeroies;
		this.open_to = open_to;
		this.height = height;
		this.weight = weight;
		this.ethnicity = ethnicity;
		this.body_hair = body_hair;
		this.relationship_status = relationship_status;
		this.what_i_do = what_i_do;
		this.interests = interests;
		this.looking_for = looking_for;
	}

	public String getLookingFor() {
		return looking_for;
	}

	public String getInterests() {
		return interests;
	}

	public String getWhatIDo() {
		return what_i_do;
	}

	public String getRelationshipStatus() {
		return relationship_status;
	}

	public String getBodyHair() {
		return body_hair;
	}

	public String getEthnicity() {
		return ethnicity;
	}

	public String getWeight() {
		return weight;
	}

	public String getHeight() {
		return height;
	}

	public String getOpenTo() {
		return open_to;
	}

	public String getCategories() {
		return categories;
	}

	public int getBalance() {
		return balance;
	}

	public String getFirstName() {
		return first_name;
	}

	public String getLastName() {
		return last_name;
	}

	public String getDob() {
		return dob;
	}

	public String getVideo() {
		return video;
	}

	public int getUserId() {
		return user_id;
	}

	public String getAccessToken() {
		return access_token;
	}

	public String getProfileName() {
		return profile_name;
	}

	public String getEmail() {
		return email;
	}

	public String getStatusMessage() {
		return status_message;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getGreeting() {
		return greeting;
	}

	public int getGender() {
		return gender;
	}

	public List<NetResponse.Account.Profile_pic> getProfilePics() {
		return profile_pics;
	}

	@Override
	public String toString() {
		// Inherited fields this constructor never assigns, such as error, picture, thumb,
		// voice_greeting, message_id and url, print as null or 0 here. Height and the later
		// profile fields are not printed at all.
		return "Account [balance=" + balance + ", error=" + error
				+ ", user_id=" + user_id + ", access_token=" + access_token
				+ ", picture=" + picture + ", thumb=" + thumb
				+ ", voice_greeting=" + voice_greeting + ", profile_name="
				+ profile_name + ", email=" + email + ", gender=" + gender
				+ ", status_message=" + status_message + ", latitude="
				+ latitude + ", longitude=" + longitude + ", greeting="
				+ greeting + ", video=" + video + ", profile_pics="
				+ profile_pics + ", first_name=" + first_name + ", last_name="
				+ last_name + ", dob=" + dob + ", message_id=" + message_id
				+ ", url=" + url + ", categories="
				+ categories + ", open_to=" + open_to + "]";
	}
}
