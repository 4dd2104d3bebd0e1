/*
 * Holds one account's profile and messaging fields as strings so they can be passed between
 * Android components through a Parcel. The long constructor fills it from values the caller
 * already has. The Parcel constructor and writeToParcel move the same fields in one fixed order,
 * and CREATOR lets the platform call the Parcel constructor. Getters turn the raw strings into
 * display text or flags: "1" strings become booleans, coded numbers become labels from fixed
 * tables or bit masks, and height and weight become feet, inches and pounds. The is...Empty checks
 * feed showCarrot and hasExtraInfo, which report whether any optional profile detail is filled in.
 */
package com.MIVEVEX.chatapp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Every instance field except currentListItemsIndex and profile_pics is a String, even the numeric
 * ones; getters do any parsing, so a bad value fails only when its getter runs.
 */
public class AccountParcelable implements Parcelable{
	private static final boolean DEBUG = false;
	private static final String TAG = "AccountParceable";
	private final String user_id;
	/**
	 * Stored as text: the long constructor converts its int argument with Integer.toString and
	 * getAge parses it back, so 34 becomes "34" and returns as 34.
	 */
	private final String age;
	private final String distance;
	private final String status;
	private final String status_message;
	private final String position;
	private final String profile_name;
	private final String profile_pic;
	private final String profile_vid;
	private final String has_voice_greeting;
	private final String hotlist;
	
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
	private final String type;
	private final String id;
	/**
	 * The only int instance field, so it is moved with readInt and writeInt at its place between
	 * id and new_msg_count.
	 */
	private final int currentListItemsIndex;
	private final String new_msg_count;
	private final String blocked;
	private final String conn_id;
	private final String conn_auth;
	private final String name;
	private final String live_conn;
	/**
	 * Comma-separated list of picture order numbers such as "1,3,6"; getPictures, hasPicture and
	 * hasPrivatePicture parse it again on each call.
	 */
	private final String pictures;
	private final String unlocked;
	private final String unlocked_me;
	/**
	 * Entries looked up by their order through Profile_pic.findByOrder; the Parcel constructor
	 * always builds a new list, while the long constructor keeps whatever list reference the
	 * caller passed.
	 */
	private		   List<NetResponse.Account.Profile_pic> profile_pics;
	private final String city_name;
	private final String greeting;
	private	String hcl;
	private		   String message;
	private		   String last_message;
	/**
	 * dob and hotlist_me are not set by the long constructor, so there they stay null and only get
	 * values read from a Parcel.
	 */
	private		   String dob;
	private		   String hotlist_me;
	private		   String last_message_secs_ago;
	private		   String video;
	
	
	/**
	 * Copies each argument to its matching field; only age is converted, and the list is kept as
	 * the same reference.
	 */
	public AccountParcelable(final String user_id, final int age, final String distance,
			final String status, final String status_message, final String position, final String profile_name,
			final String profile_pic, final String profile_vid, final String has_voice_greeting, final String hotlist,
			final String height, final String weight, 
			final String ethnicity, final String body_hair,
			final String relationship_status, final String category,
			final String open_to, final String what_i_do,
			final String interests, final String looking_for,
			final String where_i_live, final String type,
			final String id,
			final int currentListIndex,
			final String new_msg_count, final String blocked,
			final String conn_id, final String conn_auth,
			final String name, final String live_conn,
			final String pictures, final String unlocked,
			final String unlocked_me, final List<NetResponse.Account.Profile_pic> profile_pics,
			final String city_name, final String greeting, final String hcl,
			final String message,
			final String last_message, final String last_message_secs_ago,
			final String video
			)
	{
		

		this.user_id = user_id;
		this.age = Integer.toString(age);
		this.distance = distance;
		this.status = status;
		this.status_message = status_message;
		this.position = position;
		this.profile_name = profile_name;
		this.profile_pic = profile_pic;
		this.profile_vid = profile_vid;
		this.has_voice_greeting = has_voice_greeting;
		this.hotlist = hotlist;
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
		this.type = type;
		this.id = id;
		this.currentListItemsIndex = currentListIndex;
		this.new_msg_count = new_msg_count;
		this.blocked = blocked;
		this.conn_id = conn_id;
		this.conn_auth = conn_auth;
		this.name = name;
		this.live_conn = live_conn;
		this.pictures = pictures;
		this.unlocked = unlocked;
		this.unlocked_me = unlocked_me;
		this.profile_pics = profile_pics;
		this.city_name = city_name;
		this.greeting = greeting;
		this.hcl = hcl;
		this.message = message;
		this.last_message = last_message;
		this.last_message_secs_ago = last_message_secs_ago;
		this.video = video;
	}


	/**
	 * Reads fields in exactly the order writeToParcel writes them, since a Parcel holds no field
	 * names; moving, adding or dropping a read here without the same change there shifts every
	 * later value into the wrong field.
	 */
	@SuppressWarnings("unchecked")
	public AccountParcelable(Parcel source)
    {
        Log.v(TAG, "ParcelData(Parcel source): time to put back parcel data");
 
        user_id = source.readString();
        age = source.readString();
        distance = source.readString();
        status = source.readString();
        status_message = source.readString();
        position = source.readString();
        profile_name = source.readString();
        profile_pic = source.readString();
        profile_vid = source.readString();
        has_voice_greeting = source.readString();
        hotlist = source.readString();
        height = source.readString();
        weight = source.readString();
        ethnicity = source.readString();
        body_hair = source.readString();
        relationship_status = source.readString();
        category = source.readString();
        open_to = source.readString();
        what_i_do = source.readString();
        interests = source.readString();
        looking_for = source.readString();
        where_i_live = source.readString();
        type = source.readString();
        id = source.readString();
        
        // Read with readInt to match writeInt, between the id and new_msg_count strings.
        currentListItemsIndex = source.readInt();
        
        new_msg_count = source.readString();
        blocked = source.readString();
        conn_id = source.readString();
        conn_auth = source.readString();
        name = source.readString();
        live_conn = source.readString();
        pictures = source.readString();
        unlocked = source.readString();
        unlocked_me = source.readString();
        // readTypedList fills an existing list, so one is created first; each element is rebuilt
        // with Profile_pic.CREATOR.
        profile_pics = new ArrayList<NetResponse.Account.Profile_pic>();
        source.readTypedList(profile_pics, NetResponse.Account.Profile_pic.CREATOR);
        city_name = source.readString();
        greeting = source.readString();
        hcl = source.readString();
        message = source.readString();
        last_message = source.readString();
        dob = source.readString();
        hotlist_me = source.readString();
        last_message_secs_ago = source.readString();
        video = source.readString();


    }
	
	public String getVideo() {
		return this.video;
	}
	public String getLastMessage() {
		return this.last_message;
	}
	public String getMessage() {
		return this.message;
	}


	public String getGreeting() {
		return this.greeting;
	}


	public List<NetResponse.Account.Profile_pic> getProfilePictures() {
		return this.profile_pics;
	}


	public String getUnlocked() {
		return this.unlocked;
	}
	public boolean getUnlockedBoolean() {
		return (this.unlocked != null && this.unlocked.equals("1"));
	}


	public String getUnlockedMe() {
		return this.unlocked_me;
	}
	public boolean getUnlockedMeBoolean() {
		return (this.unlocked_me != null && this.unlocked_me.equals("1"));
	}


	/**
	 * Parses the comma list as integers, sorts them ascending and joins them again. For example
	 * "5,1,3" becomes "1,3,5", and "05" becomes "5"; an entry that is no number is left out, and
	 * no list gives "".
	 */
	public String getPictures() {
		// Starts empty so a null list still reaches the join and returns "".
		String[] sPics = {};
		
		if (this.pictures != null) 
			sPics = TextUtils.split(this.pictures, ",");

		// Sized for every entry, but i counts only parsed ones, so parsed values sit at the front
		// and the slots from i on stay null.
		Integer[] iPics = new Integer[sPics.length];
		
		int i = 0;
		for (String s : sPics) {
			try {
				iPics[i] = Integer.parseInt(s);
				i++;
			} catch (NumberFormatException e) {
			}
		}
		// Trims the unfilled null slots, which the ASC comparator would hit when unboxing; "5,x,1"
		// parses to [5,1,null] and becomes [5,1] before sorting.
		iPics = Arrays.copyOf(iPics, i);
		Arrays.sort(iPics, ASC);
			
		return TextUtils.join(",", iPics);
	}


	/**
	 * Checks the profile_pics list, not the pictures string, for an entry of order 1.
	 */
	public boolean hasMainPicture() {
		NetResponse.Account.Profile_pic pic = getProfilePicture(1);
		return pic != null;
	}


	/**
	 * True when the pictures string holds an order above 5, the same boundary isPicturePrivate
	 * uses.
	 */
	public boolean hasPrivatePicture() {
		return hasPicture(5);
	}


	/**
	 * Scans entries in string order and answers true on the first one strictly greater than order,
	 * so it asks whether any picture comes after that order, not whether that order is present.
	 * With "1,3,6", order 5 gives true at 6 and order 6 gives false; "1,x,9" with order 5 stops at
	 * x and gives false.
	 */
	public boolean hasPicture(int order) {
	    if (this.pictures == null)
	        return false;
		if (this.pictures.trim().length() == 0)
			return false;
		
		String[] p = TextUtils.split(this.pictures, ",");
		
		for (String s : p) {
			try {
				Integer i = Integer.parseInt(s);
				if (i > order)
					return true;
				
			} catch (NumberFormatException e) {
				// an unparsable entry ends the search
				break;
			}
		}
		return false;
	}
	
	/**
	 * Ascending order by subtracting the unboxed values; used by getPictures.
	 */
	private static final Comparator<Integer> ASC = new Comparator<Integer>() {
		@Override
		public int compare(final Integer lhs, final Integer rhs) {
			return lhs.intValue() - rhs.intValue();
		}
	};
   
	
	public int getCurrentListItemsIndex() {
		return currentListItemsIndex;
	}
	
	/**
	 * A missing value counts as allowed; any present value other than "1" means not allowed.
	 */
	public boolean canConnectLive() {
		if (this.live_conn != null)
			return this.live_conn.equals("1");
		
		return true;
	}
	
	public String getName() {
		return this.name;
		
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getConnId() {
		return this.conn_id;
	}
	
	public String getConnAuth() {
		return this.conn_auth;
	}
	
	/**
	 * Returns "" for null so callers can compare without a null check.
	 */
	public String getType() {
		return (this.type == null ? "" : this.type);
	}
	
	/**
	 * Compares type with the value of NetResponse.GetUserDataType.APP; a null type is neither an
	 * app nor a phone account.
	 */
	public boolean isAppGuys() {
		return (this.type != null && this.type.equals(NetResponse.GetUserDataType.APP.getValue()));
	}
	
	public boolean isPhoneGuys() {
		return (this.type != null && this.type.equals(NetResponse.GetUserDataType.IVR.getValue()));
	}
	
	/**
	 * Category codes are tested as bit masks, one bit each, as in model.CategoryValues.
	 */
	public static class CategoryValues {
		public static final int BEARS = 1;
		public static final int JOCKS = 2;
		public static final int GYM = 4;
		public static final int MILITARY = 8;
		public static final int LEATHER = 0x10;
		public static final int SUITS = 0x20;
		public static final int COLLEGE = 0x40;
		public static final int HIPSTERS = 0x80;
	}
	
	/**
	 * Tested as bit masks like CategoryValues, as in model.OpenToValues.
	 */
	public static class OpenToValues {
		public static final int FRIENDSHIP = 1;
		public static final int RELATIONSHIP = 2;
		public static final int HOOKUPS = 4;
		public static final int DATES = 8;
		public static final int CHATONLY = 0x10;
	
	}

	

	/**
	 * Falls back to "no name" when the name is empty. Non-app accounts get the city appended in
	 * parentheses when there is one, so name "abc" with city "xyz" gives "abc (xyz)"; app accounts
	 * get the bare name.
	 */
	public String getProfileName() {
		if (TextUtils.isEmpty(profile_name))
			return "no name";
		
		String pName = null;
		
		if (!isAppGuys()) {
			pName = profile_name;
			if (!TextUtils.isEmpty(this.city_name)) {
				pName += String.format(" (%s)", this.city_name);
				
			}
		} else {
			pName = profile_name;
		}
		return pName;
	}
	
	/**
	 * Uses the same "no name" fallback as getProfileName when the city is null or empty.
	 */
	public String getCityName() {
		if (TextUtils.isEmpty(this.city_name))
			return "no name";
		
		return this.city_name;
		
	}
	
	/**
	 * The search by order is done by Profile_pic.findByOrder over profile_pics.
	 */
	public NetResponse.Account.Profile_pic getProfilePicture(int order) {
		return NetResponse.Account.Profile_pic.findByOrder(order, this.profile_pics);
	}
	
	public String getProfilePic() {
		return this.profile_pic;
	}

	
	/**
	 * Returns the picture string of the entry with that order, or null when no entry matches.
	 */
	public String getProfilePicThumb(int order) {
		NetResponse.Account.Profile_pic thumb = NetResponse.Account.Profile_pic.findByOrder(order, this.profile_pics);
		return (thumb != null ? thumb.getPicture() : null); 

	}
	
	
	public String getStatusMessage() {
		return this.status_message;
	}
	
	/**
	 * Based on greeting, not has_voice_greeting; any non-empty text gives true.
	 */
	public boolean getHasIVRGreetBoolean() {
		return this.greeting != null && !TextUtils.isEmpty(this.greeting);
	}
	
	public String getProfileVid() {
		return this.profile_vid;
	}

	/**
	 * Tests the video field, not profile_vid.
	 */
	public boolean getProfileVideoBoolean() {
		return !TextUtils.isEmpty(this.video);
	}
	
	public String getAccountID() {
		return this.user_id;
	}
	
	public String getNewMsgCount() {
		return Utils.isEmptyResult(new_msg_count, "0");
	}

	/**
	 * Parses whatever getNewMsgCount returns, so a non-numeric count throws NumberFormatException.
	 */
	public int getNewMsgCountInt() {
		return Integer.parseInt(getNewMsgCount());
	}
	
	/**
	 * NumberFormatException extends IllegalArgumentException, so a non-numeric value is caught,
	 * printed and read as false. Only a value that parses to 1, such as "1" or "01", gives true.
	 */
	public boolean getHotlist() {
		boolean fav= false;
		try {
			fav = (this.hotlist != null && Integer.parseInt(this.hotlist) == 1 );
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return fav;
	}
	/**
	 * Same rule as getHotlist, applied to blocked.
	 */
	public boolean getBlocked() {
		boolean blocked = false;
		try {
			blocked = (this.blocked != null && Integer.parseInt(this.blocked) == 1 );
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return blocked;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	/**
	 * Returns -1 when status is null or not a number, since Integer.parseInt throws
	 * NumberFormatException for both.
	 */
	public int getStatusInt() {
		try {
			return Integer.parseInt(this.status);
		} catch (NumberFormatException ex){
			return -1;
		}
	}
	
	/**
	 * A null or empty distance reads as "0".
	 */
	public String getDistance() {
		if (TextUtils.isEmpty(this.distance))
			return "0";
		return this.distance;
	}
	
	/**
	 * -1 marks a missing age and is what isAgeEmpty tests; a non-empty value that is not a number
	 * throws NumberFormatException.
	 */
	public int getAge() {
		if (!TextUtils.isEmpty(age))
			return Integer.parseInt(this.age);
		return -1;
	}
	
	
	public String getPosition() {
		return this.position;
	}
	
	public String getHeight() {
		return this.height;
	}
	
	/**
	 * Treats height as centimetres: whole feet come from dividing by 30.48, and inches from total
	 * inches minus 12 per foot, both truncated. For 180 that is 5 feet (5.9) and 10 inches (70.87
	 * - 60), giving 5' 10" ft. A non-numeric height throws NumberFormatException.
	 */
	public String getHeightHuman() {
		if (this.height == null)
			return null;
		final double HT = Double.parseDouble(this.height);
		final double dFt = 30.48;
		final double dIn = 2.54;
		final int ft = (int) (HT / dFt);
		final int in = (int) ((HT / dIn) - (ft * 12));
		return ft + "\' "+in+"\" ft";
	}
	
	public String getWeight() {
		return this.weight;
	}
	
	/**
	 * Weight, in kilograms, is multiplied by pounds per kilogram and truncated. For example, 80 gives 176 lbs.
	 */
	public String getWeightHuman() {
		if (this.weight == null)
			return null;
		final double wt = 2.20462262;
		// Only null is guarded; a weight that is not a number throws NumberFormatException.
		int lbs = (int) (Double.parseDouble(this.weight) * wt);
		return lbs + " lbs";
	}
	
	public String getEthnicity() {
		return this.ethnicity;
	}
	
	/**
	 * ethnicity is a position in the table, so "0" gives "Not Set". A non-numeric value throws
	 * NumberFormatException, and a number outside 0 to 9 throws ArrayIndexOutOfBoundsException.
	 */
	public String getEthnicityHuman() {
		final String[] E = {"Not Set","Caucasian","Black","Hispanic/Latino","Asian","Indian","Middle Eastern","Mixed Race","Native American","Pacific Islander"};
		return E[Integer.parseInt(this.ethnicity)];
	}
	
	public String getBody_hair() {
		return this.body_hair;
	}
	/**
	 * body_hair is a table position here, 0 to 5, not a bit mask as in BodyHairValues; "3" gives
	 * "Some Hair". Out-of-range or non-numeric values throw as in getEthnicityHuman.
	 */
	public String getBody_hairHuman() {
		final String[] BH = {"Not Set", "Shaved", "Naturally Smooth", "Some Hair", "Hairy", "Very Hairy"};
		return BH[Integer.parseInt(this.body_hair)];
	}
	
	
	public String getRelationship_status() {
		return this.relationship_status;
	}
	
	/**
	 * Same table lookup as getEthnicityHuman, with positions 0 to 6.
	 */
	public String getRelationship_statusHuman() {
		final String[] RS = {"Not Set","Single","Dating","Partnered","Married","Open Relationship","It's Complicated"};
		return RS[Integer.parseInt(this.relationship_status)];
	}
	
	public String getCategory() {
		return this.category;
	}
	

	
	/**
	 * Tests each CategoryValues bit and joins the matching labels in bit order. "5" is 1|4 and
	 * gives "Bears & Fur, Gym Guys", and "0" gives "". A null or non-numeric category throws
	 * NumberFormatException.
	 */
	public String getCategoryHuman() {
		final int C = Integer.parseInt(this.category);
		List<String> l = new ArrayList<String>();
		if ((C & CategoryValues.BEARS) == CategoryValues.BEARS) {
			l.add("Bears & Fur");
		}
		if ((C & CategoryValues.JOCKS) == CategoryValues.JOCKS) {
			l.add("Jocks & Athletes");
		}
		if ((C & CategoryValues.GYM) == CategoryValues.GYM) {
			l.add("Gym Guys");
		}
		if ((C & CategoryValues.MILITARY) == CategoryValues.MILITARY) {
			l.add("Military Geared");
		}
		if ((C & CategoryValues.LEATHER) == CategoryValues.LEATHER) {
			l.add("Leather & Latex");
		}
		if ((C & CategoryValues.SUITS) == CategoryValues.SUITS) {
			l.add("Suits & Tie");
		}
		if ((C & CategoryValues.COLLEGE) == CategoryValues.COLLEGE) {
			l.add("College Guys");
		}
		if ((C & CategoryValues.HIPSTERS) == CategoryValues.HIPSTERS) {
			l.add("Hipsters");
		}
		return StringUtils.join(l, ", ");
	}
	

	
	/**
	 * Same bit test with OpenToValues: "18" is 2|16 and gives "Relationships, Chat Only".
	 */
	public String getOpen_toHuman() {
		final int OT = Integer.parseInt(this.open_to);
		List<String> l = new ArrayList<String>();
		if ((OT & OpenToValues.FRIENDSHIP) == OpenToValues.FRIENDSHIP) {
			l.add("Friendship");
		}
		if ((OT & OpenToValues.RELATIONSHIP) == OpenToValues.RELATIONSHIP) {
			l.add("Relationships");
		}
		if ((OT & OpenToValues.HOOKUPS) == OpenToValues.HOOKUPS) {
			l.add("Hook ups / NSA");
		}
		if ((OT & OpenToValues.DATES) == OpenToValues.DATES) {
			l.add("Dates");
		}
		if ((OT & OpenToValues.CHATONLY) == OpenToValues.CHATONLY) {
			l.add("Chat Only");
		}
		
		return StringUtils.join(l, ", ");
	}
	
	public String getOpen_to() {
		return this.open_to;
	}
	
	public String getWhat_i_do() {
		return this.what_i_do;
	}
	
	public String getInterests() {
		return this.interests;
	}
	
	public String getLooking_for() {
		return this.looking_for;
	}
	
	public String getWhere_i_live() {
		return this.where_i_live;
	}

	/**
	 * Relies on getAge returning -1 for a null or empty age.
	 */
	public boolean isAgeEmpty() {
		return getAge() == -1;
	}

	/**
	 * Empty means null, "" or the text "None"; the empty null branch only keeps equals from
	 * running on null.
	 */
	public boolean isPositionEmpty() {
		boolean emptyPosition = false;
		if (TextUtils.isEmpty(getPosition()))
			emptyPosition = true;

		if (getPosition() == null) {
		} else if (getPosition().equals("None")) {
			emptyPosition = true;
		}
		return emptyPosition;

	}
	
	/**
	 * Numeric profile fields count as empty when null, "" or "0". The same pattern is used for
	 * weight, ethnicity, body hair, relationship status, category and open_to.
	 */
	public boolean isHeightEmpty() {
		boolean emptyHeight = false;
		if (TextUtils.isEmpty(getHeight()))
			emptyHeight = true;

		if (getHeight() == null) {
		} else if (getHeight().equals("0")) {
			emptyHeight = true;
		}
		return emptyHeight;

	}
	
	public boolean isWeightEmpty() {
		boolean emptyWeight = false;
		if (TextUtils.isEmpty(getWeight()))
			emptyWeight = true;
		
		if (getWeight() == null) {
		} else if (getWeight().equals("0")) {
			emptyWeight = true;
		}
		return emptyWeight;
	}
	
	
	public boolean isEthnicityEmpty() {
		boolean emptyEthnicity = false;
		if (TextUtils.isEmpty(getEthnicity()))
			emptyEthnicity = true;
		
		if (getEthnicity() == null) {
		} else if (getEthnicity().equals("0")) {
			emptyEthnicity = true;
		}
		return emptyEthnicity;
	}
	
	public boolean isBody_hairEmpty() {
		boolean emptyBodyHair = false;
		if (TextUtils.isEmpty(getBody_hair()))
			emptyBodyHair = true;
		
		if (getBody_hair() == null) {
		} else if (getBody_hair().equals("0")) {
			emptyBodyHair = true;
		}
		return emptyBodyHair;
	}
	
	
	public boolean isRelationship_statusEmpty() {
		boolean emptyRelationshipStatus = false;
		if (TextUtils.isEmpty(getRelationship_status()))
			emptyRelationshipStatus = true;
		
		if (getRelationship_status() == null) {
		} else if (getRelationship_status().equals("0")) {
			emptyRelationshipStatus = true;
		}
		return emptyRelationshipStatus;
	}
	
	
	public boolean isCategoryEmpty() {
		boolean emptyCategory = false;
		if (TextUtils.isEmpty(getCategory()))
			emptyCategory = true;
		
		if (getCategory() == null) {
		} else if (getCategory().equals("0")) {
			emptyCategory = true;
		}
		return emptyCategory;
	}
	
	
	public boolean isOpen_toEmpty() {
		boolean emptyOpenTo = false;
		if (TextUtils.isEmpty(getOpen_to()))
			emptyOpenTo = true;
		
		if (getOpen_to() == null) {
		} else if (getOpen_to().equals("0")) {
			emptyOpenTo = true;
		}
		return emptyOpenTo;
	}
	
	
	
	/**
	 * For free-text fields the second test repeats the "" check, so empty means null or ""; this
	 * returns true when the field is empty, as isWhere_i_live does.
	 */
	public boolean isWhat_i_do() {
		boolean emptyWhat_i_do = false;
		if (TextUtils.isEmpty(getWhat_i_do()))
			emptyWhat_i_do = true;
		
		if (getWhat_i_do() == null) {
		} else if (getWhat_i_do().equals("")) {
			emptyWhat_i_do = true;
		}
		return emptyWhat_i_do;
	}
	
	
	public boolean isInterestsEmpty() {
		boolean emptyInterests = false;
		if (TextUtils.isEmpty(getInterests()))
			emptyInterests = true;
		
		if (getInterests() == null) {
		} else if (getInterests().equals("")) {
			emptyInterests = true;
		}
		return emptyInterests;
	}
	
	
	public boolean isLooking_forEmpty() {
		boolean emptyLooking_for = false;
		if (TextUtils.isEmpty(getLooking_for()))
			emptyLooking_for = true;
		
		if (getLooking_for() == null) {
		} else if (getLooking_for().equals("")) {
			emptyLooking_for = true;
		}
		return emptyLooking_for;
	}
	
	
	public boolean isWhere_i_live() {
		boolean emptyWhere_i_live = false;
		if (TextUtils.isEmpty(getWhere_i_live()))
			emptyWhere_i_live = true;
		
		if (getWhere_i_live() == null) {
		} else if (getWhere_i_live().equals("")) {
			emptyWhere_i_live = true;
		}
		return emptyWhere_i_live;
	}
	
	
	
	
	/**
	 * True only when every optional detail from height through where_i_live is empty; age and
	 * position are not checked. hasExtraInfo is its negation.
	 */
	public boolean showCarrot() {
		return (isHeightEmpty() && isWeightEmpty() && isEthnicityEmpty() && isBody_hairEmpty() && isRelationship_statusEmpty() && isCategoryEmpty() && isOpen_toEmpty() && isWhat_i_do() && isInterestsEmpty() && isLooking_forEmpty() && isWhere_i_live());
	}
	
	public boolean hasExtraInfo() {
		return ! showCarrot();
	}
	/**
	 * 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {

		return 0;
	}
	
	public String getHCL() {
		return this.hcl;
	}
	
	/**
	 * Writes in the same order the Parcel constructor reads, and the flags are not used. dob and
	 * hotlist_me are written even though only a Parcel sets them, which keeps both sides aligned.
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.user_id);
        dest.writeString(this.age);
        dest.writeString(this.distance);
        dest.writeString(this.status);
        dest.writeString(this.status_message);
        dest.writeString(this.position);
       
        dest.writeString(this.profile_name);
        dest.writeString(this.profile_pic);
        dest.writeString(this.profile_vid);
        dest.writeString(this.has_voice_greeting);
        dest.writeString(this.hotlist);
        dest.writeString(this.height);
        dest.writeString(this.weight);
        dest.writeString(this.ethnicity);
        dest.writeString(this.body_hair);
        dest.writeString(this.relationship_status);
        dest.writeString(this.category);
        dest.writeString(this.open_to);
        dest.writeString(this.what_i_do);
        dest.writeString(this.interests);
        dest.writeString(this.looking_for);
        dest.writeString(this.where_i_live);
        dest.writeString(this.type);
        dest.writeString(this.id);
       
        dest.writeInt(this.currentListItemsIndex);
        
        dest.writeString(this.new_msg_count);
        dest.writeString(this.blocked);
        dest.writeString(this.conn_id);
        dest.writeString(this.conn_auth);
        
        dest.writeString(this.name);
        dest.writeString(this.live_conn);
        dest.writeString(this.pictures);
        dest.writeString(this.unlocked);
        dest.writeString(this.unlocked_me);
        dest.writeTypedList(this.profile_pics);
        dest.writeString(this.city_name);
        dest.writeString(this.greeting);
        dest.writeString(this.hcl);
        dest.writeString(this.message);
        dest.writeString(this.last_message);
        dest.writeString(this.dob);
        dest.writeString(this.hotlist_me);
        dest.writeString(this.last_message_secs_ago);
        dest.writeString(this.video);
    }

	
    /**
     * The platform calls createFromParcel when unmarshalling, which hands the Parcel to the
     * reading constructor; newArray gives an array of the requested size with null entries.
     */
    public static final Creator<AccountParcelable> CREATOR = new Creator<AccountParcelable>() {
        @Override
        public AccountParcelable createFromParcel(Parcel source)
        {
            return new AccountParcelable(source);
 
        }
 
        @Override
        public AccountParcelable[] newArray(int size)
        {
            return new AccountParcelable[size];
        }
    };



	/**
	 * Orders above 5 count as private, the same boundary hasPrivatePicture checks in the pictures
	 * string.
	 */
	public boolean isPicturePrivate(int order) {
		
		return (order > 5 ? true : false);
	}


	public String getLastMessageSecsAgo() {
		return this.last_message_secs_ago;
	}


	/**
	 * Prints every instance field by name; the picture list uses its own toString.
	 */
	@Override
	public String toString() {
		return "AccountParcelable [user_id=" + this.user_id + ", age=" + this.age
				+ ", distance=" + this.distance + ", status=" + this.status
				+ ", status_message=" + this.status_message + ", position=" + this.position
				+ ", profile_name=" + this.profile_name + ", profile_pic="
				+ this.profile_pic + ", profile_vid=" + this.profile_vid + ", has_voice_greeting="
				+ this.has_voice_greeting + ", hotlist=" + this.hotlist + ", height=" + this.height
				+ ", weight=" + this.weight + ", ethnicity=" + this.ethnicity + ", body_hair="
				+ this.body_hair + ", relationship_status=" + this.relationship_status
				+ ", category=" + this.category + ", open_to=" + this.open_to + ", what_i_do="
				+ this.what_i_do + ", interests=" + this.interests + ", looking_for="
				+ this.looking_for + ", where_i_live=" + this.where_i_live + ", type=" + this.type
				+ ", id=" + this.id + ", currentListItemsIndex=" + this.currentListItemsIndex
				+ ", new_msg_count=" + this.new_msg_count + ", blocked=" + this.blocked
				+ ", conn_id=" + this.conn_id + ", conn_auth=" + this.conn_auth + ", name="
				+ this.name + ", live_conn=" + this.live_conn + ", pictures=" + this.pictures
				+ ", unlocked=" + this.unlocked + ", unlocked_me=" + this.unlocked_me
				+ ", profile_pics=" + this.profile_pics + ", city_name=" + this.city_name
				+ ", greeting=" + this.greeting + ", hcl=" + this.hcl + ", message=" + this.message
				+ ", last_message=" + this.last_message + ", dob=" + this.dob + ", hotlist_me="
				+ this.hotlist_me + ", last_message_secs_ago=" + this.last_message_secs_ago
				+ ", video=" + this.video + "]";
	}
	
}
