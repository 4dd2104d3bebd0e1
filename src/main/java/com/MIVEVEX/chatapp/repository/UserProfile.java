/*
 * Keeps the user's profile and app settings in Android shared preferences. Getters read straight
 * from sharedPreferences, each with its own default, and setters write through the inherited
 * setStringForKey, setIntegerForKey, setLongForKey and setBooleanForKey helpers. Profile data
 * comes in two ways: loadResponse overwrites the stored fields from a server Response, while write
 * applies only the keys present in a JSON object. toAccount turns the stored values back into a
 * NetResponse.Account, and display helpers turn stored numbers into text according to the metric
 * setting. Two timestamps, one on the boot clock and one on the wall clock, drive the idle-timeout
 * and location-refresh checks.
 */
package com.MIVEVEX.chatapp.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter;
import com.MIVEVEX.chatapp.netResponse.Account;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class UserProfile extends DeviceStorageRepository {
	private static final String TAG = "UserProfile";
	
	/**
	 * Each constant is a preference key, so renaming its string leaves any value already saved
	 * under the old key unread.
	 */
	public static final String IVR_GREET = "userProfileivrGreet";
	public static final String ACCOUNTID = "userProfileAccountID";
	public static final String SIGNUP = "userProfileSignUp";
	public static final String HL_ACCOUNTCC = "userProfileHLAccountCC";
	public static final String HLBOXCC = "userProfileHLBoxCC";
	public static final String PIC_URL = "userProfilePICURL";
	public static final String INTERESTS = "interests";
	public static final String THUMB = "thumb";
	public static final String PICTURE = "picture";
	/**
	 * setThumb/getThumb and setPicture/getPicture build these same strings as "thumb_" + n and
	 * "picture_" + n, so the constants and the numbered accessors address the same entries.
	 */
	public static final String THUMB_1 = "thumb_1";
	public static final String THUMB_2 = "thumb_2";
	public static final String THUMB_3 = "thumb_3";
	public static final String THUMB_4 = "thumb_4";
	public static final String THUMB_5 = "thumb_5";
	public static final String PICTURE_1 = "picture_1";
	public static final String PICTURE_2 = "picture_2";
	public static final String PICTURE_3 = "picture_3";
	public static final String PICTURE_4 = "picture_4";
	public static final String PICTURE_5 = "picture_5";
	
	public static final String VOICE_GREETING = "voiceGreeting";
	public static final String OPT_IN = "optIn";

	/**
	 * Unlike the final keys, these are assignable statics, so reassigning one changes the key that
	 * every instance reads and writes from then on.
	 */
	public static String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
	public static String FACEBOOK_USER_ID = "facebookUserID";
	public static String TWITTER_ACCESS_TOKEN = "twitterAccessToken";
	public static String TWITTER_USER_ID = "twitterUserID";
	public static String TWITTER_ACCESS_SECRET = "twitterAccessToken";
	
	public static String GREETSERVER_IP = "greetServerIP";
	public static String GREETSERVER_PORT = "greetServerPort";
	
	public static String APP_VIEW_MODE = "listViewMode";
	
	public static String IVR_VIEW_MODE = "ivrViewMode";
	
	public static String REMOVE_INBOX_BLOCKED_USERS = "removeInboxBlockedUsers";
	
	public static final String PROFILENAME = "name";
	public static final String FIRSTNAME = "firstname";
	public static final String LASTNAME = "lastname";
	public static final String STATUSMESSAGE = "status";
	public static final String HEARD = "heard";
	public static final String TIMEOUT = "timeout";
	public static final String POSITION = "position";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String PASSWORD = "pass";
	public static final String LAT = "lat";
	public static final String LONG = "long";
	public static final String DATEOFBIRTH = "dob";
	public static final String WHAT_I_DO = "what_i_do";
	public static final String LOOKING_FOR = "looking_for";
	public static final String WHERE_I_LIVE = "where_i_live";
	public static final String LIST_HEAR = "list_hear";
	public static final String GENDER = "gender";
	public static final String DELETE_MY_ACCOUNT = "delete_my_account";
	public static final String CATEGORIES = "categories";
	public static final String OPEN_TO = "open_to";
	public static final String HEIGHT = "height";
	public static final String WEIGHT = "weight";
	public static final String RELATIONSHIP_STATUS = "relationship_status";
	public static final String ETHNICITY = "ethnicity";
	public static final String BODY_HAIR = "body_hair";
	public static final String METRIC = "metric";
	public static final String LIST_METRIC = "list_metric";
	public static final String PICTURES = "pictures";
	public static final String TOGGLE_UPDATE_LOCATION = "toggle_update_location";
	public static final String TOGGLE_STEALTH_MODE = "toggle_stealth_mode";
	public static final String TOGGLE_PROMOS = "toggle_promos";
	public static final String VIDEO = "profile_vid";
	public static final String STEALTH = "stealth";
	public static final String BLOCKED_LIST = "blocked_list";
	public static final String NOTIFICATIONS = "notifications";
	public static final String CLEAR_IMAGE_CACHE = "clear_image_cache";
	public static final String DEVICE_DATE_FORMAT = "device_date_format";
	public static final String DEVICE_TIME_FORMAT = "device_time_format";
	
	public static final String DEBUG_LEVEL = "debug_level";	
	
	private static final String MADE_PURCHASE = "madePurchase";
	private static final String CREDIT = "credit";
	private static final String CREDIT_USE_WARNING = "creditUseWarning";
	private static final String IS_FIRST_TIME = "isFirstTime";
	
	/**
	 * The activity time is stored in SystemClock.elapsedRealtime milliseconds, but the location
	 * time is in System.currentTimeMillis milliseconds, so the two values must never be compared
	 * with each other.
	 */
	public static final String LASTACTIVITYTIME = "last_activity_time"; 
	public static final String LASTLOCATIONUPDATETIME = "last_location_update_time"; 
	
	
	public static final int MALE = 1;
	public static final int PICTURE_MAIN = 1;
	
	
	/**
	 * Formats a fixed date, 25 December 2013, with the device's locale date format and splits the
	 * result on "/". Each part that reads "25", "12" or "2013" becomes dd, MMM or yyyy, kept in
	 * the device's order. For example, "12/25/2013" builds "MMM dd yyyy ", which is stored without
	 * its trailing space; "25/12/2013" gives "dd MMM yyyy". A month part therefore turns into a
	 * month name rather than a number.
	 */
	public void setDeviceDateFormat(Context context){
		
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 2013);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 25);
        // This gives you the string format
        String str = DateFormat.getDateFormat(context).format(c.getTime());
        String[] array = str.split("/");
        StringBuilder builder = new StringBuilder();
        for (String string : array) {
        	if (string.equals("25")) builder.append("dd ");
        	if (string.equals("12")) builder.append("MMM ");
        	if (string.equals("2013")) builder.append("yyyy ");
		}
        try {
        	// If no part matched, for example "25.12.2013" with no slash, the builder is empty and
        	// substring(0, -1) throws, which sends control to the "MMM dd" fallback.
        	setStringForKey(DEVICE_DATE_FORMAT, builder.toString().substring(0, builder.toString().length()-1));
		} catch (StringIndexOutOfBoundsException e) {
			setStringForKey(DEVICE_DATE_FORMAT, "MMM dd");
			e.printStackTrace();
		}
        // The time format is refreshed every time the date format is, so a single call here sets
        // up both getter pairs.
        setDeviceTimeFormat(context);
    }
    
    public void setDeviceTimeFormat(Context context){
    	
    	StringBuilder builder = new StringBuilder();
        // A 24-hour device gets "HH':'mm", for example 14:05, and any other device gets "hh':'mm
        // aa", for example 02:05 PM.
        if(DateFormat.is24HourFormat(context)){
        	builder.append("HH':'mm");
        }
        else{
        	builder.append("hh':'mm aa");
        }
        try {
        	setStringForKey(DEVICE_TIME_FORMAT, builder.toString().substring(0, builder.toString().length()));
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
        
    }
    
	/**
	 * Builds a new formatter from the stored pattern on each call. It depends on
	 * setDeviceDateFormat having stored a pattern first.
	 */
	public SimpleDateFormat getDeviceDateFormat(){//MMM dd
		return new SimpleDateFormat(getStringForKey(DEVICE_DATE_FORMAT));
	}
	
	public String getDeviceDateFormatString(){//MMM dd
		return getStringForKey(DEVICE_DATE_FORMAT);
	}
	
	public SimpleDateFormat getDeviceTimeFormat(){
		return new SimpleDateFormat(getStringForKey(DEVICE_TIME_FORMAT));
	}
	
	public String getDeviceTimeFormatString(){
		return getStringForKey(DEVICE_TIME_FORMAT);
	}
	
	public UserProfile(SharedPreferences preferences) {
		super(preferences);		
	}

	/**
	 * Get all preferences. This can be used for displaying debugging information. 
	 */
	@SuppressWarnings("all")
	public Map<String, ?> getAll() {
		return sharedPreferences.getAll();
	}
	
	/*
	 * 
	 * Store / Load functionality
	 * 
	 * 
	 */
	
	public void setVoiceGreeting(String url){
		setStringForKey(VOICE_GREETING, url);
	}
	
	public String getVoiceGreeting(){
		// Returns null when nothing is stored, while ivrGreet reads the same key with "" as its
		// default.
		return sharedPreferences.getString(VOICE_GREETING, null);
	}	
	
	public void setPicture(int picNumber, String url){
		setStringForKey("picture_" + picNumber, url);
	}
	
	public void setThumb(int picNumber, String url){
		setStringForKey("thumb_" + picNumber, url);
	}
	
	public void setVideo(String url){
		setStringForKey(VIDEO, url);
	}
	
	public String getVideo() {
		return sharedPreferences.getString(VIDEO, null);
	}
	
	public int getGender(){
		// Returns -1 when no gender has been stored. loadResponse stores an int here, which is
		// compared against constants such as MALE.
		return sharedPreferences.getInt(GENDER, -1);
	}
	
	public String getPicture(int picNumber) {
		return sharedPreferences.getString("picture_" + picNumber, null);
	}
	
	public String getThumb(int picNumber) {
		return sharedPreferences.getString("thumb_" + picNumber, null);
	}
	
	
	public String listViewMode() {
		// When nothing is stored, the default comes from the listing adapter's enum values: grid
		// for the app list, and list for the IVR view below.
		return sharedPreferences.getString(APP_VIEW_MODE, ListingsArrayAdapter.Type.GRID.getValue());
	}
	
	public String ivrViewMode() {
		return sharedPreferences.getString(IVR_VIEW_MODE, ListingsArrayAdapter.Type.LIST.getValue());
	}
	
	public String greetServerIP() {
		return sharedPreferences.getString(GREETSERVER_IP, "");
	}
	
	public String greetServerPort() {
		return sharedPreferences.getString(GREETSERVER_PORT, "");
	}
	
	public String accountID(){
		return sharedPreferences.getString(ACCOUNTID, "");
	}
	
	public String profileName(){
		return sharedPreferences.getString(PROFILENAME, "");
	}
	
	public String firstName() {
		return sharedPreferences.getString(FIRSTNAME, "");
	}
	
	public String lastName() {
		return sharedPreferences.getString(LASTNAME, "");
	}
	
	public String email() {
		return sharedPreferences.getString(EMAIL, "");
	}
	
	public String dateOfBirth() {
		return sharedPreferences.getString(DATEOFBIRTH,"");
	}
	
	public String statusMessage(){
		
		try {
			
			// Status text is stored URL-encoded by write and by loadResponse, and is decoded here.
			// If decoding with UTF-8 ever fails, the raw stored text is returned instead.
			return URLDecoder.decode(sharedPreferences.getString(STATUSMESSAGE, ""), "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			
			return sharedPreferences.getString(STATUSMESSAGE, "");
		}
	}
	public String phone() {
		return sharedPreferences.getString(PHONE,"");
	}
	
	public String password() {
		return sharedPreferences.getString(PASSWORD,"");
	}
	
	public String latitude(){
		return String.valueOf(sharedPreferences.getString(LAT,""));
	}
	
	public String longitude(){
		return String.valueOf(sharedPreferences.getString(LONG,""));
	}
	
	public String pictureURL(){
		return sharedPreferences.getString(PIC_URL, "");
	}
	
	public String position(){
		return sharedPreferences.getString(POSITION, "");
	}
	
	public String ivrGreet(){
		return sharedPreferences.getString(VOICE_GREETING, "");
	}
	
	public String metric(){
		// "1" selects metric units (km, cm, kg) in metricString and the human-readable helpers.
		// Any other value goes down the imperial branches.
		return sharedPreferences.getString(METRIC, "1");
	}
	
	public String categories(){
		return sharedPreferences.getString(CATEGORIES, "0");
	}
	
	public String open_to(){
		return sharedPreferences.getString(OPEN_TO, "0");
	}
	
	public String height(){
		return sharedPreferences.getString(HEIGHT, "0");
	}
	
	public String notifications(){
		return sharedPreferences.getString(NOTIFICATIONS, "3");
	}
	
	public String debugLevel(){
		return sharedPreferences.getString(DEBUG_LEVEL, "0");
	}
	
	
	/**
	 * In metric mode the number is returned as centimetres, for example 180 gives "180 cm".
	 * Otherwise it is converted by dividing by 30.48 for feet and 2.54 for inches: 180 gives feet
	 * 5, then 180/2.54 - 60 = 10.87, which rounds to 11, giving "5 ft 11 ins".
	 */
	public String heightHuman(int inches) {
		String inchesString = Integer.toString(inches);
		String centimeter = " cm";
		String foot = " ft ";
		String inch = " ins";
		if (metric().equals("1")){
			return inchesString+centimeter; 
		}
		else{
			double height = inches;
			int feet = (int) (height / 30.48);
		    int temp = feet * 12;
		    
		    int totalInches = (int) Math.round(height / 2.54 - temp);
		    // rounding can reach a whole foot
		    if (totalInches == 12) {
		    	feet++;
		    	totalInches = 0;
		    }
		    // After a carry, temp still holds the old feet times 12, so (60 + 0) % 12 == 0 and the
		    // result is "6 ft" rather than "6 ft 0 ins".
		    if((temp+totalInches)%12==0){
		    	return feet + " ft";
		    }else{
		    	return feet + foot + totalInches + inch;
		    }
		}
		
		
	}
	
	/**
	 * Unlike heightHuman, the imperial branch here treats the number as inches and does no
	 * conversion. 70 gives 5 feet with remainder "10", so "5 ft 10 ins", and 72 gives "6 ft".
	 */
	public String heightHumanTK(int inches) {
		String inchesString = Integer.toString(inches);
		String centimeter = " cm";
		String foot = " ft ";
		String inch = " ins";
		if (metric().equals("1")){
			return inchesString+centimeter; 
		}
		else{
			int height = inches;
			height = height / 12;
			String inchString = Integer.toString(inches%12);
			int remainder = 12;
		    int tempHeight = height;
		    int temp = tempHeight * remainder ;
		    int totalInches = inches - temp;
		    if( totalInches == 0){
		    	return height + " ft";
		    }else{
		    	return height+foot+inchString+inch;
		    }
		    
		}
		
	}
	
	public String weight() {
		return sharedPreferences.getString(WEIGHT,"0");
	}
	
	/**
	 * Imperial mode multiplies by 2.2 and rounds, so 70 gives 154.0 and returns "154 lbs". Metric
	 * mode returns "70 kg".
	 */
	public String weightHuman(int kg) {
		
		String kgString = Integer.toString(kg);
		
		if (metric().equals("1")){
			return kgString + " kg";
		}
		else{
			double s = kg;		
			double lbs = s*2.2;
			s = Math.round(lbs);
			return (int) s + " lbs";	
		}
	}
	
	/**
	 * No conversion is done here: the same number is labelled "kg" or "lbs" depending on the
	 * metric setting.
	 */
	public String weightHumanTK(int kg) {
		
		String kgString = Integer.toString(kg);
		
		if (metric().equals("1")){
			return kgString + " kg";
		}
		else{
			return kgString+" lbs";
		}
	}
	
	public String relationshipStatus(){
		return sharedPreferences.getString(RELATIONSHIP_STATUS, "0");
	}
	
	public String ethnicity(){
		return sharedPreferences.getString(ETHNICITY, "0");
	}
	
	public String bodyHair(){
		return sharedPreferences.getString(BODY_HAIR, "0");
	}
	
	
	public String dob(){
		
		return sharedPreferences.getString(DATEOFBIRTH, "");
		
	}
	
	/**
	 * Parses the stored "yyyy-MM-dd" date and subtracts a year if this year's birthday has not yet
	 * come. For example, 2000-06-15 on 2024-06-14 gives "23". An unset or unreadable date gives "".
	 */
	public String age(){
		String date = dob();
		
	
		if (date != null && !TextUtils.isEmpty(date)) {
			
			Calendar dob = null;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date d = null; 
			try {
				d = sdf.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				return "";
			} 
			
			
			dob = Calendar.getInstance();  
			dob.setTime(d); 
		
			int year = dob.get(Calendar.YEAR);
			int month = dob.get(Calendar.MONTH);
			int day = dob.get(Calendar.DAY_OF_MONTH);
			Calendar today = new GregorianCalendar();
			int nowYear = today.get(Calendar.YEAR);
			int nowMonth = today.get(Calendar.MONTH);
			int nowDay = today.get(Calendar.DAY_OF_MONTH);
			Calendar dobCal = new GregorianCalendar(year,month,day);
			
			int yearDif = nowYear - dobCal.get(Calendar.YEAR);
			if (nowMonth < dobCal.get(Calendar.MONTH) || (nowMonth == dobCal.get(Calendar.MONTH) && nowDay < dobCal.get(Calendar.DAY_OF_MONTH)))
			{
				yearDif--;
			}
			
			// A birth date later than today gives a negative difference, and "18" is returned in
			// its place.
			if (yearDif < 0){
				Log.e(TAG, "age < 0: " + yearDif);
				return "18";
			}
			
			return Integer.toString(yearDif);
			
		} else {
			return "";
		}
	}
	
	/**
	 * An empty or "0" setting gives "mi", "1" gives "km", and any other stored value gives "".
	 */
	public String metricString(){
		
	  if(	metric().equals("")){
		  
		  return "mi";
	  }
	  
	  if( metric().equals("1")){
		  
		  return "km";
		  
	  }
	  else if(metric().equals("0")){
		  
		  return "mi";
	  }
	  
	  return "";
			  
	}
	
	public String timeout() {
		return sharedPreferences.getString(TIMEOUT, "30");
	}
	
	public String stealth(){
		return sharedPreferences.getString(STEALTH, "0");
	}
	
	public String optIn(){
		return sharedPreferences.getString(OPT_IN, "0");
	}
	
	public String heard(){
		return sharedPreferences.getString(HEARD, "");
	}
	
	public String whatIDo() {
		return sharedPreferences.getString(WHAT_I_DO,"");
	}
	
	public String interests() {
		return sharedPreferences.getString(INTERESTS,"");
	}
	
	public String lookingFor() {
		return sharedPreferences.getString(LOOKING_FOR,"");
	}

	public String whereILive() {
		return sharedPreferences.getString(WHERE_I_LIVE,"");
	}


	/**
	 * Use {@link #markLastActivityTime} to update. 
	 */
	public long lastActivityTime() {
		// When no activity has been marked yet, the default is the current boot-clock time, so the
		// idle time works out to zero.
		return sharedPreferences.getLong(LASTACTIVITYTIME, SystemClock.elapsedRealtime());
	}
	
	public void markLastActivityTime() {
		Log.d(TAG, "markLastActivityTime(): " + SystemClock.elapsedRealtime());
		setLongForKey(LASTACTIVITYTIME, SystemClock.elapsedRealtime());
	}
	
	public boolean isOnlineTimedOut() {		
		
		// The elapsed real-time clock counts from device boot. A value stored before a reboot can
		// be larger than now, which makes idlingFor negative and the check false.
		long idlingFor = (SystemClock.elapsedRealtime() - lastActivityTime()) / 1000;
		
		// timeout() is in seconds and defaults to "30"; a non-numeric value makes parseLong throw
		// NumberFormatException. The test is strict, so 45000 ms idle gives 45 and true, while
		// exactly 30 seconds gives false.
		boolean isTimedOut = Long.parseLong(timeout()) < idlingFor;
		Log.d(TAG, "isOnlineTimedOut() idlingFor: " + idlingFor + " isTimedOut: " + isTimedOut);
		return isTimedOut;
	}
	
	/**
	 * Use {@link #markLocationTimeStamp} to update. 
	 * 
	 * @return
	 * When the last location update occured in milliseconds of the current time.
	 * Default is slightly more than 30 seconds before the current time.
	 */
	public long lastLocationUpdate() {
		return sharedPreferences.getLong(LASTLOCATIONUPDATETIME, System.currentTimeMillis() - 30 * 1000 - 100);
	}
	
	public String lastLocationUpdatePretty(Context context) {
	    try {
	        // Any exception, for example from a missing resource or a null context, is caught
	        // here, and null is returned instead of text.
	        return context.getResources().getString(R.string.last_updated_timestamp) + " " + DatePreference.deviceTimeAndDateStamp(lastLocationUpdate(), false);
	    } catch (Exception e) { 
	        Log.d(TAG, "Could not grab context");
	        return null;
	    }
	}
	
	/**
	 * Updates the last location time stamp.
	 */
	public void markLocationTimeStamp() {	
		setLongForKey(LASTLOCATIONUPDATETIME, System.currentTimeMillis());
	}
	
	/**
	 * Stores the latitude and longitude of the given location.
	 * 
	 * @param location
	 */
	public void markLocation(Location location) {
		// The location must not be null. Coordinates are stored as their decimal strings and read
		// back as strings by latitude and longitude.
		setStringForKey(LAT, String.valueOf(location.getLatitude()));
		setStringForKey(LONG, String.valueOf(location.getLongitude()));
	}	
	
	/**
	 * A non-dynamic check needs 30 seconds since the last mark, and a dynamic one needs 30
	 * minutes. With no mark stored, the default is 30.1 seconds ago, so false gives true but true
	 * gives false.
	 */
	public boolean isLocationUpdateRequired(boolean dynamic) {
		long timeSinceLastUpdate = System.currentTimeMillis() - lastLocationUpdate();
		if (!dynamic) return timeSinceLastUpdate >= 30 * 1000;
		else return timeSinceLastUpdate >= 1000 * 60 * 30;
	}
	
	/**
	 * @return If at least 30 seconds have passed since the last call of {@link #markLocationTimeStamp }
	 */
	public boolean isLocationUpdateRequired() {		
		return System.currentTimeMillis() - lastLocationUpdate() >= 30 * 1000;
	}
	
	/**
	 * Get the orders of the user's profile pictures as a comma delimited string. 
	 * @deprecated
	 */
	@Deprecated
	public String pictures() {
		return sharedPreferences.getString(PICTURES, "");
	}
	
	public String profilePic() {
		return sharedPreferences.getString(VIDEO, null);
	}
	
	public NetResponse.Account toAccount() {
		// The arguments are positional, so they must match the constructor's order exactly:
		// inserting or dropping one shifts every later field. Values not kept in preferences are
		// passed as null or as fixed strings.
		NetResponse.Account account = new NetResponse.Account(
				
				NetResponse.GetUserDataType.APP.getValue(), 
				accountID(), 
				null, 
				age(), 
				"0", 
				ivrGreet(), 
				null, 
				null, 
				metric(), 
				null, 
				position(), 
				profileName(), 
				pictureURL(), 
				profilePic(), 
				"0", 
				statusMessage(), 
				height(), 
				weight(), 
				ethnicity(), 
				bodyHair(), 
				relationshipStatus(), 
				categories(), 
				open_to(), 
				whatIDo(), 
				interests(), 
				lookingFor(), 
				whereILive(), 
				null, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null,
				null,
				null, 
				null, 
				pictures(), 
				"1", 
				"1", 
				null, 
				null, 
				null, 
				null, 
				null, 
				notifications());
		
		// The greeting, pictures and video are set after construction. The picture list is rebuilt
		// from the numbered slots rather than from the pictures() string.
		account.setGreeting(getVoiceGreeting());
		
		account.setProfilePics(getProfilePics());
		
		account.setVideo(getVideo());
		
		
		return account;
	}
	
	/**
	 * Checks slots 1 to 5 in order and adds one entry for each slot with a non-empty picture, even
	 * if its thumb is null. For example, if only picture_1 and picture_3 are set, the result has
	 * two entries with orders 1 and 3.
	 */
	private List<NetResponse.Account.Profile_pic> getProfilePics() {
		
		List<NetResponse.Account.Profile_pic> pics = new ArrayList<NetResponse.Account.Profile_pic>();
	
		String pic_1 = getPicture(1), pic_2 = getPicture(2), pic_3 = getPicture(3), pic_4 = getPicture(4), pic_5 = getPicture(5);
		String t_1 = getThumb(1), t_2 = getThumb(2), t_3 = getThumb(3), t_4 = getThumb(4), t_5 = getThumb(5);
		
		if (!TextUtils.isEmpty(pic_1)) pics.add(new NetResponse.Account.Profile_pic(1, pic_1, t_1));
		if (!TextUtils.isEmpty(pic_2)) pics.add(new NetResponse.Account.Profile_pic(2, pic_2, t_2));
		if (!TextUtils.isEmpty(pic_3)) pics.add(new NetResponse.Account.Profile_pic(3, pic_3, t_3));
		if (!TextUtils.isEmpty(pic_4)) pics.add(new NetResponse.Account.Profile_pic(4, pic_4, t_4));
		if (!TextUtils.isEmpty(pic_5)) pics.add(new NetResponse.Account.Profile_pic(5, pic_5, t_5));
	
		return pics;
	}

	@Override
	public String toString() {
		// Every getter runs here, including isOnlineTimedOut, which logs and parses timeout(), and
		// the output holds all stored preferences.
		return "UserProfile [getAll()=" + getAll() + ", listViewMode()="
				+ listViewMode() + ", ivrViewMode()=" + ivrViewMode()
				+ ", greetServerIP()=" + greetServerIP()
				+ ", greetServerPort()=" + greetServerPort() + ", accountID()="
				+ accountID() + ", profileName()=" + profileName()
				+ ", firstName()=" + firstName() + ", lastName()=" + lastName()
				+ ", email()=" + email() + ", dateOfBirth()=" + dateOfBirth()
				+ ", statusMessage()=" + statusMessage() + ", phone()="
				+ phone() + ", password()=" + password() + ", latitude()="
				+ latitude() + ", longitude()=" + longitude()
				+ ", pictureURL()=" + pictureURL() + ", position()="
				+ position() + ", ivrGreet()=" + ivrGreet() + ", metric()="
				+ metric() + ", categories()=" + categories() + ", open_to()="
				+ open_to() + ", height()=" + height() + ", weight()="
				+ weight() + ", relationshipStatus()=" + relationshipStatus()
				+ ", ethnicity()=" + ethnicity() + ", bodyHair()=" + bodyHair()
				+ ", dob()=" + dob() + ", metricString()=" + metricString()
				+ ", timeout()=" + timeout() + ", stealth()=" + stealth()
				+ ", optIn()=" + optIn() + ", heard()=" + heard()
				+ ", whatIDo()=" + whatIDo() + ", interests()=" + interests()
				+ ", lookingFor()=" + lookingFor() + ", whereILive()="
				+ whereILive() + ", lastActivityTime()=" + lastActivityTime()
				+ ", isOnlineTimedOut()=" + isOnlineTimedOut()
				+ ", lastLocationUpdate()=" + lastLocationUpdate()
				+ ", pictures()=" + pictures() + "]";
	}

	/**
	 * This is a partial update: only the keys present in the JSON are written, and all other
	 * stored fields are kept. The JSON names do not always match the storage keys, for example
	 * "category" goes to CATEGORIES and "phone_number" to PHONE.
	 */
	public void write(JsonObject data) {
		if (data.has("profile_name")) setStringForKey(PROFILENAME, data.get("profile_name").getAsString());
		if (data.has("status_message")) {
			try {
				// Stored URL-encoded so that statusMessage can decode it. If UTF-8 is ever
				// unavailable, the raw text is stored instead.
				setStringForKey(STATUSMESSAGE, URLEncoder.encode(data.get("status_message").getAsString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				setStringForKey(STATUSMESSAGE, data.get("status_message").getAsString());
			}
		}
		if (data.has("first_name")) setStringForKey(FIRSTNAME, data.get("first_name").getAsString());
		if (data.has("last_name")) setStringForKey(LASTNAME, data.get("last_name").getAsString());
		if (data.has("email")) setStringForKey(EMAIL, data.get("email").getAsString());
		if (data.has("phone_number")) setStringForKey(PHONE, data.get("phone_number").getAsString());
		if (data.has("position")) setStringForKey(POSITION, data.get("position").getAsString());
		if (data.has("dob")) setStringForKey(DATEOFBIRTH, data.get("dob").getAsString());
		
		if (data.has("category")) setStringForKey(CATEGORIES, data.get("category").getAsString());
		if (data.has("open_to")) setStringForKey(OPEN_TO, data.get("open_to").getAsString());
		if (data.has("height")) setStringForKey(HEIGHT, data.get("height").getAsString());
		if (data.has("weight")) setStringForKey(WEIGHT, data.get("weight").getAsString());
		if (data.has("ethnicity")) setStringForKey(ETHNICITY, data.get("ethnicity").getAsString());
		if (data.has("body_hair")) setStringForKey(BODY_HAIR, data.get("body_hair").getAsString());
		if (data.has("relationship_status")) setStringForKey(RELATIONSHIP_STATUS, data.get("relationship_status").getAsString());
		if (data.has("what_i_do")) setStringForKey(WHAT_I_DO, data.get("what_i_do").getAsString());
		if (data.has("interests")) setStringForKey(INTERESTS, data.get("interests").getAsString());
		if (data.has("looking_for")) setStringForKey(LOOKING_FOR, data.get("looking_for").getAsString());
		if (data.has("where_i_live")) setStringForKey(WHERE_I_LIVE, data.get("where_i_live").getAsString());
		if (data.has("notifications")) setStringForKey(NOTIFICATIONS, data.get("notifications").getAsString());
		
	}
	


	/**
	 * Overwrites the stored profile with the response's account, which must not be null.
	 * Where-I-live and notification settings are not part of this load and keep their current
	 * values.
	 */
	public void loadResponse(Response response) {
		
		Account account = response.getAccount();
		
		// The numeric user id is stored as text, so accountID returns it as a string.
		setStringForKey(ACCOUNTID, Integer.toString(account.getUserId()));
		setStringForKey(PROFILENAME, account.getProfileName());
		setStringForKey(EMAIL, account.getEmail());
		setIntegerForKey(GENDER, account.getGender());
		// Stored URL-encoded, as write() stores it, for statusMessage() decodes it on read.
		setStringForKey(STATUSMESSAGE, Uri.encode(account.getStatusMessage()));
		setStringForKey(LAT, account.getLatitude());
		setStringForKey(LONG, account.getLongitude());
		setStringForKey(VOICE_GREETING, account.getGreeting());
		
		List<NetResponse.Account.Profile_pic> profilePics = account.getProfilePics();
		List<Integer> picPlaceings = new ArrayList<Integer>();
		
		// Every slot is cleared first, so that one the response no longer holds is not kept.
		for (int i = 1; i <= 5; i++) {
			setPicture(i, null);
			setThumb(i, null);
		}
		// Slots are written using each picture's own order, and only orders 1 to 5 are read back
		// by getProfilePics.
		for (NetResponse.Account.Profile_pic profile_pic : profilePics) {
			setPicture(profile_pic.getOrder(), profile_pic.getPicture());
			setThumb(profile_pic.getOrder(), profile_pic.getThumb());
			picPlaceings.add(profile_pic.getOrder());
		}
		
		// The orders are joined in response order, so pictures with orders 2 then 1 store "2,1",
		// and an empty list stores "".
		setStringForKey(PICTURES, TextUtils.join(",", picPlaceings));
		
		setStringForKey(VIDEO, account.getVideo());
		
		setStringForKey(FIRSTNAME, account.getFirstName());
		setStringForKey(LASTNAME, account.getLastName());
		setStringForKey(DATEOFBIRTH, account.getDob());
		
		setStringForKey(CATEGORIES, account.getCategories());
		setStringForKey(OPEN_TO, account.getOpenTo());
		setStringForKey(HEIGHT, account.getHeight());
		setStringForKey(WEIGHT, account.getWeight());
		setStringForKey(ETHNICITY, account.getEthnicity());
		setStringForKey(BODY_HAIR, account.getBodyHair());
		setStringForKey(RELATIONSHIP_STATUS, account.getRelationshipStatus());
		setStringForKey(WHAT_I_DO, account.getWhatIDo());
		setStringForKey(INTERESTS, account.getInterests());
		setStringForKey(LOOKING_FOR, account.getLookingFor());
		
		// The account balance replaces the stored credit, which getCredit reads with a default of
		// 0.
		setCredit(account.getBalance());
		
		
	}
	
	public void setIsFirstTime( boolean isFirst) {
		setBooleanForKey(IS_FIRST_TIME, isFirst);
	}
	
	public boolean isFirstTime() {
		// Returns true until setIsFirstTime(false) has been stored.
		return sharedPreferences.getBoolean(IS_FIRST_TIME, true);
	}
	
	public int getCredit() {
		return sharedPreferences.getInt(CREDIT, 0);
	}
	
	public void setCredit(int credit) {
		setIntegerForKey(CREDIT, credit);
	}

	public void setMadePurchase(boolean paid) {
		setBooleanForKey(MADE_PURCHASE, paid);
	}
	
	public boolean hasMadePurchase() {
		// Defaults to false until setMadePurchase(true) has been stored.
		return sharedPreferences.getBoolean(MADE_PURCHASE, false);
	}
	
	public void setCreditUseWarning(boolean show) {
		setBooleanForKey(CREDIT_USE_WARNING, show);
	}
	
	public boolean showCreditUseWarning() {
		// Defaults to true, so the warning shows until setCreditUseWarning(false) has been stored.
		return sharedPreferences.getBoolean(CREDIT_USE_WARNING, true);
	}

}
