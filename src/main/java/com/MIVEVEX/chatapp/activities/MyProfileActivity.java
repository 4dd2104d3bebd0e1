/*
 * Shows and edits the signed-in user's profile: preference rows, two inline text fields, a profile
 * picture and a voice greeting button. onCreate reads the shared UserProfile from AppData and
 * fills the controls. Each later edit, from onSharedPreferenceChanged or from a text field losing
 * focus, adds one property to the shared JsonObject json and writes that object back to
 * userProfile. onBackPressed sends the accumulated json through UpdateMyInfo and closes the screen
 * only when that task finishes. onActivityResult handles the results of the photo manager, camera,
 * gallery pick, video and voice greeting screens.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.CustomEditText;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.InputFilterMinMax;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.CategoryValues;
import com.MIVEVEX.chatapp.model.OpenToValues;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.serverUtilities.UpdateMyInfo;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.JSONLoaderImpl;
import com.MIVEVEX.chatapp.utils.MultiSelectListPreference;
import com.MIVEVEX.chatapp.utils.NumberPickerDialogPreference;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.LocationPollingService;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.android.camera.CropImageIntentBuilder;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

/**
 * Registered as the shared-preference change listener only between onResume and onPause, so edits
 * made while paused never reach onSharedPreferenceChanged.
 */
public class MyProfileActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = "MyProfileActivity";
	private static final boolean DEBUG = false;

	/**
	 * Taken from MyApplication in onCreate and left null when the application has none;
	 * loadProfilePicture and the snapshot reload test it before use.
	 */
	public ImageLoader imageLoader;

	/**
	 * Localized messages read once in onCreate from resources.
	 */
	private String noInternet, pleaseWaitBeforeRepolling, findingLocation, currentlyFindingLocation;

	/**
	 * Set when the location row is tapped; onBackPressed then returns result code 405 instead of
	 * RESULT_OK.
	 */
	private boolean locationTimeStampUpdated;

	/**
	 * Each of these holds a resource string used as a preference key with findPreference, and
	 * onSharedPreferenceChanged compares incoming keys against them, so each value must equal a
	 * key defined in R.xml.my_profile.
	 */
	private String myProfileFirstName, myProfileLastName, myProfilePassword, myProfilePasswordMask, myProfileEmail,
			myProfilePhoneNumber, myProfileDOB, myProfileHeight, myProfileHeightX, myProfileWeight, myProfileEthnicity,
			myProfileBodyHair, myProfilePosition, myProfileInterests, myProfileWhatIDo, myProfileWhereILive,
			myProfileRelationshipStatus, myProfileCategories, myProfileOpenTo, myProfileLookingFor, myProfileLocationUpdateTime;
	/**
	 * URL of the main picture, set by loadProfilePicture; the photo manager and snapshot paths
	 * remove it from the image loader's memory cache so the next load fetches a fresh copy.
	 */
	private String myPicUrl;
	/**
	 * Passed to Utils.isEmptyResult as the fallback summary for rows whose profile value is empty.
	 */
	private String notSet;

	private ImageButton myProfilePicture, myProfileVoiceGreeting;
	private CustomEditText myProfileName, myProfileStatusMessage;

	/**
	 * Reassigned in each onStart from Utils.getOutputMediaFileUri(101, ...); a gallery pick
	 * (request 103) is cropped into this location.
	 */
	private Uri myProfileImageUri;
	/**
	 * Reassigned in each onStart from Utils.getOutputMediaFileUri(202, ...), the same media slot
	 * sendVideo uploads from.
	 */
	private Uri myProfileVideoUri;
	/**
	 * Used for non-metric weight input, which is converted to kilograms before it is stored: 180
	 * lb * 0.453592 = 81.65, which Math.round turns into 82.
	 */
	private static final double CONVERT_LB_TO_KG = 0.453592;
	private static final double CONVERT_KG_TO_LB = 2.204623;
	private static final double CONVERT_KG_TO_OUNCE = 35.27396;
	private static final double CONVERT_CM_TO_IN = 0.3937008;

	/**
	 * Created on the thread that builds the activity, so the delayed snapshot reload in
	 * onActivityResult runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressBar progressBar;
	/**
	 * Rounded placeholder icon, loaded once in onCreate and shown while a new main picture loads
	 * or after the main picture is deleted.
	 */
	private int defaultUserIcon;

	/**
	 * Built on each back press; onDestroy cancels it if the activity is destroyed while the
	 * request is still pending.
	 */
	private UpdateMyInfo updateMyInfo;
	/**
	 * Shared by all edit handlers for the whole session and never cleared. A second edit of a
	 * field replaces that key's earlier value, because JsonObject.addProperty overwrites, so the
	 * upload in onBackPressed carries only the latest value of each field.
	 */
	private JsonObject json;
	
	/**
	 * Registered for the location toast action in onResume and unregistered in onPause.
	 */
	private LocationServiceResponseReceiver locationServiceReceiver;
	private NetConnection netConnection;
	private UserProfile userProfile;
	private Intent locationPollingIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preference XML must be loaded before findPreference is called on any key below, and
		// setContentView must come after it.
		super.onCreate(savedInstanceState);
		Resources resources = getResources();
		locationServiceReceiver = new LocationServiceResponseReceiver();
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.my_profile);
		// PreferenceActivity needs this layout to hold a ListView with the id android.R.id.list,
		// which the preference rows are bound to.
		setContentView(R.layout.my_profile);

		netConnection = NetConnection.getInstance();
		locationPollingIntent = new Intent(this, LocationPollingService.class);
		noInternet = resources.getString(R.string.no_internet);
		currentlyFindingLocation = resources.getString(R.string.currently_finding_location);
		findingLocation = resources.getString(R.string.finding_location);
		pleaseWaitBeforeRepolling = resources.getString(R.string.please_wait_before_retrying);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		json = new JsonObject();

		MyApplication application = ((MyApplication) getApplicationContext());
		if (application.getImageLoader() != null) {
			imageLoader = ((MyApplication) getApplicationContext()).getImageLoader();
		}

		// Request code 14 matches the photo manager case in onActivityResult, which acts on result
		// codes 7 and 6.
		myProfilePicture = (ImageButton) findViewById(R.id.my_profile_picture);
		myProfilePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MyProfileActivity.this, PhotoManagerActivity.class), 14);
			}
		});

		myProfileVoiceGreeting = (ImageButton) findViewById(R.id.my_profile_voice_greeting);
		// Gives the greeting button visual feedback while it is pressed; the click itself is
		// handled by the listener set next.
		myProfileVoiceGreeting.setOnTouchListener(new ButtonHighlighterOnTouchListener(myProfileVoiceGreeting));

		myProfileVoiceGreeting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonGreetPressed();
			}
		});

		myProfileName = (CustomEditText) findViewById(R.id.my_profile_name);

		myProfileStatusMessage = (CustomEditText) findViewById(R.id.my_profile_status_message);

		// These strings serve as preference keys and must be read before any findPreference call
		// that uses them.
		notSet = resources.getString(R.string.my_profile_not_set);
		myProfileFirstName = resources.getString(R.string.my_profile_first_name);
		myProfileLastName = resources.getString(R.string.my_profile_last_name);
		myProfileEmail = resources.getString(R.string.my_profile_email);
		myProfilePhoneNumber = resources.getString(R.string.my_profile_phone_number);
		myProfilePassword = resources.getString(R.string.my_profile_password);
		myProfilePasswordMask = resources.getString(R.string.my_profile_password_mask);
		myProfilePosition = resources.getString(R.string.my_profile_position);
		myProfileDOB = resources.getString(R.string.my_profile_dob);
		myProfileCategories = resources.getString(R.string.my_profile_categories);
        myProfileOpenTo = resources.getString(R.string.my_profile_open_to);
		myProfileHeight = resources.getString(R.string.my_profile_height);
		myProfileWeight = resources.getString(R.string.my_profile_weight);
		myProfileEthnicity = resources.getString(R.string.my_profile_ethnicity);
		myProfileBodyHair = resources.getString(R.string.my_profile_body_hair);
		myProfileRelationshipStatus = resources.getString(R.string.my_profile_relationship_status);
		myProfileWhatIDo = resources.getString(R.string.my_profile_what_i_do);
		myProfileInterests = resources.getString(R.string.my_profile_interests);
		myProfileLookingFor = resources.getString(R.string.my_profile_looking_for);
		myProfileWhereILive = resources.getString(R.string.my_profile_where_i_live);
		myProfileLocationUpdateTime = resources.getString(R.string.my_profile_location);
		myProfileHeightX = resources.getString(R.string.my_profile_height_x);
        
		defaultUserIcon = Utils.loadDefaultUserIconRounded();

		getPreferenceManager().getSharedPreferences();

		// All later code dereferences userProfile, so when AppData holds none the screen shows a
		// toast, finishes and returns early instead of filling in its fields.
		userProfile = AppData.getInstance().userProfile;
		if (userProfile == null) {
			String problemLoadingMessage = getResources().getString(R.string.load_my_problem);
			Utils.toast(problemLoadingMessage, this);
			finish();
			return;
		}

		// Each text row gets both its editable text and a summary; the summary falls back to
		// notSet when the stored value is empty.
		EditTextPreference firstNamePreference = (EditTextPreference) findPreference(myProfileFirstName);
		firstNamePreference.setText(userProfile.firstName());
		firstNamePreference.setSummary(Utils.isEmptyResult(userProfile.firstName(), notSet));

		EditTextPreference lastNamePreference = (EditTextPreference) findPreference(myProfileLastName);
		lastNamePreference.setText(userProfile.lastName());
		lastNamePreference.setSummary(Utils.isEmptyResult(userProfile.lastName(), notSet));

		EditTextPreference emailPreference = (EditTextPreference) findPreference(myProfileEmail);
		emailPreference.setText(userProfile.email());
		emailPreference.setSummary(Utils.isEmptyResult(userProfile.email(), notSet));

		EditTextPreference weightPreference = (EditTextPreference) findPreference(myProfileWeight);
		// weight() must be integer text, because Integer.parseInt throws NumberFormatException on
		// anything else and onCreate does not catch it here.
		weightPreference.setSummary(Utils.isEmptyResult(userProfile.weightHuman(Integer.parseInt(userProfile.weight())), notSet));

		InputFilter[] FilterArray = new InputFilter[1];
		// Limits typed input to the range 0 to 300, with both bounds given as strings to
		// InputFilterMinMax.
		FilterArray[0] = new InputFilterMinMax("0", "300");
		weightPreference.getEditText().setFilters(FilterArray);

		// Centimetre height entry as free text with the same 0 to 300 limit; it stays on screen
		// only for metric users.
		EditTextPreference heightXPreference = (EditTextPreference) findPreference(myProfileHeightX);
		heightXPreference.setText(userProfile.height());
		FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilterMinMax("0", "300");
		heightXPreference.getEditText().setFilters(FilterArray);
		heightXPreference.setDialogTitle("Height cm");
		heightXPreference.setSummary(Utils.isEmptyResult(userProfile.heightHuman(Integer.parseInt(userProfile.height())), notSet));

		// Picker-based height entry; it stays on screen only for non-metric users, and its value
		// arrives as an int in onSharedPreferenceChanged.
		NumberPickerDialogPreference heightPreference = (NumberPickerDialogPreference) findPreference(myProfileHeight);
		userProfile.height();
		heightPreference.setSummary(Utils.isEmptyResult(userProfile.heightHuman(Integer.parseInt(userProfile.height())), notSet));
		userProfile.weightHuman(Integer.parseInt(userProfile.weight()));

		// Only a metric value equal to "1", in any case, counts as metric and keeps the centimetre
		// row with a kg weight title. Any other value, including null because
		// equalsIgnoreCase(null) returns false, keeps the picker and uses the lbs title.
		if (!"1".equalsIgnoreCase(userProfile.metric())) {
			getPreferenceScreen().removePreference(heightXPreference);
			weightPreference.setDialogTitle(getResources().getString(R.string.weight_lbs));
		} else {
			getPreferenceScreen().removePreference(heightPreference);
			weightPreference.setDialogTitle(getResources().getString(R.string.weight_kg));

		}

		Preference passwordPreference = findPreference(myProfilePassword);
		// The password row always shows the mask string, never the stored password.
		passwordPreference.setSummary(myProfilePasswordMask);
		String LastUpdatedTimeStamp = getString(R.string.last_updated_timestamp);
		// The summary is the "last updated" prefix followed by the formatted last location update,
		// or "Never" when that formatted value is empty.
		findPreference(myProfileLocationUpdateTime).setSummary(LastUpdatedTimeStamp + Utils.isEmptyResult(DatePreference.deviceTimeAndDateStamp(userProfile.lastLocationUpdate(), false), "Never"));

		Preference dobPreference = findPreference(myProfileDOB);
		Date converted;
		try {
			// Stored dates use yyyy-MM-dd, and the summary is reformatted for display, for example
			// "1990-03-07" becomes "March 07, 1990" in the device locale. Any failure, including a
			// null dob, drops into the catch and shows notSet.
			converted = new SimpleDateFormat("yyyy-MM-dd").parse(userProfile.dob());
			Calendar cal = Calendar.getInstance();
			cal.setTime(converted);
			dobPreference.setSummary(new SimpleDateFormat("MMMM dd, yyyy").format(cal.getTime()));
		} catch (Exception e) {
			e.printStackTrace();
			dobPreference.setSummary(notSet);
		}

		Preference locationPreference = findPreference(myProfileLocationUpdateTime);
		// Tapping the row flags that the location screen was opened and starts it. Returning false
		// leaves the click unconsumed, so default preference handling still runs.
		locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				locationTimeStampUpdated = true;
				Intent locationIntent = new Intent(MyProfileActivity.this, MyProfileLocationActivity.class);
				startActivity(locationIntent);
				return false;
			}
		});

		// Choices come from OpenToValues.ENTRIES. The stored open_to integer is turned into the
		// set of selected values and a readable summary, and onSharedPreferenceChanged converts
		// the selection back with getIntFromString.
		MultiSelectListPreference openToPreference = (MultiSelectListPreference) findPreference(myProfileOpenTo);
		CharSequence[] openToNames = OpenToValues.ENTRIES.values().toArray(new CharSequence[OpenToValues.ENTRIES.values().size()]);
		CharSequence[] openToEntryValues = OpenToValues.ENTRIES.values().toArray(new CharSequence[OpenToValues.ENTRIES.keySet().size()]);
		openToPreference.setEntries(openToNames);
		openToPreference.setEntryValues(openToEntryValues);
		openToPreference.getValues();
		int openToInt = Integer.parseInt(userProfile.open_to());
		Set<String> selectedOpenTo = OpenToValues.getValues(openToInt);
		openToPreference.setValues(selectedOpenTo);
		openToPreference.setSummary(Utils.isEmptyResult(OpenToValues.getHuman(openToInt), notSet));

		ListPreference ethnicityPreference = (ListPreference) findPreference(myProfileEthnicity);
		String userEthnicity = userProfile.ethnicity();
		ethnicityPreference.setValue(userEthnicity);
		// The stored ethnicity string is used as an index into the entry labels, so "2" shows the
		// third label. A value that is not a valid index throws here.
		ethnicityPreference.setSummary(ethnicityPreference.getEntries()[Integer.parseInt(userEthnicity)]);

		ListPreference relationshipStatusPreference = (ListPreference) findPreference(myProfileRelationshipStatus);
		String userRelationshipStatus = userProfile.relationshipStatus();
		relationshipStatusPreference.setValue(userRelationshipStatus);
		// Same index rule as ethnicity: the stored relationship status must be a valid position in
		// the entry array.
		relationshipStatusPreference.setSummary(relationshipStatusPreference.getEntries()[Integer.parseInt(userRelationshipStatus)]);

		EditTextPreference whatIDoPreference = (EditTextPreference) findPreference(myProfileWhatIDo);
		whatIDoPreference.setText(userProfile.whatIDo());
		whatIDoPreference.setSummary(Utils.isEmptyResult(userProfile.whatIDo(), notSet));

		EditTextPreference interestsPreference = (EditTextPreference) findPreference(myProfileInterests);
		interestsPreference.setText(userProfile.interests());
		interestsPreference.setSummary(Utils.isEmptyResult(userProfile.interests(), notSet));

		/**********************************
		 * PROFILE NAME
		 **********************************/
		String myProfileNameFetched = userProfile.profileName();
		// Leaves the field at its layout default when the stored profile name is null or empty.
		if (myProfileNameFetched != null && !myProfileNameFetched.equals("")) {
			myProfileName.setText(myProfileNameFetched);
		}
		// Profile name changes are saved when the field loses focus, not on each keystroke. A
		// changed value, including any value when the stored name is null, is added to json as
		// profile_name and the whole json is written to userProfile.
		myProfileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                	String myProfileNameFetched = myProfileName.getText().toString();
                	String fromPreferences = userProfile.profileName();
                	Log.i(TAG, "myProfileName lost focus: " + hasFocus);
    				if (!myProfileNameFetched.equals(fromPreferences)) {
    					Log.i(TAG, "myProfileName changed: was: " + fromPreferences + " now: " + myProfileNameFetched);
    					json.addProperty("profile_name", myProfileNameFetched);

    					userProfile.write(json);
    				}
                }
			}
		});

		/**********************************
		 * STATUS MESSAGE
		 **********************************/
		String myProfileStatusMessageFetched = userProfile.statusMessage();
		if (myProfileStatusMessageFetched != null && !myProfileStatusMessageFetched.equals("")) {
			myProfileStatusMessage.setText(myProfileStatusMessageFetched);
		}
		// Status message changes follow the same focus-loss rule as the profile name and are
		// stored under status_message.
		myProfileStatusMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                	String myProfileStatusMessageFetched = myProfileStatusMessage.getText().toString();
    				String fromPreferences = userProfile.statusMessage();
    				Log.i(TAG, "myProfileStatusMessage lost focus: " + hasFocus);
    				if (!myProfileStatusMessageFetched.equals(fromPreferences)) {
    					Log.i(TAG, "myProfileNameStatusMessage changed: was: " + fromPreferences + " now: " + myProfileStatusMessageFetched);
    					json.addProperty("status_message", myProfileStatusMessageFetched);

    					userProfile.write(json);
    				}
                }
			}
		});
		// Only email, password and location stay visible on the screen
		getPreferenceScreen().removeAll();
		// The three preference objects built above are re-added after the screen is cleared, so
		// they keep the texts and summaries already set on them.
		getPreferenceScreen().addItemFromInflater(emailPreference);
		getPreferenceScreen().addItemFromInflater(passwordPreference);
		getPreferenceScreen().addItemFromInflater(locationPreference);
		// Clearing focus on both text fields first makes their focus listeners write any pending
		// edit into userProfile before toAccount builds the account shown in the preview.
		Button profilePreviewButton = (Button) findViewById(R.id.preview_my_profile);
		profilePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myProfileStatusMessage.clearFocus();
                myProfileName.clearFocus();
                AccountParcelable accountParcelable = Utils.createAccountParcelable(userProfile.toAccount(), -1);
                Intent intent = new Intent(MyProfileActivity.this, ProfileActivity.class);
                intent.putExtra("accountParcelable", accountParcelable);
                intent.putExtra("isMyProfile", true);
                intent.putExtra("noSwipe", true);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

		progressBar = (ProgressBar) findViewById(R.id.my_profile_progress_bar);

		// Chooses the picture source in order: the main picture from the cached account, loaded
		// through loadProfilePicture; then a local captured image in media slot 101 if that file
		// exists; then the rounded default icon.
		myProfilePicture.setImageURI(null);
		Uri imageUri = Utils.getOutputMediaFileUri(101, this);
		File imagePath = null;

		if (imageUri != null) {
			imagePath = new File(imageUri.getPath());
		}
		AccountParcelable cachedAccount = null;
		NetResponse.Account myAccount = userProfile.toAccount(); 
		if (myAccount != null) {
			cachedAccount = Utils.createAccountParcelable(myAccount, -1);
		}
		
		if (cachedAccount != null && cachedAccount.hasMainPicture()) {
			loadProfilePicture();
		} else if (imagePath != null && imagePath.exists()) {
			myProfilePicture.setImageURI(imageUri);
		} else {
			myProfilePicture.setImageResource(Utils.loadDefaultUserIconRounded());
		}
	}

	/**
	 * Maps each preference key to a JSON field, updates that row's summary and then writes the
	 * whole accumulated json to userProfile. Even the fallback branch, which only refreshes a
	 * summary, ends with this write.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i(TAG, "key: " + key);
		if (key.equals(myProfilePassword)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("password", fromPreferences);
			// The password value goes into json, but the row's summary is reset to the mask.
			connectionPref.setSummary(myProfilePasswordMask);
		} else if (key.equals(myProfileFirstName)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("first_name", fromPreferences);
			connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfileLastName)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("last_name", fromPreferences);
			connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfileEmail)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("email", fromPreferences);
			connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfilePhoneNumber)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("phone_number", fromPreferences);
			connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfilePosition)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("position", fromPreferences);
			connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfileDOB)) {
			Preference connectionPref = findPreference(key);
			sharedPreferences.getString(key, "");
			// The DOB value is read through DatePreference from the default shared preferences,
			// then formatted twice: yyyy-MM-dd for json and "MMMM dd, yyyy" for the summary.
			Calendar c = DatePreference.getDateFor(PreferenceManager.getDefaultSharedPreferences(this), myProfileDOB);
			String dobJson = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			String dobHuman = new SimpleDateFormat("MMMM dd, yyyy").format(c.getTime());
			json.addProperty("dob", dobJson);
			connectionPref.setSummary(dobHuman);
		} else if (key.equals(myProfileWeight)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			// An empty weight entry is ignored. Non-metric input is stored as rounded kilograms,
			// so 150 lb becomes round(68.04) = 68. Metric input is stored as typed, and the
			// summary is built from the stored kilogram value.
			if (fromPreferences.length() > 0) {
				int parsedInt = Integer.parseInt(fromPreferences);
				String parsedString;
				if (!"1".equalsIgnoreCase(userProfile.metric())) {
					parsedString = Integer.toString(Math.round((float) (CONVERT_LB_TO_KG * parsedInt)));
				} else {
					parsedString = Integer.toString(Math.round(parsedInt));
				}

				json.addProperty("weight", parsedString);
				connectionPref.setSummary(userProfile.weightHuman(Integer.parseInt(parsedString)));
			}
		} else if (key.equals(myProfileHeight)) {
			NumberPickerDialogPreference connectionPref = (NumberPickerDialogPreference) findPreference(key);

			// The picker stores an int, so it is read with getInt, defaulting to 0, and sent to
			// the server as a string under the same height field the centimetre row uses.
			int fromPreferences = sharedPreferences.getInt(key, 0);
			String parsedString = Integer.toString(fromPreferences);

			json.addProperty("height", parsedString);
			connectionPref.setSummary(userProfile.heightHuman(fromPreferences));
		} else if (key.equals(myProfileHeightX)) {
			EditTextPreference connectionPref = (EditTextPreference) findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			// An empty centimetre entry is skipped; otherwise the typed text is stored unchanged
			// as height.
			if (fromPreferences.length() > 0) {
				json.addProperty("height", fromPreferences);
				connectionPref.setSummary(userProfile.heightHuman(Integer.parseInt(fromPreferences)));
			}
		} else if (key.equals(myProfileCategories)) {
			MultiSelectListPreference connectionPref = (MultiSelectListPreference) findPreference(key);
			// The current selection is read from the preference itself and turned into one integer
			// by CategoryValues; that integer is sent and also drives the summary.
			Set<String> fromPreferences = connectionPref.getValues();

			int categoryInt = CategoryValues.getCategoryIntFromString(fromPreferences);
			connectionPref.setSummary(CategoryValues.getCategoryHuman(categoryInt));
			json.addProperty("category", categoryInt);

		} else if (key.equals(myProfileOpenTo)) {
			MultiSelectListPreference connectionPref = (MultiSelectListPreference) findPreference(key);
			Set<String> fromPreferences = connectionPref.getValues();

			int openToInt = OpenToValues.getIntFromString(fromPreferences);
			connectionPref.setSummary(OpenToValues.getHuman(openToInt));
			json.addProperty("open_to", openToInt);

		} else if (key.equals(myProfileEthnicity)) {
			ListPreference connectionPref = (ListPreference) findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("ethnicity", fromPreferences);
			// The chosen list value doubles as the index of its label, as in onCreate.
			connectionPref.setSummary(connectionPref.getEntries()[Integer.parseInt(fromPreferences)]);
		} else if (key.equals(myProfileBodyHair)) {
			ListPreference connectionPref = (ListPreference) findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("body_hair", fromPreferences);
			connectionPref.setSummary(connectionPref.getEntries()[Integer.parseInt(fromPreferences)]);
		} else if (key.equals(myProfileRelationshipStatus)) {
			ListPreference connectionPref = (ListPreference) findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("relationship_status", fromPreferences);
			connectionPref.setSummary(connectionPref.getEntries()[Integer.parseInt(fromPreferences)]);
		} else if (key.equals(myProfileWhatIDo)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("what_i_do", fromPreferences);
            connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfileInterests)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("interests", fromPreferences);
            connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfileLookingFor)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("looking_for", fromPreferences);
            connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfileWhereILive)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			json.addProperty("where_i_live", fromPreferences);
            connectionPref.setSummary(fromPreferences);
		} else if (key.equals(myProfileLocationUpdateTime)) {
			Preference connectionPref = findPreference(key);
			String fromPreferences = sharedPreferences.getString(key, "");
			// Unlike the other fields, this one is copied straight from shared preferences without
			// formatting.
			json.addProperty("location_update_time", fromPreferences);
			connectionPref.setSummary(fromPreferences);
			Log.i(TAG, "Updating Json with LocationTime");		
		} else {
			// Keys not listed above only get their summary refreshed, and only when a matching
			// preference is on screen.
			Preference connectionPref = findPreference(key);
			if (connectionPref != null) {
				String fromPreferences = sharedPreferences.getString(key, "");
				connectionPref.setSummary(fromPreferences);
			}
		}
		userProfile.write(json);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		Log.i(TAG, "[photomanager] onStart()");
		// Refreshes both media URIs on every start, so they point at the current output locations
		// in slots 202 and 101.
		myProfileVideoUri = Utils.getOutputMediaFileUri(202, this);
		myProfileImageUri = Utils.getOutputMediaFileUri(101, this);
		// Starts an analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		// Listener, receiver and the MyApplication resume call are each undone in onPause. They
		// must stay paired, because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        IntentFilter filt = new IntentFilter();
        filt.addAction("com.MIVEVEX.NightlineApp.showLocationToast");
        registerReceiver(locationServiceReceiver, filt);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(locationServiceReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops a pending profile upload when the activity is destroyed before the upload
		// finishes.
		if (updateMyInfo != null){
			updateMyInfo.cancel(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Hiding the keyboard clears focus on both text fields, so their listeners add any pending
		// name or status edit to json before it is handed to UpdateMyInfo.
		clearSoftKeyboard();
		
		updateMyInfo = new UpdateMyInfo(json, this);
		// The screen closes only inside onFinish, so a back press waits for the upload, and the
		// result tells the caller whether the location screen was opened.
		updateMyInfo.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
			@Override public void onFinish(Response res) {
				if (locationTimeStampUpdated)
					setResult(405);
				else
					setResult(RESULT_OK);
				MyProfileActivity.super.onBackPressed();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		updateMyInfo.executeParallel();
	}

	public void clearSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Each field's keyboard is hidden through its own window token and the field then loses
		// focus, which fires its save-on-blur listener.
		imm.hideSoftInputFromWindow(myProfileName.getWindowToken(), 0);
		myProfileName.clearFocus();

		imm.hideSoftInputFromWindow(myProfileStatusMessage.getWindowToken(), 0);
		myProfileStatusMessage.clearFocus();
	}

	private void loadProfilePicture() {
		// Index 1 selects the picture passed to the loader. The URL is also stored as the view's
		// tag and in myPicUrl for later cache eviction.
		myPicUrl = userProfile.getPicture(1);

		myProfilePicture.setTag(myPicUrl);
		if (imageLoader != null) {
			// Draws the picture with rounded corners of radius 12 and shows the rounded default
			// icon while loading or when the URL is empty.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(12))
					.showImageOnLoading(Utils.loadDefaultUserIconRounded())
					.showImageForEmptyUri(Utils.loadDefaultUserIconRounded()).build();
			imageLoader.displayImage(myPicUrl, myProfilePicture, options);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		// SHOW ON SNAPSHOT (CAMERA ACTIVITY)
		case 8:
			Log.i(TAG, "back from SNAPSHOT");
			// Stays -1 when data or its extras are null, because the exception is swallowed, so
			// only an explicit success value of 1 triggers a reload.
			int snapshotSuccess = -1;
			try {
				Bundle extras = data.getExtras();
				snapshotSuccess = extras.getInt("success");
			} catch (Exception e) {
			}

			if (snapshotSuccess == 1) {
				userProfile.setStringForKey("userProfilePICURL", userProfile.accountID());
				// After a 100 ms delay, the cached bitmap for the old URL is evicted and the
				// picture is reloaded, so the new snapshot is fetched instead of the cached one.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (imageLoader != null) {
							imageLoader.getMemoryCache().remove(myPicUrl);
						}
						loadProfilePicture();
					}
				}, 100);
			}
			break;

		// PHOTO MANAGER
		case 14:
			Log.d(TAG, "[photomanager] onActivityResult->Constants.Activities.PHOTO_MANAGER");
			// main picture set: reload it from the server; main picture deleted: show the placeholder
			int returnPMCode = resultCode;
			if (myPicUrl != null)
				imageLoader.getMemoryCache().remove(myPicUrl);

			// Result 7 shows the placeholder, reloads the main picture from the server and passes
			// 7 on. Result 6 leaves the placeholder in place and passes 6 on. Any other result
			// changes nothing beyond the cache eviction above.
			if (returnPMCode == 7) {
				myProfilePicture.setImageURI(null);
				myProfilePicture.setImageResource(defaultUserIcon);
				Log.d(TAG, "[myprofile] photo uploaded is main so get from server");
				loadProfilePicture();

				// and let the parent know so it gets a new one also
				setResult(7);
			} else if (returnPMCode == 6) {
				myProfilePicture.setImageURI(null);
				myProfilePicture.setImageResource(defaultUserIcon);
				Log.d(TAG, "[myprofile] photo deleted is main so load default");
				myProfilePicture.setImageResource(defaultUserIcon);
				setResult(6);
			} else {
				Log.d(TAG, "[myprofile] no action");
			}
			break;
		// TAKE VIDEO PROFILE
		case 102:
			// The video flag is written when the upload starts; sendVideo reports the upload
			// outcome separately.
			if (resultCode == RESULT_OK) {
				sendVideo();
				userProfile.setStringForKey("profile_vid", "1");
			}
			break;
		// CAPTURE IMAGE
		case 100:
			Log.d(TAG, "back from CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE");

			if (resultCode == RESULT_OK) {
		        File imageFile = Utils.getOutputMediaFile(101);

				byte[] fileContent = {};
		        try {
					// The captured file is replaced in place with the bytes Utils.downscaledJpeg
					// returns for it. On IOException the crop still starts with whatever the file
					// holds.
					fileContent = Utils.downscaledJpeg(Utils.getOutputMediaFile(101));
					// The file is overwritten after the downscaled bytes are read, so on success
					// the crop source holds the smaller JPEG.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));

					bos.write(fileContent);
					bos.flush();
					bos.close();

				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				Uri mSourceUri = Utils.getOutputMediaFileUri(101, this);

				// The crop is requested at a 9:15 aspect ratio with 320 x 480 output, written back
				// over the source image, and returns under request code 300.
				CropImageIntentBuilder cropintent = new CropImageIntentBuilder(9, 15, 320, 480, mSourceUri);
				cropintent.setSourceImage(mSourceUri);
				startActivityForResult(cropintent.getIntent(this), 300);
			} else if (resultCode != RESULT_CANCELED) {
				String uploadProblem = getResources().getString(R.string.picture_upload_problem);
				Utils.errorPopup(uploadProblem, this);
			}
			break;

		// IMAGE PICKED: crop it
		case 103:
			if ((resultCode == RESULT_OK)) {
				Uri bmpUri = data.getData();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				// The picked image is the crop source, and the cropped output goes to
				// myProfileImageUri rather than over the gallery file.
				CropImageIntentBuilder cropZoomIntent = new CropImageIntentBuilder(9, 15, 320, 480, myProfileImageUri);
				cropZoomIntent.setSourceImage(bmpUri);
				startActivityForResult(cropZoomIntent.getIntent(this), 300);
			}
			break;

		// GET VOICE GREETING
		case 5:
			Log.i(TAG, "back from recorder");
			if (resultCode == RESULT_OK) {
				userProfile.setStringForKey("userProfileivrGreet","1");
			}

			break;
		// RECORD VOICE GREETING
		case 6:
			// Stays 0 when data or its extras are missing, which falls through both branches and
			// does nothing.
			int action = 0;
			try {
				Bundle extras = data.getExtras();
				action = extras.getInt("action");
			} catch (Exception e) {
			}
			Log.i(TAG, "back from audio player -- action:" + action);

			// Action 1 reopens the recorder. Action 3 asks for confirmation and then makes the
			// removal API call; the stored greeting flag is set to "~" only after that call
			// succeeds.
			if (action == 1) {
				openRecorder();
			} else if (action == 3) {
					
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getResources().getString(R.string.please_confirm))
						.setMessage(getResources().getString(R.string.remove_greeting_warning))
						.setPositiveButton(getResources().getString(R.string.yes_remove), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new JSONLoaderImpl(MyProfileActivity.this) {
									@Override
									public void onLoadFinished(JSONObject result) {
										userProfile.setStringForKey("userProfileivrGreet","~");
										Utils.toast
													(getResources().getString(R.string.greeting_remove), MyProfileActivity.this);
									}
									@Override
									public void onError(Throwable e) {
										Utils.errorPopup("An error occurred while removing your greeting, please try again.", MyProfileActivity.this);
									}
								}.postAPICall("dig", null);
							}
				}).setNegativeButton("Cancel", null).show();
			}
			break;
		}
	}

	private void buttonGreetPressed() {
		FlurryAgent.logEvent("Record voice Greeting");
		openRecorder();
	}

	private void openRecorder() {
		FlurryAgent.logEvent("Record voice Greeting");
		Intent i = new Intent(this, VoiceGreetingActivity.class);
		// Mode 2 is passed when no voice greeting is stored (null or empty, per
		// TextUtils.isEmpty), otherwise mode 1.
		i.putExtra("voiceGreetingMode", TextUtils.isEmpty(userProfile.getVoiceGreeting())
				?2
                :1);
		startActivity(i);
	}

	private void sendVideo() {
		File videoFile = Utils.getOutputMediaFile(202);
		// Uploads media slot 202 as the profile_video field with type video/mpeg. On success the
		// returned video is stored in userProfile; on failure the response's error is shown.
		PostMediaTask postMediaTask = new PostMediaTask(this, "profile_video", "video/mpeg");
		postMediaTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
			@Override
			public void onFinish(Response response) {
				if (response.isOK()) {
					FlurryAgent.logEvent("Video profile recorded");
					String profileVideoSaved = getResources().getString(R.string.video_saved);
					Utils.toast(profileVideoSaved, MyProfileActivity.this);
					userProfile.setVideo(response.getMedia().getVideo());
				} else {
					Response.errorPopup(response, MyProfileActivity.this);
				}
			}
		});
		postMediaTask.executeParallel(videoFile);
	}

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow goes through onBackPressed, so it also uploads json
                // and waits before closing.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Handles location poll broadcasts while the screen is resumed. It shows the broadcast's
	 * message as a toast when present, and refreshes the location row's summary only when the poll
	 * reports success.
	 */
	private class LocationServiceResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.MIVEVEX.NightlineApp.showLocationToast")) {
                if (intent.hasExtra("locationPollServiceToastMessage")) {
                    String locationPollServiceToastMessage = intent.getStringExtra("locationPollServiceToastMessage");
                    Utils.toast(locationPollServiceToastMessage, context);
                }
                boolean locationPollSuccessful = intent.getBooleanExtra("locationPollSuccessful", false);
                if (locationPollSuccessful){
                    Preference pref = findPreference(myProfileLocationUpdateTime);
                    pref.setSummary(userProfile.lastLocationUpdatePretty(getApplicationContext()));
                }
			}
		}
	}

}
