/*
 * Exercises the profile screens against the test server: My Profile's fields, the voice greeting
 * recorder, the photo manager and Settings. Most checks read the account back through account()
 * and compare it with the local profile. openPhotos uploads pictures, opens the photo manager from
 * My Profile's picture and leaves the profile screen, its result request and the manager's
 * controller in fields for the photo tests to use. tap, crop, jpeg and MediaScanner stand in for
 * the user, the crop screen, camera files and the media scanner.
 */
package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;
import com.android.camera.CropImage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 25-28: my profile, my voice greeting, my photos, settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileTest extends ServerTestCase {

	/**
	 * The shared profile object from AppData, read by the greeting and photo tests to compare
	 * local values with the server's copy.
	 */
	private final UserProfile me = AppData.getInstance().userProfile;
	/**
	 * Set by openPhotos, and used to hand the photo manager's result back to My Profile.
	 */
	private MyProfileActivity profile;
	/**
	 * The request My Profile made to open the photo manager. Its intent and request code are
	 * reused when the result is returned.
	 */
	private IntentForResult opened;
	/**
	 * Kept so that a test can recreate the photo manager, as a rotation would.
	 */
	private ActivityController<PhotoManagerActivity> photosController;

	@Test
	public void profileChangesAreSentOnBackAndKeptByTheServer() throws Exception {
		signIn(1);
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		EditText name = profile.findViewById(R.id.my_profile_name), status = profile.findViewById(R.id.my_profile_status_message);
		// Each field gets focus before its text changes, as it would when a user types.
		name.requestFocus();
		name.setText("Alexander");
		status.requestFocus();
		status.setText("Out for coffee");
		((EditTextPreference) profile.findPreference(profile.getString(R.string.my_profile_email))).setText("alexander@example.com");
		((EditTextPreference) profile.findPreference(profile.getString(R.string.my_profile_password))).setText("newsecret");

		profile.findViewById(R.id.preview_my_profile).performClick();
		Intent preview = shadowOf(profile).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getBooleanExtra("isMyProfile", false));
		// Row 2 of the preference list opens the location screen.
		shadowOf(profile.getListView()).performItemClick(2);
		assertEquals(MyProfileLocationActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// Going back sends the changes. The screen finishes with result code 405, and the server
		// must then hold the new name, status and e-mail.
		profile.onBackPressed();
		waitFor(profile::isFinishing);
		assertEquals(405, shadowOf(profile).getResultCode());
		JsonObject account = account();
		assertEquals("Alexander", account.get("profile_name").getAsString());
		assertEquals("Out for coffee", account.get("status_message").getAsString());
		assertEquals("alexander@example.com", account.get("email").getAsString());
		// A fresh login with the new e-mail and password must reach the splash screen, which shows
		// that the server stored the password too.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText("alexander@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("newsecret");
		login.findViewById(R.id.login_sign_in_button).performClick();
		assertEquals(SplashActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void greetingIsRecordedPlayedSavedThenPlayedAndDeleted() throws Exception {
		signIn(1);
		// One second of sound for any data source, so a greeting can be played and stopped.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only storage is granted, so the recorder screen still has to ask for the microphone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<VoiceGreetingActivity> left = greeting(2);
		assertNotNull(shadowOf(left.get()).getLastRequestedPermission()); // the microphone's
		left.get().findViewById(R.id.button_record_or_stop).performClick();
		// Destroying the screen during a take must leave the recorder stopped.
		left.pause().stop().destroy(); // back mid-take
		assertFalse(AudioRecorder.getInstance().isRecording());
		VoiceGreetingActivity record = greeting(2).get();
		// The first tap starts recording and the second stops it.
		record.findViewById(R.id.button_record_or_stop).performClick();
		record.findViewById(R.id.button_record_or_stop).performClick();
		// Four bytes make the recorded file exist and be non-empty for playback and upload.
		try (FileOutputStream out = new FileOutputStream(AudioRecorder.getInstance().getAudioFile())) {
			out.write(new byte[] { 1, 2, 3, 4 }); // MediaRecorder writes nothing under Robolectric
		}
		record.findViewById(R.id.button_play).performClick();
		waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
		// The second tap on play stops playback before saving.
		record.findViewById(R.id.button_play).performClick();
		record.findViewById(R.id.button_save).performClick();
		waitFor(record::isFinishing);
		// After saving, the local greeting URL must equal the one the server stores.
		String url = me.getVoiceGreeting();
		assertEquals(url, account().get("greeting").getAsString());

		VoiceGreetingActivity play = greeting(1).get();
		play.findViewById(R.id.button_play).performClick();
		waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
		// The player reads the saved greeting from its server URL.
		assertEquals(DataSource.toDataSource(url), shadowOf(AudioPlayer.getInstance().getMediaPlayer()).getDataSource());
		play.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(play::isFinishing);
		assertNull(me.getVoiceGreeting());
		// Deleting clears the local greeting to null, while the server keeps an empty string.
		assertEquals("", account().get("greeting").getAsString());
	}

	/**
	 * As the tests use it, mode 2 opens the recorder and mode 1 plays the saved greeting.
	 */
	private ActivityController<VoiceGreetingActivity> greeting(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceGreetingActivity.class).putExtra("voiceGreetingMode", mode);
		return Robolectric.buildActivity(VoiceGreetingActivity.class, intent).setup();
	}

	@Test
	public void photoManagerUploadsTwoPicturesAndRemovesOneInOneSave() throws Exception {
		// Pictures sit at orders 2 and 3, so slot 1 is empty at the start.
		PhotoManagerActivity photos = openPhotos("2", "3");
		tap(photos, 2, 3); // slot 3: remove
		// Registered before the camera entry is chosen, so that the camera intent's file Uri can
		// be resolved.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		tap(photos, 0, 0); // slot 1: take a photo
		// Lets the delayed camera launch run before looking for the started intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Writes a real JPEG at the EXTRA_OUTPUT path, as a camera app would. The result then
		// carries no data because the image is already in the file.
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(photos);
		tap(photos, 1, 1); // slot 2: pick one
		IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
		File picked = jpeg(new File(photos.getCacheDir(), "picked.jpg"));
		// The gallery's result is the picked file's Uri, which is then cropped.
		shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(photos);

		photos.onBackPressed();
		// Item 0 of the back dialog saves the uploads and the removal in one go.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(photos::isFinishing);
		// With slot 3 removed and slots 1 and 2 filled, the orders become "1,2" both locally and
		// on the server.
		assertEquals("1,2", me.pictures());
		JsonObject account = account();
		assertEquals("1,2", account.get("pictures").getAsString());
		// Each server picture entry must match the local picture for the same order.
		for (JsonElement pic : account.getAsJsonArray("profile_pics")) {
			int order = pic.getAsJsonObject().get("order").getAsInt();
			assertEquals(me.getPicture(order), pic.getAsJsonObject().get("picture").getAsString());
		}
		// Returns the photo manager's result to My Profile, which must then show picture 1.
		shadowOf(profile).receiveResult(opened.intent, shadowOf(photos).getResultCode(), null);
		assertEquals(me.getPicture(1), profile.findViewById(R.id.my_profile_picture).getTag());

		// the home menu's profile row shows the main picture's thumbnail
		ListView menu = Robolectric.buildActivity(ListingsActivity.class).setup().get().findViewById(R.id.menu_list);
		int row = 0;
		while (((MainMenuArrayAdapter) menu.getAdapter()).getItem(row).getPosition() != Position.PROFILE) row++;
		ImageView icon = menu.getAdapter().getView(row, null, menu).findViewById(R.id.main_menu_icon);
		// Universal Image Loader keys a view's load as the URI followed by "_" and the target
		// size, so a prefix match checks for the main picture's thumbnail.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(icon).startsWith(me.getThumb(1) + "_"));
	}

	@Test
	public void uploadThatFailsIsToldAndTheRemovalStillEnds() throws Exception {
		// The same setup as the upload test, but only a pick is queued, and the server then
		// becomes unreachable.
		PhotoManagerActivity photos = openPhotos("2", "3");
		tap(photos, 2, 3); // slot 3: remove
		tap(photos, 1, 1); // slot 2: pick one
		IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
		File picked = jpeg(new File(photos.getCacheDir(), "picked.jpg"));
		shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(photos);
		// The server property now points at port 1 on the local host, where nothing listens, so
		// the upload fails.
		System.setProperty("nightline.server", "http://127.0.0.1:1"); // the network is gone
		photos.onBackPressed();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(photos::isFinishing);
		// The screen still finishes after the failure, and a toast reports the upload problem.
		assertEquals(photos.getString(R.string.picture_upload_problem), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveToMediaLibrarySavesTheTappedSlot() throws Exception {
		openPhotos("3");
		// Recreation replaces the activity, so the test works on the new instance from the
		// controller.
		PhotoManagerActivity photos = photosController.recreate().get(); // the device turned
		waitFor(() -> grid(photos) != null && grid(photos).getChildCount() == 5);
		String slot3 = PhotoManagerActivity.getPictureMediaURL(me, 3);
		// Saving reads the picture from the disc cache, so the test waits until the slot 3 image
		// is cached.
		waitFor(() -> ImageLoader.getInstance().getDiscCache().get(slot3).exists());
		// The next insert receives id 1, and the output stream registered for that Uri accepts the
		// written bytes.
		shadowOf(photos.getContentResolver()).setNextDatabaseIdForInserts(1); // the device's media library
		shadowOf(photos.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
		// Slot index 2 is slot 3, and entry 2 of its menu saves the picture to the media library.
		tap(photos, 2, 2);
		assertEquals(photos.getString(R.string.media_picture_saved), ShadowToast.getTextOfLatestToast());
	}

	/** Puts pictures on the server at the given orders, then opens the photo manager from My Profile's picture. */
	private PhotoManagerActivity openPhotos(String... orders) throws Exception {
		signIn(1);
		// One blank JPEG is reused for every order.
		File old = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.jpg"));
		MultipartEntity setup = new MultipartEntity();
		// Each picture part is paired with its order part, so a single multipart post to /media
		// places all the pictures.
		for (String order : orders) {
			setup.addPart("profile_picture", new FileBody(old, "image/jpeg"));
			setup.addPart("order", new StringBody(order));
		}
		NetConnection.getInstance().postX("/media", setup, "http://api.app.example");
		profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		profile.findViewById(R.id.my_profile_picture).performClick();
		opened = shadowOf(profile).getNextStartedActivityForResult();
		// The photo manager is opened for result with request code 14.
		assertEquals(14, opened.requestCode);
		photosController = Robolectric.buildActivity(PhotoManagerActivity.class, opened.intent).setup();
		PhotoManagerActivity photos = photosController.get();
		// The grid shows five slots once its adapter is filled, which happens asynchronously.
		waitFor(() -> grid(photos) != null && grid(photos).getChildCount() == 5);
		return photos;
	}

	private static GridView grid(Activity photos) {
		return photos.findViewById(R.id.photo_manager_grid_view);
	}

	/** Taps a slot of the grid and chooses an entry of its menu. */
	private static void tap(PhotoManagerActivity photos, int slot, int entry) {
		// The slot is a zero-based child index, so the grid has to be laid out first.
		grid(photos).getChildAt(slot).findViewById(R.id.photo_manager_grid_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		// Runs the work the menu choice posted before the caller checks for results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the host: runs the crop screen the activity asked for and hands its result back. */
	private static void crop(PhotoManagerActivity photos) {
		IntentForResult crop = shadowOf(photos).getNextStartedActivityForResult();
		// Runs the crop screen the activity requested, then passes its result code and data back
		// as the host would.
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		shadowOf(photos).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's media scanner, as far as a camera intent with a file Uri needs it: the Uri stays. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers the scanner call by returning the given path as a file Uri, so the camera intent
		 * keeps that Uri.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * Returning true marks the provider as loaded. The other operations do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static File jpeg(File file) throws Exception {
		// A 90 by 150 RGB image, left black, written as a JPEG. The same file is returned so that
		// calls can be chained.
		BufferedImage image = new BufferedImage(90, 150, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	@Test
	public void settingsAreKeptAcrossARestartAndBackSendsTheNotifications() throws Exception {
		signIn(1);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// The auto-greeting row is turned off here.
		click(settings, R.string.auto_greeting); // auto play off turns play next off
		click(settings, R.string.measuring_system);
		// Item 0 of the measuring system list. It is stored as "0", which the reopened screen
		// checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // imperial
		shadowOf(Looper.getMainLooper()).idle();
		// The e-mail row opens a chooser rather than a mail app directly.
		click(settings, R.string.email_dev);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());

		// A new screen reads the stored preferences, which shows that the choices survive a
		// restart.
		Settings again = Robolectric.buildActivity(Settings.class).setup().get();
		assertFalse(((CheckBoxPreference) again.findPreference("settingsAutoGreeting")).isChecked());
		assertFalse(((CheckBoxPreference) again.findPreference("playNextGreeting")).isChecked());
		assertEquals("0", ((ListPreference) again.findPreference("list_metric")).getValue());
		// Turning auto-greeting off must also turn play-next off in the stored settings.
		assertFalse(AppData.getInstance().preferencesSettings.getBoolForKey(PreferencesSettings.PLAY_NEXT_GREETING));
		// Going back sends the notification settings, after which the server holds "3".
		again.onBackPressed();
		waitFor(again::isFinishing);
		assertEquals("3", account().get("notifications").getAsString());
	}

	/** Taps the row of the settings with the title. */
	private static void click(Settings settings, int title) {
		// Matches rows by title against the preference screen's root adapter, then clicks the list
		// item at the same index.
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (settings.getString(title).equals(((Preference) rows.getItem(i)).getTitle())) shadowOf(settings.getListView()).performItemClick(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** GET /account as the server keeps it. */
	private static JsonObject account() {
		// Parses the account JSON that the server currently returns for the signed-in user.
		return JsonParser.parseString(NetConnection.getInstance().getUserProfile()).getAsJsonObject();
	}
}
