/*
 * Models a server reply as an immutable NetResponse carrying a result code, error text, state,
 * connection fields, four counters and two lists of Account records. Account holds one user
 * record, mostly as strings fixed at construction, plus a few fields set afterwards through
 * setters: inbox type, display message, greeting, video, picture list, blocked and hotlist. Its
 * derived getters turn those raw strings into display values: message text, relative timestamps,
 * miles, online state and picture URLs. getDistance and the two-argument getProfilePictureURL read
 * the shared AppData user profile. Profile_pic entries are found by their order number and cross a
 * Parcel in a fixed field order.
 */
package com.MIVEVEX.nl.services;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.lists.ChatListItem;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;

import java.util.Comparator;
import java.util.List;

public class NetResponse {

	/**
	 * Maps each kind of user listing to the string used for it on the wire; case is mixed and USER
	 * maps to "users", so these strings must match the server exactly. isAppGuys and isPhoneGuys
	 * compare Account.type against APP and IVR, so changing those two values changes how accounts
	 * are classified.
	 */
	public static enum GetUserDataType {

		APP("app"),
		IVR("ivr"),
		INBOX("inbox"),
		USER("users"), 
		HOTLIST("hotlist"),
		IVIEWED("IVIEWED"), 
		VIEWEDME("VIEWEDME"), 
		UNLOCKED("UNLOCKED"), 
		MYUNLOCKS("MYUNLOCKS"),
		SEARCH("SEARCH"),
		HOTLISTME("HOTLISTME"),
		BLOCKED("blocked"),
		UNLOCK_REQUESTS("UNLOCK_REQUESTS");

		private final String value;

		GetUserDataType(String val) {
			this.value = val;
		}
		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Holds request field names as wire strings; PROFILE_NAME is its only constant.
	 */
	public static enum GetUserDataField {
		PROFILE_NAME("profile_name");

		private final String value;

		GetUserDataField(String val) {
			this.value = val;
		}
		public String getValue() {
			return this.value;
		}
	}

	public int getHotlisted_me() {
		return hotlisted_me;
	}

	public int getViewed_me() {
		return viewed_me;
	}

	public int getUnlocked_me() {
		return unlocked_me;
	}

	public int getUnlock_requests() {
		return unlock_requests;
	}

	private final int response_code;
	private final String error;
	private final int state;
	/**
	 * The constructor keeps the caller's list references, so later changes to the passed lists
	 * show through getList and getData.
	 */
	private final List<Account> list;
	private final List<Account> data;

	private final int conn_id;
	private final String conn_auth;
	private final String conn_timeout;

	private final int hotlisted_me;
	private final int viewed_me;
	private final int unlocked_me;
	private final int unlock_requests;

	/**
	 * Parameters arrive in a different order from the field declarations (state comes after data),
	 * so callers must follow this signature, not the field layout.
	 */
	public NetResponse(int response_code, String error, List<Account> list,
					   List<Account> data, int state, int conn_id, String conn_auth,
					   String conn_timeout, int hotlisted_me, int viewed_me, int unlocked_me,
					   int unlock_requests) {
		super();
		this.response_code = response_code;
		this.error = error;
		this.state = state;
		this.list = list;
		this.data = data;

		this.conn_id = conn_id;
		this.conn_auth = conn_auth;
		this.conn_timeout = conn_timeout;
		this.hotlisted_me = hotlisted_me;
		this.viewed_me = viewed_me;
		this.unlocked_me = unlocked_me;
		this.unlock_requests = unlock_requests;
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

	public int getState() {
		return state;
	}

	public int getResponseCode() {
		return response_code;
	}

	public String getError() {
		return error;
	}

	public List<Account> getList() {
		return list;
	}

	public List<Account> getData() {
		return data;
	}

	@Override
	public String toString() {
		// The error field is printed under the label response_message.
		return "NetResponse [response_code=" + response_code
				+ ", response_message=" + error
				+ ", state=" + state + ", list=" + list + ", data=" + data
				+ ", conn_id=" + conn_id + ", conn_auth=" + conn_auth
				+ ", conn_timeout=" + conn_timeout + ", hotlisted_me="
				+ hotlisted_me + ", viewed_me=" + viewed_me + ", unlocked_me="
				+ unlocked_me + ", unlock_requests=" + unlock_requests + "]";
	}

	/**
	 * One user record; getters return the strings as received unless noted, and some getters
	 * derive display values from several fields.
	 */
	public static class Account {

		private static final String TAG = "Account";
		private static final boolean DEBUG = false;

		/**
		 * deletable, unhotlistable and lockable are not constructor arguments; they default to
		 * false and change only through their setters.
		 */
		private boolean deletable = false;
		private boolean unhotlistable = false;
		/**
		 * Status codes compared with the parsed status string; isOnline treats only ONLINE (0) as
		 * online.
		 */
		public static final int ONLINE = 0;
		public static final int AWAY = 1;
		public static final int OFFLINE = 2;

		public static final int MALE = 1;
		public static final int FEMALE = 2;

		private final String type;
		private final String user_id;
		private final String activity_time;
		private final String age;
		private final String distance;
		private final String has_ivr_greet;
		private String hotlist;
		private final String hotlist_me;
		private final String metric;
		private String new_msg_count;
		private final String position;
		private final String profile_name;
		private final String profile_pic;
		private final String profile_vid;
		private final String status;
		private final String status_message;
		private final String height;
		private final String weight;
		private final String ethnicity;
		private final String body_hair;
		private final String relationship_status;
		private final String category;
		private final String open_to;
		private final String what_i_do;
		private final String interests;
		private final String looking_for;
		private final String where_i_live;

		private final String name;
		private final String id;
		private final String timeout;
		private final String stealth;
		private final String heard;
		private final String opt_in;
		private final String first_name;
		private final String last_name;
		private final String email;
		private final String phone_number;
		private final String dob;

		/**
		 * Unlike most fields these are not final, so the constructor sets them and setConn_id and
		 * setConn_auth may replace them later.
		 */
		private String conn_id;
		private String conn_auth;

		/**
		 * Defaults to 0; getLastMessage gives the value 1 special treatment.
		 */
		private int inboxType;

		private String title;

		private String blocked;

		private final String live_conn;

		private final String pictures;

		private final String unlocked;

		private final String unlocked_me;

		private final String latitude;

		private final String longitude;

		/**
		 * last_message is the server's text and never changes; lastMessage below is the display
		 * text that getLastMessage may rebuild.
		 */
		private final String last_message;

		private String last_message_type;

		private final String last_message_timestamp;

		private String lastMessage;

		private String lastMessageTimeStamp;


		private final String notifications;

		private List<Profile_pic> profile_pics;

		private String city_name;

		private String hcl;

		private String greeting;

		/**
		 * Seconds elapsed since the last message, kept as a string and parsed by
		 * getLastMessageTimeStamp.
		 */
		private String last_message_secs_ago;

		private String message;

		private String video;

		public String getVideo() {
			return video;
		}

		public String getMessage() {
			return message;
		}

		public String getHcl() {
			return hcl;
		}

		public String getLastMessageSecsAgo() {
			return last_message_secs_ago;
		}

		public void setLastMessageSecsAgo(String s) {
			last_message_secs_ago = s;
		}

		public String getGreeting() {
			return greeting;
		}

		public String getCityName() {
			return city_name;
		}

		public String getNotifications() {
			return notifications;
		}

		public boolean isDeletable() {
			return deletable;
		}

		public void setDeletable(boolean deletable) {
			this.deletable = deletable;
		}

		public boolean isUnHotlistable() {
			return unhotlistable;
		}

		public void setUnHotlistable(boolean unhotlistable) {
			this.unhotlistable = unhotlistable;
		}
		private boolean lockable;

		public boolean isLockable() {
			return lockable;
		}

		public void setLockable(boolean lockable) {
			this.lockable = lockable;
		}

		public void setLastMessageType(String last_message_type) {
			this.last_message_type = last_message_type;
		}


		public void setLastMessage(String s) {
			lastMessage = s;
		}
		/**
		 * For inbox type 1 each call rebuilds lastMessage from the server fields, so a value
		 * passed to setLastMessage is overwritten. An attachment type becomes its humanized label,
		 * and anything else gives the raw last_message. For every other inbox type this returns
		 * whatever setLastMessage last stored, or null if it was never called.
		 */
		public String getLastMessage() {

			// for inbox type 1 the text is derived from the last_message fields
			if (inboxType == 1) {
				if (last_message_type != null && ChatListItem.isAttachment(last_message_type)) {
					lastMessage = ChatListItem.humanizeAttachment(last_message_type);
				} else {
					lastMessage = last_message;
				}
			}

			return lastMessage;
		}

		public void setLastMessageTimeStamp(String s) {
			lastMessageTimeStamp = s;
		}

		public String getLastMessageTimeStampAsIs() {
			return lastMessageTimeStamp;
		}

		public String getLast_message_timestamp() {
			return last_message_timestamp;
		}

		/**
		 * Goes back from the current clock by the stored seconds and formats that instant. For
		 * example, "90" at time T gives T minus 90000 ms, which is then passed to DatePreference.
		 */
		public String getLastMessageTimeStamp() {
			String formattedTimeSent = "";

			long timeSentAsMillis = System.currentTimeMillis();
			long timeSentAsEpoch;

			// The parse sits outside the try, so a null or non-numeric last_message_secs_ago
			// raises NumberFormatException out of this method. The catches below cover only the
			// formatting call, and on those failures the method returns "".
			timeSentAsEpoch = timeSentAsMillis - (Long.valueOf(last_message_secs_ago) * 1000);

			try {
				formattedTimeSent = DatePreference.multiCaseDateFormat(timeSentAsEpoch);
			} catch (NumberFormatException e) {
				Log.e(TAG, "[inbox] getLastMessageTimeStamp() failed timeSentAsEpoch: "
						+ timeSentAsEpoch, e);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "[inbox] getLastMessageTimeStamp() failed timeSentAsEpoch: "
						+ timeSentAsEpoch, e);
			}

			return formattedTimeSent;
		}

		/**
		 * Takes 51 positional strings, so argument order must match exactly. greeting, video,
		 * profile_pics, city_name, hcl, message, inboxType, title and the lastMessage fields are
		 * not assigned here.
		 */
		public Account(String type, String user_id, String activity_time,
				String age, String distance, String has_ivr_greet,
				String hotlist, String hotlist_me, String metric,
				String new_msg_count, String position, String profile_name,
				String profile_pic, String profile_vid, String status,
				String status_message, String height, String weight,
				String ethnicity, String body_hair, String relationship_status,
				String category, String open_to, String what_i_do,
				String interests, String looking_for, String where_i_live,
				String name, String id, String timeout, String stealth,
				String heard, String opt_in, String first_name,
				String last_name, String email, String phone_number, String dob,
				String blocked, String conn_id, String conn_auth,
				String live_conn, String pictures, String unlocked,
				String unlocked_me, String latitude, String longitude,
				String last_message, String last_message_type,
				String last_message_timestamp, String notifications) {
			super();
			this.type = type;
			this.user_id = user_id;
			this.activity_time = activity_time;
			this.age = age;
			this.distance = distance;
			this.has_ivr_greet = has_ivr_greet;
			this.hotlist = hotlist;
			this.hotlist_me = hotlist_me;
			this.metric = metric;
			this.new_msg_count = new_msg_count;
			this.position = position;
			this.profile_name = profile_name;
			this.profile_pic = profile_pic;
			this.profile_vid = profile_vid;
			this.status = status;
			this.status_message = status_message;
			this.height = height;
			this.weight = weight;
			this.ethnicity = ethnicity;
			this.body_hair = body_hair;
			this.relationship_status = relationship_status;
			this.category = category;
			this.open_to = open_to;
			this.what_i_do = what_i_do;
			this.interests = interests;
			this.looking_for = looking_for;
			this.where_i_live = where_i_live;
			this.name = name;
			this.id = id;
			this.timeout = timeout;
			this.stealth = stealth;
			this.heard = heard;
			this.opt_in = opt_in;
			this.first_name = first_name;
			this.last_name = last_name;
			this.email = email;
			this.phone_number = phone_number;
			this.dob = dob;
			this.blocked = blocked;
			this.conn_id = conn_id;
			this.conn_auth = conn_auth;
			this.live_conn = live_conn;
			this.pictures = pictures;
			this.unlocked = unlocked;
			this.unlocked_me = unlocked_me;
			this.latitude = latitude;
			this.longitude = longitude;
			this.last_message = last_message;
			this.last_message_type = last_message_type;
			this.last_message_timestamp = last_message_timestamp;
			this.notifications = notifications;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public String getUnlocked() {
			return unlocked;
		}

		public String getUnlockedMe() {
			return unlocked_me;
		}

		public String getPictures() {
			return pictures;
		}

		public String getLive_conn() {
			return live_conn;
		}

		/**
		 * True only for the exact string "1"; null, "true" or " 1" all give false.
		 */
		public boolean canConnectLive() {
			if (live_conn != null && live_conn.equals("1")) {
				return true;
			}
			return false;
		}

		public String getConn_id() {
			return conn_id;
		}

		public String getConn_auth() {
			return conn_auth;
		}

		public void setConn_id(String conn_id) {
			this.conn_id = conn_id;
		}

		public void setConn_auth(String conn_auth) {
			this.conn_auth = conn_auth;
		}

		public String getName() {
			return name;
		}

		public String getFirst_name() {
			return first_name;
		}

		public String getLast_name() {
			return last_name;
		}

		public String getEmail() {
			return email;
		}

		public String getPhone_number() {
			return phone_number;
		}

		public String getDob() {
			return dob;
		}

		public String getStealth() {
			return stealth;
		}

		public String getHeard() {
			return heard;
		}

		public String getOpt_in() {
			return opt_in;
		}

		public String getTimeout() {
			return timeout;
		}

		public String getId() {
			return id;
		}

		public String getHeight() {
			return height;
		}

		public String getWeight() {
			return weight;
		}

		public int getInboxType() {
			return inboxType;
		}

		public void setInboxType(int inboxType) {
			this.inboxType = inboxType;
		}

		public String getType() {
			// Callers never get null: a missing type becomes "".
			if (type == null)
				return "";
			return type;
		}

		public boolean isAppGuys() {
			if (type != null && type.equals(GetUserDataType.APP.getValue())) {
				return true;
			}
			return false;
		}

		public boolean isPhoneGuys() {
			if (type != null && type.equals(GetUserDataType.IVR.getValue())) {
				return true;
			}
			return false;
		}

		public String getAccount_id() {
			return user_id;
		}

		public String getActivity_time() {
			return activity_time;
		}

		// Throws an NumberFormatException if the age is not a number
		// use {@link getAgeSafe()} instead
		public int getAge() {
			// Integer.parseInt also throws for a null age, so null and text such as "25y" both end
			// in NumberFormatException. The rethrow carries no message, while "25" simply returns
			// 25.
			int a = 0;
			try {
				a = Integer.parseInt(age);
			} catch (NumberFormatException nfe) {
				throw new NumberFormatException();
			}
			return a;
		}


		// returns -1 for non-numeric age values
		public int getAgeSafe() {
			// Starts at -1 so that a null or non-numeric age, which makes getAge throw, falls
			// through to -1; "31" returns 31.
			int a = -1;
			try {
				a = getAge();
			} catch (NumberFormatException nfe) {

			}

			return a;
		}


		// if the user is set to MI, and the distance is not an empty string
		// then return the distance in miles
		public String getDistance() {

			String converted = distance;

			// Reads the shared singleton profile; if it is null, or its metric is not "mi", the
			// distance string is returned exactly as received.
			UserProfile userProfile = AppData.getInstance().userProfile;

			if (!TextUtils.isEmpty(distance) && userProfile != null) {
				if (userProfile.metricString().equals("mi")) {
					try {
						// Divides by 1.61, then keeps two decimals by rounding a value scaled by
						// 100. For example, "5" gives 3.10559..., scaled 310.559, rounded 311,
						// result "3.11". If parsing fails the stack trace is printed and the
						// original string is returned.
						double miles = Double.parseDouble(distance) / 1.61;

						miles = Math.round(miles * 100.0);

						// moves decimal 2 places to the left
						miles = miles / 100.0;
						converted = Double.toString(miles);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return converted;
		}

		public String getHas_ivr_greet() {
			return has_ivr_greet;
		}

		public boolean getHasIVRGreetBoolean() {
			// Depends on greeting, which only setGreeting assigns, not on the has_ivr_greet string
			// from the constructor.
			return greeting != null && !TextUtils.isEmpty(greeting);
		}

		public String getHotlist() {
			return hotlist;
		}

		public void setHotlist(String hotlist) {
			this.hotlist = hotlist;
		}

		public String getHotlist_me() {
			return hotlist_me;
		}

		public String getBlocked() {
			return blocked;
		}

		/**
		 * Stores the flag as "1" or "0" so getBlocked returns the same string form the constructor
		 * accepts.
		 */
		public void setBlocked(boolean isBlocked) {
			if (isBlocked) {
				blocked = "1";
			} else {
				blocked = "0";
			}

		}

		public String getMetric() {
			return metric;
		}

		public String getNew_msg_count() {
			return new_msg_count;
		}

		public void setNew_msg_count(String c) {
			new_msg_count = c;
		}

		public String getPosition() {
			return position;
		}

		public String getProfile_name() {
			return getProfile_name_proper();
		}

		public String getProfile_name_proper() {
			// Only the empty string becomes "no name"; a null profile_name is returned as null.
			if (profile_name != null && profile_name.equals("")) {
				return "no name";
			}
			return profile_name;
		}

		public String getProfile_pic() {
			return profile_pic;
		}

		public String getProfilePictureURL() {
			// Searches the list set through setProfilePics for the first entry whose order is MAIN
			// (1). It returns null when the list is null, no such entry exists, or the picture
			// string is null or empty.
			Account.Profile_pic mainPicture = Account.Profile_pic
					.findByOrder(Account.Profile_pic.MAIN, profile_pics);
			String url = null;
			if (mainPicture != null) {
				url = mainPicture.getPicture();
			}
			return url == null || TextUtils.isEmpty(url) ? null : url;
		}

		/**
		 * Builds a media URL from an explicit picture id instead of the profile_pics list.
		 */
		public String getProfilePictureURL(String pictureId, boolean buildIfEmpty) {

			// With buildIfEmpty set, an account whose profile_pic counts as empty under
			// Utils.isEmptyResult gets null whatever pictureId is.
			if (buildIfEmpty) {
				// don't return a URL if its empty or none
				if (Utils.isEmptyResult(this.profile_pic)) {
					return null;
				}
			}

			String url = null;

			// The null and emptiness checks run first so parseInt only sees non-empty ids. An id
			// of "0" returns null, and a non-numeric id throws NumberFormatException.
			if (pictureId == null || Utils.isEmptyResult(pictureId) ||
					Integer.parseInt(pictureId) == 0) {
				// no usable picture id
				return url;
			}

				// Uses the shared user profile from AppData together with the id and the constant
				// 1 to form the URL.
				url = Utils.getPictureMediaURL(
						AppData.getInstance().userProfile,
						pictureId,
						1);

			return url;
		}

		public String getProfileThumbURL() {
			// Same MAIN lookup as getProfilePictureURL but reads thumb, which stays null for
			// entries made with the two-argument Profile_pic constructor.
			Account.Profile_pic mainPicture = Account.Profile_pic.findByOrder(
					Account.Profile_pic.MAIN, profile_pics);
			String url = null;
			if (mainPicture != null) {
				url = mainPicture.getThumb();
			}
			return url == null || TextUtils.isEmpty(url) ? null : url;
		}

		public String getProfile_vid() {
			// Returns the video field assigned by setVideo, not the profile_vid string from the
			// constructor.
			return video;
		}

		public boolean getHasVideo() {
			return !TextUtils.isEmpty(video);
		}

		public String getStatus() {
			return status;
		}

		public int getStatusInt() {
			// Returns -1 for a null or non-numeric status instead of throwing.
			int s = -1;

			try {
				s = Integer.parseInt(status);
			} catch (NumberFormatException nfe) {
			}
			return s;
		}

		/**
		 * A null status counts as online only for accounts whose type is "ivr"; if type is also
		 * null, type.equals throws NullPointerException. Otherwise status is parsed, so "0" gives
		 * true, "1" (AWAY) gives false and non-numeric text throws NumberFormatException.
		 */
		public boolean isOnline() {
			boolean online = false;
			if (status == null) {
				// Logs the full record through toString, which includes contact fields such as
				// email and phone number.
				Log.d(TAG, "status is null: " + this.toString());
				if (type.equals(GetUserDataType.IVR.getValue())) {
					online = true;

				}
			} else if (Integer.parseInt(status) == ONLINE) {
				online = true;
			}

			return online;
		}

		public String getStatus_message() {
			// Phone accounts ignore status_message and show "from " plus city_name, or "" when
			// city_name is null or empty; "Leeds" gives "from Leeds".
			if (isPhoneGuys()) {
				return !TextUtils.isEmpty(city_name) ? String.format("from %s", city_name) : "";
			}
			return status_message;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}


		public String getEthnicity() {
			return ethnicity;
		}

		public String getBody_hair() {
			return body_hair;
		}

		public String getRelationship_status() {
			return relationship_status;
		}

		public String getCategory() {
			return category;
		}

		public String getOpen_to() {
			return open_to;
		}

		public String getWhat_i_do() {
			return what_i_do;
		}

		public String getInterests() {
			return interests;
		}

		public String getLooking_for() {
			return looking_for;
		}

		public String getWhere_i_live() {
			return where_i_live;
		}

		public boolean getHasMoreInfo(){
			// True when at least one of the eleven detail fields is non-empty under
			// Utils.isEmptyResult, and false only when all eleven are empty.
			return !Utils.isEmptyResult(getWeight()) || !Utils.isEmptyResult(getHeight()) ||
					!Utils.isEmptyResult(getEthnicity()) || !Utils.isEmptyResult(getBody_hair()) ||
					!Utils.isEmptyResult(getRelationship_status()) || !Utils.isEmptyResult(getCategory()) ||
					!Utils.isEmptyResult(getOpen_to()) || !Utils.isEmptyResult(getWhat_i_do()) ||
					!Utils.isEmptyResult(getInterests()) || !Utils.isEmptyResult(getLooking_for()) ||
					!Utils.isEmptyResult(getWhere_i_live());
		}

		public List<Profile_pic> getProfilePics() {
			return profile_pics;
		}

		public void setProfilePics(List<Profile_pic> profile_pics) {
			this.profile_pics = profile_pics;
		}

		@Override
		public String toString() {
			return "Account [type=" + type + ", user_id=" + user_id
					+ ", activity_time=" + activity_time + ", age=" + age
					+ ", distance=" + distance + ", has_ivr_greet="
					+ has_ivr_greet + ", hotlist=" + hotlist + ", hotlist_me="
					+ hotlist_me + ", metric=" + metric + ", new_msg_count="
					+ new_msg_count + ", position=" + position
					+ ", profile_name=" + profile_name + ", profile_pic="
					+ profile_pic + ", profile_vid=" + profile_vid + ", status="
					+ status + ", status_message=" + status_message + ", height="
					+ height + ", weight=" + weight + ", ethnicity=" + ethnicity
					+ ", body_hair=" + body_hair + ", relationship_status="
					+ relationship_status
					+ ", category=" + category + ", open_to=" + open_to
					+ ", what_i_do=" + what_i_do + ", interests=" + interests
					+ ", looking_for=" + looking_for + ", where_i_live="
					+ where_i_live + ", name=" + name + ", id=" + id
					+ ", timeout=" + timeout + ", stealth=" + stealth
					+ ", heard=" + heard + ", opt_in=" + opt_in
					+ ", first_name=" + first_name + ", last_name=" + last_name
					+ ", email=" + email + ", phone_number=" + phone_number
					+ ", dob=" + dob + ", conn_id=" + conn_id + ", conn_auth="
					+ conn_auth + ", inboxType=" + inboxType
					+ ", title=" + title + ", blocked=" + blocked
					+ ", live_conn=" + live_conn + ", pictures=" + pictures
					+ ", unlocked=" + unlocked + ", unlocked_me=" + unlocked_me
					+ ", latitude=" + latitude + ", longitude=" + longitude
					+ ", last_message=" + last_message + ", last_message_type="
					+ last_message_type + ", last_message_timestamp="
					+ last_message_timestamp + ", deletable=" + deletable
					+ ", lastMessage=" + lastMessage + ", lastMessageTimeStamp="
					+ lastMessageTimeStamp
					+ ", unhotlistable=" + unhotlistable
					+ ", lockable=" + lockable
					+ ", notifications=" + notifications
					+ ", profile_pics=" + profile_pics
					+ ", city_name=" + city_name
					+ ", hcl=" + hcl
					+ ", greeting=" + greeting
					+ ", last_message_secs_ago=" + last_message_secs_ago
					+ ", message=" + message
					+ ", getProfilePics()=" + getProfilePics() + "]";
		}

		public void setGreeting(String greeting) {
			this.greeting = greeting;
		}

		public void setVideo(String video) {
			this.video = video;
		}

		/**
		 * One picture entry; order identifies its slot, and MAIN marks the one used as the profile
		 * picture.
		 */
		public static class Profile_pic implements Parcelable{
			public static final int MAIN = 1;

			private int order;

			private String picture;

			private String thumb;

			/**
			 * Leaves thumb null, so getProfileThumbURL yields null for an entry built this way.
			 */
			public Profile_pic(int order, String picture){
				this.order = order;
				this.picture = picture;    
			}

			public Profile_pic(int order, String picture, String thumb){
				this.order = order;
				this.picture = picture;
				this.thumb = thumb;
			}

			/**
			 * Must read order, picture and thumb in the same order writeToParcel writes them, or
			 * the fields come back shifted.
			 */
			public Profile_pic(Parcel in){
				this.order = in.readInt();
				this.picture = in.readString();
				this.thumb = in.readString();
			}

			public int getOrder() {
				return order;
			}

			public String getPicture() {
				return picture;
			}

			public String getThumb() {
				return thumb;
			}

			@Override
			public String toString() {
				return "Profile_pics [order=" + order + ", picture=" + picture
						+ ", thumb=" + thumb + "]";
			}


			/**
			 * Returns the first entry with a matching order in list order, so with duplicates the
			 * earlier entry wins; a null list or no match gives null.
			 */
			public static Profile_pic findByOrder(int id, List<Profile_pic> profilePics) {
				if (profilePics == null) {
					return null;
				}
				for (Profile_pic pic : profilePics) {
					if (pic.getOrder() == id) {
						return pic;
					}
				}
				return null;
			}

			@Override
			public void writeToParcel(Parcel out, int flags) {
				out.writeInt(this.order);
				out.writeString(this.picture);
				out.writeString(this.thumb);
			}

			public static final Parcelable.Creator<Profile_pic> CREATOR
						= new Parcelable.Creator<Profile_pic>() {

				@Override
				public Profile_pic createFromParcel(Parcel in) {
					return new Profile_pic(in);
				}

				@Override
				public Profile_pic[] newArray(int length) {
					return new Profile_pic[length];
				}
			};

			@Override
			public int describeContents() {
				return 0;
			}

			public static class Comparators {
				/**
				 * Subtracts the orders to sort ascending; for example, orders 1 and 3 give -2,
				 * putting 1 first.
				 */
				public static Comparator<Profile_pic> ORDER_ASC = new Comparator<Profile_pic>() {
					@Override
					public int compare(Profile_pic item1, Profile_pic item2) {
						return item1.getOrder() - item2.getOrder();
					}
				};
			}
		}

		/**
		 * Parses each account's user_id before comparing. A null or non-numeric id throws
		 * NumberFormatException and ends the search, and the first matching account is returned.
		 */
		public static Account findByUserId(List<Account> accounts, int userId) {
			if (accounts == null) {
				return null;
			}
			for (Account account : accounts) {
				if (Integer.parseInt(account.getAccount_id()) == userId) {
					return account;
				}
			}
			return null;
		}
	}
}
