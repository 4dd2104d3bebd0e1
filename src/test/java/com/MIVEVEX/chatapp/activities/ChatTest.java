/*
 * Tests the chat screen against the stub server, with account 2 as this phone's user and account 1
 * as the partner in most tests. Helpers post messages as another account by briefly switching the
 * signed-in profile, open the chat from the server's own account row, read the rows back from the
 * list adapter, and drive the extras menu and activity results. A media round trip is checked by
 * comparing the uploaded file's bytes with the bytes fetched from the URL the shown message
 * carries. Persistence is checked by comparing the shown rows with the local history from
 * MessagesDatabaseHelper.
 */
package com.MIVEVEX.chatapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.serverUtilities.GetMessageTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.AnnouncementService;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Jobs 16-20: a conversation between bella (2, this phone) and alex (1, the other phone), its media, and its local store. */
public class ChatTest extends ServerTestCase {

	/**
	 * The provider instance created before each test, kept so a test can read which files were
	 * written into it, such as the saved picture.
	 */
	private HostMediaStore mediaStore;

	/**
	 * JUnit runs the superclass's startServer before this method, so the stub server is already up
	 * when the provider is registered.
	 */
	@Before
	public void playableMediaAndAMediaStore() {
		// Every data source reports a 500 ms duration and no preparation delay, so played media
		// can start at once and end within the one second some tests idle.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// A fresh provider for each test, so its file list starts empty and ids start again at 1.
		mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations(); // those cut off by an earlier test would hold up the new ones
	}

	/** The phone's media store (the host's part): a scanned file or a picture saved to the library is written through its content Uri. */
	public static class HostMediaStore extends ContentProvider {
		/**
		 * Files in the order they were added; a file's position plus one is the id in its content
		 * Uri.
		 */
		final List<File> files = new java.util.ArrayList<File>();

		/**
		 * The id is the list size after adding, so the first file gets id 1 and the second id 2.
		 * Opening an output stream on that Uri through the resolver writes straight into the file.
		 * The supplier cannot throw a checked exception, so an IOException is rethrown unchecked.
		 */
		Uri add(Uri base, final File file) {
			files.add(file);
			Uri uri = ContentUris.withAppendedId(base, files.size());
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(file);
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			});
			return uri;
		}

		/**
		 * Whatever the method name, the path argument is taken as a file path, registered under
		 * the external files Uri, and returned in EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(MediaStore.Files.getContentUri("external"), new File(path)));
			return out;
		}
		/**
		 * The file is named from the count before adding, so the first insert gives library-0.jpg
		 * with id 1; the saved-picture check relies on the "library" prefix.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) {
			return add(uri, new File(getContext().getCacheDir(), "library-" + files.size() + ".jpg"));
		}
		/**
		 * The remaining operations keep no state: an update reports one row, a query has no
		 * cursor, and a delete reports none.
		 */
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
	}

	/**
	 * Set by openChat; shown, last, extras, nextForResult and tap all read it, so openChat must
	 * run first.
	 */
	private ActivityController<ChatScreenActivity> controller;

	/** Opens the chat as Live Chat, the inbox, a listing and a profile do: with the partner's row as the server gives it. */
	private ChatScreenActivity openChat(int partnerId) throws Exception {
		// The partner's row is fetched through the app's own connection and parsed with Gson, so
		// the extra has the same shape as when the app builds it from a server reply.
		NetResponse.Account row = new Gson().fromJson(NetConnection.getInstance().get("/account/" + partnerId, "https://api.example"), NetResponse.Account.class);
		// POSITION is handed back in the chat's result intent, which the history test checks.
		Intent intent = new Intent().putExtra("accountParcelable", Utils.createAccountParcelable(row, 0)).putExtra("POSITION", 3);
		// setup takes the activity through create, start and resume, which starts loading the
		// conversation.
		controller = Robolectric.buildActivity(ChatScreenActivity.class, intent).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.chat_list_view);
		// waitFor idles the main looper between checks, so the background load can post its result
		// before the empty view is set.
		waitFor(() -> list.getEmptyView() != null); // the conversation is loaded
		return controller.get();
	}

	/**
	 * Copies the adapter's items in list order; each item is cast to Message, so the adapter must
	 * hold only messages.
	 */
	private List<Message> shown() {
		ListView list = (ListView) controller.get().findViewById(R.id.chat_list_view);
		List<Message> items = new java.util.ArrayList<Message>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((Message) list.getAdapter().getItem(i));
		return items;
	}

	/**
	 * Fails with an index error when the list is empty.
	 */
	private Message last() {
		List<Message> items = shown();
		return items.get(items.size() - 1);
	}

	/** The other phone: signed in as from, it posts through the app's own connection; then this phone's user is back. */
	private void postAs(int from, String path, MultipartEntity entity) throws Exception {
		// The current id is saved first because signIn replaces the profile's id and password
		// hash; signing back in as that id restores both.
		String me = AppData.getInstance().userProfile.accountID();
		signIn(from);
		boolean ok = NetConnection.getInstance().postX(path, entity, "http://api.chatservice.example").isOK();
		signIn(Integer.parseInt(me));
		// The result is asserted only after switching back, so a refused post does not leave the
		// profile signed in as the sender.
		assertTrue(ok);
	}

	/**
	 * The fields name the kind, its content and the recipient; for example, type "location" with
	 * data "40.71280,-74.00600" gives a map message.
	 */
	private void textAs(int from, int to, String type, String data) throws Exception {
		MultipartEntity e = new MultipartEntity();
		e.addPart("type", new StringBody(type));
		e.addPart("data", new StringBody(data));
		e.addPart("to", new StringBody(String.valueOf(to)));
		postAs(from, "/message", e);
	}

	/**
	 * The part's field name selects the media kind; the tests use audio_message, picture_message
	 * and video_message. Every call rewrites the same cache file, which is safe only because
	 * postAs finishes the upload before returning.
	 */
	private void mediaAs(int from, int to, String field, byte[] data) throws Exception {
		MultipartEntity e = new MultipartEntity();
		e.addPart(field, new FileBody(file("upload", data)));
		e.addPart("to", new StringBody(String.valueOf(to)));
		postAs(from, "/media", e);
	}

	/**
	 * Writes into the app's cache directory, replacing any earlier file of that name.
	 */
	private static File file(String name, byte[] data) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		return write(f, data);
	}

	/**
	 * Parent directories are created first because some paths, such as those from
	 * Utils.getOutputMediaFile, may point into a directory that does not exist yet.
	 */
	private static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/**
	 * Reads the served file with a plain URL connection rather than the app's code, so the bytes
	 * are compared with what the server actually holds.
	 */
	private static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * An all-black JPEG of the given size; 2000x1000 stands for a camera shot the app scales down,
	 * and 40x30 for a small picture that must decode for real.
	 */
	private static byte[] picture(int width, int height) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The extras menu (the "more" button) and a tap on one of its rows. */
	private void extras(int position) {
		// The looper is idled after the click so the dialog fragment is committed before it is
		// looked up by its tag.
		ChatScreenActivity chat = controller.get();
		chat.findViewById(R.id.chat_button_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog")).getDialog();
		ListView items = (ListView) menu.findViewById(R.id.dialog_media_listview);
		// Eight rows are required, so the positions the tests use (3 video, 4 library, 5 clear
		// history, 6 location, 7 photo) match the menu's layout.
		assertEquals(8, items.getAdapter().getCount());
		items.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's question dialog (dialog_question): OK. */
	private static void confirm() {
		// Takes whichever dialog was shown last, so it must be called right after the action that
		// asks the question.
		Dialog question = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		question.findViewById(R.id.dialog_media_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Removes the request from the queue. A null type skips the class check for implicit intents
	 * such as ACTION_PICK or the camera.
	 */
	private IntentForResult nextForResult(Class<?> type) {
		IntentForResult next = shadowOf(controller.get()).getNextStartedActivityForResult();
		if (type != null) assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** Hands the result back to the chat; the file goes up, and its message shows and is stored. */
	private void uploaded(IntentForResult request, Intent result, Message.MessageType type, File file) throws Exception {
		// The count is taken before the result is delivered, so the wait below sees exactly one
		// new row. The last wait compares with account 1's history only, so this helper fits chats
		// with account 1.
		int before = shown().size();
		shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
		waitFor(() -> shown().size() == before + 1);
		Message sent = last();
		assertEquals(type, sent.getType());
		assertEquals(Message.Direction.OUTGOING, sent.getDirection());
		assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), served(sent.getData()));
		waitFor(() -> shown().size() == new MessagesDatabaseHelper(controller.get()).getMessageHistoryWithUser("1").size());
	}

	@Test
	public void historyNewMessagesTextAndDraft() throws Exception {
		signIn(2);
		textAs(1, 2, "text", "Hello Bella");
		ChatScreenActivity chat = openChat(1);
		assertEquals(1, shown().size());
		assertEquals("Hello Bella", shown().get(0).getData());
		assertEquals(Message.Direction.INCOMING, shown().get(0).getDirection());
		assertEquals(3, shadowOf(chat).getResultIntent().getIntExtra("POSITION", -1)); // the inbox row whose badge goes

		EditText input = (EditText) chat.findViewById(R.id.chat_edit_text_message_input);
		input.setText("Hi Alex");
		// The row is checked right after the click with no wait, so the sent text is expected in
		// the list at once.
		chat.findViewById(R.id.chat_button_send).performClick();
		assertEquals("Hi Alex", last().getData());
		assertEquals("", input.getText().toString());
		// Two rows are stored: the received greeting and the reply.
		waitFor(() -> new MessagesDatabaseHelper(chat).getMessageHistoryWithUser("1").size() == 2);
		// Reads the conversation as account 1 to confirm the server holds the reply, then signs
		// back in as account 2.
		signIn(1);
		assertTrue(NetConnection.getInstance().get("/message/40/2", "https://api.example").contains("Hi Alex"));
		signIn(2);

		// alex answers; the next /info tells this phone, and the open chat fetches it
		textAs(1, 2, "text", "How are you?");
		// The service is built and started directly; startCommand delivers the intent so its work
		// runs in the test.
		Robolectric.buildIntentService(AnnouncementService.class, new Intent()).create().startCommand(0, 1);
		waitFor(() -> shown().size() == 3);
		assertEquals("How are you?", last().getData());

		// the draft stays, and the history comes from the local store
		input.setText("Fine, and");
		// Destroying the screen shows that the typed draft outlives the activity.
		controller.pause().stop().destroy();
		assertFalse(MyApplication.isActivityVisible());
		ChatScreenActivity again = openChat(1);
		assertTrue(MyApplication.isActivityVisible()); // a push for the open chat is no notification
		assertEquals("Fine, and", ((EditText) again.findViewById(R.id.chat_edit_text_message_input)).getText().toString());
		assertTrue(again.findViewById(R.id.chat_button_send).isEnabled());
		// All three rows come back when the chat reopens.
		assertEquals(3, shown().size());
	}

	@Test
	public void voiceMessageRecordedPlayedAndSent() throws Exception {
		signIn(2);
		ChatScreenActivity chat = openChat(1);
		// A click on the message input opens the voice recorder for a result, with request code
		// 101.
		chat.findViewById(R.id.chat_edit_text_message_input).performClick();
		IntentForResult request = nextForResult(VoiceMessageActivity.class);
		assertEquals(101, request.requestCode);

		// The permission is granted before setup so the recorder can start a take.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ActivityController<VoiceMessageActivity> screen = Robolectric.buildActivity(VoiceMessageActivity.class, request.intent).setup();
		VoiceMessageActivity voice = screen.get();
		View record = voice.findViewById(R.id.button_record_or_stop), play = voice.findViewById(R.id.button_play), send = voice.findViewById(R.id.button_send);
		assertFalse(send.isEnabled());
		record.performClick();
		screen.pause().stop().restart().resume(); // left mid-take and back: the take stopped
		assertTrue(play.isEnabled() && send.isEnabled());
		// A second take, started and stopped, leaves play and send enabled as before.
		record.performClick();
		record.performClick();
		assertTrue(play.isEnabled() && send.isEnabled());
		play.performClick();
		waitFor(() -> AudioPlayer.getInstance().getMediaPlayer().isPlaying());
		// The second click stops playback before sending.
		play.performClick();
		send.performClick();
		Intent result = shadowOf(voice).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
		File recorded = write(new File(result.getStringExtra("audioFilePath")), bytes("voice")); // the recorder is shadowed
		uploaded(request, result, Message.MessageType.AUDIO, recorded);
	}

	@Test
	public void voiceMessageFromLiveChatGoesToTheProfileShown() throws Exception {
		// The profile on page 0 is the one the voice message must reach.
		final LiveChatActivity liveChat = LiveChatTest.openLiveChat(2).get();
		String shown = LiveChatTest.page(liveChat, 0).getAccountParcelable().getAccountID();
		liveChat.findViewById(R.id.profile_ivr_voice_message).performClick();
		((ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_media_listview)).performItemClick(null, 0, 0);
		IntentForResult request = shadowOf(liveChat).getNextStartedActivityForResult();
		assertEquals(101, request.requestCode);
		// The recorder's result is supplied directly, with a small file in the cache directory.
		Intent recorded = new Intent().putExtra("audioFilePath", file("recording.mp4", bytes("voice")).getPath());
		shadowOf(liveChat).receiveResult(request.intent, Activity.RESULT_OK, recorded);
		waitFor(() -> liveChat.getString(R.string.voice_message_success).equals(ShadowToast.getTextOfLatestToast()));
		// Signs in as the shown profile's account to confirm the server holds an audio message for
		// it.
		signIn(Integer.parseInt(shown));
		assertTrue(NetConnection.getInstance().get("/message/40/2", "https://api.example").contains("\"type\":\"audio\""));
	}

	@Test
	public void pictureVideoAndLocationFromTheExtrasMenu() throws Exception {
		signIn(2);
		ChatScreenActivity chat = openChat(1);

		extras(4); // choose from library
		IntentForResult pick = nextForResult(null);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = file("gallery.jpg", bytes("library picture"));
		uploaded(pick, new Intent().setData(Uri.fromFile(picked)), Message.MessageType.PICTURE, picked);

		extras(7); // take a photo
		IntentForResult camera = nextForResult(null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		try (java.io.OutputStream out = chat.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(picture(2000, 1000)); // the camera app's part
		}
		uploaded(camera, null, Message.MessageType.PICTURE, Utils.getOutputMediaFile(101)); // as the app scaled it down

		extras(3); // a video
		IntentForResult video = nextForResult(VideoRecorderActivity.class);
		// The same code, 204, is later passed to Utils.getOutputMediaFile to find the recorded
		// clip's path.
		assertEquals(204, video.intent.getIntExtra("type_video", 0));
		ActivityController<VideoRecorderActivity> screen = Robolectric.buildActivity(VideoRecorderActivity.class, video.intent).setup();
		VideoRecorderActivity recorder = screen.get();
		View preview = recorder.findViewById(R.id.surface_camera);
		screen.pause().stop().restart().resume(); // away and back: the camera view's surface comes again
		recorder.surfaceCreated(((android.view.SurfaceView) preview).getHolder()); // (the device's part)
		// The recorder stays open once the surface comes back.
		assertFalse(recorder.isFinishing());
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		File clip = write(Utils.getOutputMediaFile(204), bytes("video")); // the camera is shadowed
		// The first click plays the take and the second stops it.
		recorder.findViewById(R.id.button_play).performClick();
		recorder.findViewById(R.id.button_play).performClick();
		assertEquals(View.VISIBLE, preview.getVisibility()); // back to the camera for another take
		recorder.findViewById(R.id.button_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		uploaded(video, null, Message.MessageType.VIDEO, clip);

		extras(6); // no location known yet: nothing is sent
		confirm();
		// Only the three uploads are shown: picture, photo and video.
		assertEquals(3, shown().size());

		// my location, also where a comma is the decimal separator
		Locale locale = Locale.getDefault();
		// The German default formats decimals with a comma; the data checked below uses dots and
		// five decimals, so a locale-dependent format would fail.
		Locale.setDefault(Locale.GERMANY);
		try {
			Location here = new Location("gps");
			here.setLatitude(40.7128);
			here.setLongitude(-74.006);
			AppData.getInstance().userProfile.markLocation(here);
			// Both the location and its timestamp are stored before the menu is opened again.
			AppData.getInstance().userProfile.markLocationTimeStamp();
			extras(6);
			confirm();
			assertEquals(Message.MessageType.LOCATION, last().getType());
			assertEquals("40.71280,-74.00600", last().getData());
			// Four stored rows: three uploads and the location.
			waitFor(() -> new MessagesDatabaseHelper(chat).getMessageHistoryWithUser("1").size() == 4);
		} finally {
			// The earlier default is restored so later tests keep their locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // saving to the library decodes the picture for real
	public void receivedVoicePictureVideoAndLocationOpen() throws Exception {
		signIn(1); // alex's phone; bella's sent him these
		// The posting order sets the list positions: 0 voice, 1 picture, 2 video, 3 location.
		mediaAs(2, 1, "audio_message", bytes("voice"));
		mediaAs(2, 1, "picture_message", picture(40, 30));
		mediaAs(2, 1, "video_message", bytes("video"));
		textAs(2, 1, "location", "40.71280,-74.00600");
		ChatScreenActivity chat = openChat(2);
		List<Message> items = shown();
		assertEquals(4, items.size());

		// a row that was loading the picture, reused for the voice message, keeps the voice icon
		final ImageLoader loader = ((MyApplication) chat.getApplication()).getImageLoader();
		// With the memory cache empty, the picture has to load in the background, which keeps its
		// load running while the row is reused.
		loader.clearMemoryCache();
		ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
		// getView(1) builds the picture row and starts its load; passing that view as the recycled
		// view to getView(0) binds it again as the voice row.
		ImageView icon = (ImageView) list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).findViewById(R.id.chat_item_attachment);
		Drawable voice = icon.getDrawable();
		waitFor(() -> loader.getLoadingUriForView(icon) == null); // the picture's load has ended or been dropped
		// The very same drawable must still be set, so no late picture load replaced it.
		assertSame(voice, icon.getDrawable());

		tap(0);
		IntentForResult audio = nextForResult(com.MIVEVEX.chatapp.utils.AudioPlayer.class);
		assertEquals(items.get(0).getData(), audio.intent.getStringExtra("dataSource"));
		ActivityController<com.MIVEVEX.chatapp.utils.AudioPlayer> player = Robolectric.buildActivity(com.MIVEVEX.chatapp.utils.AudioPlayer.class, audio.intent).setup();
		// One second covers the 500 ms clip, after which the player screen is expected to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(player.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player.get()).getResultCode());

		tap(1);
		Intent picture = shadowOf(chat).getNextStartedActivity();
		assertEquals(items.get(1).getData(), picture.getStringExtra("imageUrl"));
		ChatPictureView view = Robolectric.buildActivity(ChatPictureView.class, picture).setup().get();
		// Waits until the picture is in the viewer's disk cache, which saving reads.
		waitFor(() -> view.imageLoader.getDiscCache().get(items.get(1).getData()).exists());
		assertTrue(view.getActionBar() != null && view.getActionBar().isShowing()); // its overflow offers the menu
		shadowOf(view).clickMenuItem(android.view.Menu.FIRST);
		assertEquals(view.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
		// The newest file in the provider is the one the save wrote.
		File saved = mediaStore.files.get(mediaStore.files.size() - 1);
		assertTrue(saved.getName().startsWith("library") && saved.length() > 0);

		tap(2);
		Intent video = shadowOf(chat).getNextStartedActivity();
		ProfileVideoViewActivity movie = Robolectric.buildActivity(ProfileVideoViewActivity.class, video).setup().get();
		ShadowVideoView screen = shadowOf((VideoView) movie.findViewById(R.id.profile_video_view));
		assertEquals(items.get(2).getData(), screen.getVideoURIString());
		// The video view is expected to be started on the message's URL.
		assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());

		tap(3);
		MapScreen map = Robolectric.buildActivity(MapScreen.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A one-slot array lets the callback hand the map out of the lambda.
		final GoogleMap[] shown = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync((OnMapReadyCallback) m -> shown[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		Marker marker = shown[0].getMarkers().get(0);
		assertEquals(40.7128, marker.getPosition().latitude, 1e-6);
		assertEquals(-74.006, marker.getPosition().longitude, 1e-6);
		// The marker's title names the sender.
		assertTrue(marker.getTitle().contains("Bella"));
	}

	/** A tap on the attachment of the item at that position. */
	private void tap(int position) {
		ListView list = (ListView) controller.get().findViewById(R.id.chat_list_view);
		list.getAdapter().getView(position, null, list).findViewById(R.id.chat_item_attachment).performClick();
	}

	@Test
	public void clearHistoryEmptiesTheLocalStoreOnly() throws Exception {
		signIn(2);
		textAs(1, 2, "text", "Hello Bella");
		ChatScreenActivity chat = openChat(1);
		assertEquals(1, shown().size());
		// Position 5 is clear history; the question that follows is confirmed.
		extras(5);
		confirm();
		// Idling one second lets the clearing and the list update run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, shown().size());
		assertEquals(0, new MessagesDatabaseHelper(chat).getMessageHistoryWithUser("1").size());
		controller.pause().stop().destroy();
		// Reopening loads nothing, so the history comes from the cleared local store.
		openChat(1);
		assertEquals(0, shown().size());
		// The server still holds the message; only this phone's copy is gone.
		assertTrue(NetConnection.getInstance().get("/message/40/1", "https://api.example").contains("Hello Bella"));
	}

	@Test
	public void refusedUploadShowsTheServerErrorAndAddsNothing() throws Exception {
		signIn(2);
		ChatScreenActivity chat = openChat(1);
		MultipartEntity block = new MultipartEntity();
		block.addPart("user_id", new StringBody("2"));
		postAs(1, "/list/blocked", block); // alex blocks bella
		extras(4);
		IntentForResult pick = nextForResult(null);
		// The picked file is returned right after the pick request.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("gallery.jpg", bytes("picture")))));
		String shown = LoginTest.shownMessage();
		// The shown text is also the failure message, so a mismatch prints what was shown.
		assertTrue(shown, shown.contains("can't receive"));
		assertEquals(0, shown().size());
	}

	@Test
	public void anEmptyReplyToTheMessageRequestIsNoMessages() throws Exception {
		signIn(2);
		// Replaces the server setting with a server that sends empty replies; it is stopped in
		// finally even when the assertion fails.
		HttpServer empty = emptyReplies();
		try {
			// An empty body with no Content-Type must give an empty list.
			assertTrue(new GetMessageTask(RuntimeEnvironment.getApplication(), "1", false, false).hitNetworkForMessages(false).isEmpty());
		} finally {
			empty.stop(0);
		}
	}
}
