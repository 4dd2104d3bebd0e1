/*
 * Static helpers used across the app's screens, services and tasks, grouped by the block comments
 * in the class. They show dialogs and toasts, post message notifications, report connectivity and
 * a device id, and find, scale, copy and save media files. Other helpers pick gender-based default
 * icons, build picture URLs and convert accounts between NetResponse.Account and
 * AccountParcelable. The only shared state is the lazily cached device id, along with the list of
 * notification events held by MyApplication, to which each notification adds its text.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.Settings;
import com.MIVEVEX.chatapp.activities.VoiceGreetingActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers shared by the screens and tasks: dialogs and toasts, connectivity, device id,
 * media files, default icons, account conversions and URLs.
 */
public class Utils {

	private static final String TAG = "Utils";

	private static final String MEDIA_HOST = "http://media1.app.example/api.php";
	/**
	 * The preferences file and key where generateDeviceId keeps its random fallback id.
	 */
	private static final String DEVICE_PREFS = "device";
	private static final String DEVICE_ID = "deviceId";
	/**
	 * On API 26 and later, each notification is posted on this channel.
	 */
	private static final String NOTIFICATION_CHANNEL = "messages";
	/**
	 * The longest side, in pixels, of the JPEGs produced by downscaledJpeg; it is also the
	 * sampling target for their decode.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;
	private static final int JPEG_QUALITY = 80;
	/**
	 * The sampling target for decodeFile, which gives small, cheap bitmaps.
	 */
	private static final int THUMB_SIZE = 70;

	/**
	 * Set by the first getDeviceID call and then reused for the life of the process.
	 */
	private static String deviceId;

	/*
	 * Dialogs and messages
	 */

	/**
	 * A short toast; it is posted to the main thread when called from another thread.
	 */
	public static void toast(final String msg, final Context ctx) {
		if (ctx == null)
			return;
		// Toasts must be shown from a looper thread, so calls from other threads are handed to the
		// main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * An alert with one OK button. A null message shows the generic error text.
	 */
	public static void errorPopup(String msg, Activity activity) {
		if (activity == null || activity.isFinishing())
			return;
		String message = msg != null ? msg : activity.getString(R.string.unexpected_error);
		alert(activity, activity.getString(R.string.oops), message);
	}

	public static void alert(Activity activity, String title, String msg) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * A progress dialog built from the params. It is returned unshown.
	 */
	public static Dialog customDialog(DialogParams params, Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setMessage(params.getMessage());
		dialog.setCancelable(params.isCancelable());
		// Dialog windows dim what lies behind them by default, so only the no-dim case needs a
		// change.
		if (!params.isDimBackground()) {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		return dialog;
	}

	/**
	 * Without an own voice greeting the user is asked to record one first: yes opens the greeting
	 * recorder with action as request code, and okRunnable is not run. Otherwise okRunnable runs
	 * at once.
	 */
	public static void checkIfOKToRecord(final Activity activity, String alertTitle, String alertMessage,
			final Runnable okRunnable, final int action) {
		// isEmptyResult also treats the text "null" from the server as meaning there is no
		// greeting.
		if (isEmptyResult(AppData.getInstance().userProfile.ivrGreet())) {
			new AlertDialog.Builder(activity)
					.setTitle(alertTitle)
					.setMessage(alertMessage)
					.setCancelable(true)
					.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).setPositiveButton("Yes, Please", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(activity, VoiceGreetingActivity.class);
							intent.putExtra("voiceGreetingMode", 2);
							// action is passed as the request code, so in onActivityResult the
							// caller can tell which action the recording was made for.
							activity.startActivityForResult(intent, action);
						}
					}).show();
		} else if (okRunnable != null) {
			okRunnable.run();
		}
	}

	/**
	 * Shown when location updates are turned off in the app's own settings; offers to open them.
	 */
	public static void openInAppLocationDisabledError(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(activity.getString(R.string.update_my_location))
				.setMessage("Location updates are turned off in the app settings.")
				.setNegativeButton(activity.getString(R.string.cancel), null)
				.setPositiveButton(activity.getString(R.string.app_settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, Settings.class));
					}
				}).show();
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static CharSequence setTextStyleItalic(String text) {
		// Null becomes empty text, and in that case the span covers the range 0 to 0.
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Posts a message notification that opens the home screen, which clears the collected events.
	 * A null intent opens the home screen; defaults are Notification.DEFAULT_* flags.
	 */
	public static void sendPushNotification(Context context, int id, Intent intent, String title, String text, int defaults) {
		// The text is added before the notification is built, so setNumber includes this message:
		// with two earlier events, the badge shows 3.
		List<String> events = ((MyApplication) context.getApplicationContext()).notificationEvents;
		events.add(text);

		if (intent == null) {
			intent = new Intent(context, ListingsActivity.class);
			intent.putExtra("clear.notification.events", true);
		}
		// NEW_TASK allows a context that is not an activity to start the screen, and CLEAR_TOP
		// reuses a home screen that is already open.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// id is both the request code and the notification id. The same id with
		// FLAG_UPDATE_CURRENT updates the earlier PendingIntent's extras, and Android 12 and later
		// require the mutability flag.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists keeps the user's settings for it, so the call
			// can repeat on every notification.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Messages",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(events.size())
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		// Posting again with the same id replaces the earlier notification rather than adding one.
		manager.notify(id, builder.build());
	}

	/**
	 * Opens an e-mail composer holding the app, device and account details.
	 */
	public static void sendDebugEmail(WeakReference<Activity> weakActivity) {
		Activity activity = weakActivity.get();
		if (activity == null)
			return;
		String version = "";
		try {
			// If the lookup fails, the version line is left empty.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		UserProfile userProfile = AppData.getInstance().userProfile;
		StringBuilder body = new StringBuilder();
		body.append("App version: ").append(version).append('\n');
		body.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		body.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		body.append("Device ID: ").append(getDeviceID()).append('\n');
		if (userProfile != null) {
			body.append("Account: ").append(userProfile.accountID()).append('\n');
			body.append("Debug level: ").append(userProfile.debugLevel()).append('\n');
		}
		// A mailto: Uri with ACTION_SENDTO offers only apps that handle e-mail.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " debug information");
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		activity.startActivity(Intent.createChooser(intent, "Send e-mail"));
	}

	/*
	 * Strings and numbers
	 */

	/**
	 * Null, empty and the text "null" count as an empty server value.
	 */
	public static boolean isEmptyResult(String value) {
		// For example, null, "" and "NULL" give true, while " " gives false.
		return value == null || value.length() == 0 || value.equalsIgnoreCase("null");
	}

	/**
	 * Returns value unless isEmptyResult counts it as empty, in which case fallback is returned.
	 */
	public static String isEmptyResult(String value, String fallback) {
		return isEmptyResult(value) ? fallback : value;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking stops sign extension, so the byte -1 is written as "ff" and not
				// "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these failures are not expected
			// in practice.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int convertKGtoG(int kg) {
		// int arithmetic: results stay in range for inputs up to 2,147,483 kg.
		return kg * 1000;
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp is the floor of the logarithm to base unit. For 1536 bytes with si false, the unit
		// is 1024 and exp is 1, giving the prefix "Ki" and "1.5 KiB"; with si true it gives "1.5
		// kB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * The word for the people the user is shown: men see girls, everyone else guys.
	 */
	public static String loadGenderDescription() {
		return Credit.INSTANCE.isMale() ? "Girls" : "Guys";
	}

	/*
	 * Device
	 */

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active, and the result is then false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isCurrentSDKNewerThan(int apiLevel) {
		// The level itself counts: with apiLevel equal to SDK_INT, the result is true.
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static String getDeviceID() {
		if (deviceId == null) {
			deviceId = generateDeviceId(MyApplication.getContext());
		}
		return deviceId;
	}

	/**
	 * The device's ANDROID_ID, or else a random id kept in the app's preferences.
	 */
	public static String generateDeviceId(Context context) {
		String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be missing; the fallback is a UUID that is kept, so later calls return
		// the same id.
		if (TextUtils.isEmpty(id)) {
			SharedPreferences preferences = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
			id = preferences.getString(DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before this returns.
				preferences.edit().putString(DEVICE_ID, id).commit();
			}
		}
		return id;
	}

	/*
	 * Files and pictures
	 */

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * One fixed file per media code: codes below 200 are pictures (101 the camera/profile temp,
	 * 101-105 public and 106-110 private photo slots), 200 and up videos (202 profile, 203 backup,
	 * 204 chat).
	 */
	public static File getOutputMediaFile(int mediaType) {
		// Uses the application context, so it can be called without an activity at hand.
		return mediaFile(MyApplication.getContext(), mediaType);
	}

	public static Uri getOutputMediaFileUri(int mediaType, Context context) {
		return Uri.fromFile(mediaFile(context, mediaType));
	}

	private static File mediaFile(Context context, int mediaType) {
		// getExternalFilesDir gives null when external storage is unavailable, and internal
		// storage is then used instead.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, "media");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// For example, code 104 gives media/IMG_104.jpg and 202 gives media/VID_202.mp4. Names are
		// fixed, so a new capture overwrites the file for its code.
		return new File(dir, mediaType < 200 ? "IMG_" + mediaType + ".jpg" : "VID_" + mediaType + ".mp4");
	}

	/**
	 * The picture scaled down to at most MAX_IMAGE_SIZE a side, turned upright by its EXIF
	 * orientation, as JPEG bytes.
	 */
	public static byte[] downscaledJpeg(File image) throws IOException {
		// A sampled decode keeps memory low: a 4000x3000 photo is decoded at 2000x1500.
		Bitmap bitmap = decodeSampledFile(image, MAX_IMAGE_SIZE);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + image);
		}
		int degrees = 0;
		// Only the three rotations are handled; mirrored and unknown orientations keep 0 degrees.
		switch (new ExifInterface(image.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
		}
		// Continuing the example: 1024/2000 gives a scale of 0.512, so the output is 1024x768.
		// Smaller pictures keep a scale of 1.
		float scale = Math.min(1f, (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		// If the picture needs neither rotating nor shrinking, the decoded bitmap is compressed as
		// it is.
		if (degrees != 0 || scale < 1f) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return out.toByteArray();
	}

	public static void downscaleJpegFile(File image) throws IOException {
		// The new bytes are read completely before the stream is opened, because FileOutputStream
		// empties the file on opening.
		byte[] data = downscaledJpeg(image);
		FileOutputStream out = new FileOutputStream(image);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// copyStream closes only its own output, so the input is closed here.
			copyStream(in, dst);
		} finally {
			in.close();
		}
	}

	/**
	 * The caller owns in and must close it, and dst is overwritten.
	 */
	static void copyStream(InputStream in, File dst) throws IOException {
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The file path behind a picked content Uri. When the provider gives no readable path, the
	 * content is copied to a cache file and that path is returned.
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity activity) {
		String path = null;
		Cursor cursor = activity.getContentResolver().query(contentUri, new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		if (cursor != null) {
			try {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// getColumnIndex returns -1 if the provider has no DATA column, and path then
				// stays null.
				if (column >= 0 && cursor.moveToFirst()) {
					path = cursor.getString(column);
				}
			} finally {
				cursor.close();
			}
		}
		// A missing or unreadable path makes the code copy the content through the resolver.
		if (path == null || !new File(path).canRead()) {
			// The cache name is fixed, so each pick overwrites the previous copy.
			File copy = new File(activity.getCacheDir(), "picked_image.jpg");
			try {
				InputStream in = activity.getContentResolver().openInputStream(contentUri);
				try {
					copyStream(in, copy);
				} finally {
					in.close();
				}
				path = copy.getAbsolutePath();
			} catch (Exception e) {
				// As a last resort, the Uri's path part is returned, which need not name a
				// readable file.
				path = contentUri.getPath();
			}
		}
		return path;
	}

	public static void saveBitmapToLibrary(Bitmap bitmap, Context context) throws Exception {
		// insertImage reports failure by returning null, and that null is turned into an exception
		// here.
		String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
				"Picture " + System.currentTimeMillis(), null);
		if (saved == null) {
			throw new IOException("The picture could not be saved");
		}
	}

	/**
	 * Copies the image loader's disc-cached file for the url into the media library.
	 */
	public static void saveCachedPictureToLibrary(String url, Context context) throws Exception {
		// The file for the url is taken from the image loader's disc cache; a url that was never
		// loaded has no file.
		File cached = ImageLoader.getInstance().getDiscCache().get(url);
		if (cached == null || !cached.exists()) {
			throw new FileNotFoundException(url);
		}
		String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), cached.getAbsolutePath(),
				"Picture " + System.currentTimeMillis(), null);
		if (saved == null) {
			throw new IOException("The picture could not be saved");
		}
	}

	public static Bitmap decodeFile(File file) {
		if (file == null || !file.exists())
			return null;
		// The result keeps both sides at least 70 pixels where the source allows.
		return decodeSampledFile(file, THUMB_SIZE);
	}

	/**
	 * Decodes with the largest power-of-two sample that keeps both sides at least requiredSize.
	 */
	static Bitmap decodeSampledFile(File file, int requiredSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the size into outWidth and outHeight and returns no bitmap.
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inSampleSize = calculateInSampleSize(options, requiredSize, requiredSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// The sample doubles while halving again would still meet both required sides. For
		// 4000x3000 with 1024, 2 passes this check and 4 fails at 1000, so the result is 2. A
		// source smaller than required stays at 1.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Releases the drawables of a view tree that is being torn down.
	 */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null) {
			// Removing the callback stops the drawable holding a reference to the view.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// AdapterView does not support removeAllViews, which throws, so its children are only
			// unbound.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/*
	 * Default icons: the user's own gender, and "reverse" for the people the user is shown.
	 */

	public static int loadDefaultUserIcon() {
		return Credit.INSTANCE.isMale() ? R.drawable.icon_app_guy : R.drawable.icon_app_girl;
	}

	public static int loadDefaultUserIconReverse() {
		return Credit.INSTANCE.isMale() ? R.drawable.icon_app_girl : R.drawable.icon_app_guy;
	}

	public static int loadDefaultUserIconRounded() {
		// Returns the same icon as loadDefaultUserIcon; this method and the three below are
		// aliases.
		return loadDefaultUserIcon();
	}

	public static int loadDefaultProfilePhoto() {
		return loadDefaultUserIcon();
	}

	public static int loadDefaultProfilePhotoReverse() {
		return loadDefaultUserIconReverse();
	}

	public static int loadChatlineSilhouetteReverse() {
		return loadDefaultUserIconReverse();
	}

	/*
	 * Accounts and media
	 */

	/**
	 * The url of an account's picture of the given order, with the viewer's credentials in the
	 * legacy media path. Null without an account id.
	 */
	public static String getPictureMediaURL(UserProfile viewer, String accountId, int order) {
		if (viewer == null || isEmptyResult(accountId))
			return null;
		// order is written as a decimal number in the last path segment.
		return String.format("%s/gm/%s/%s/picture/%s/%s", MEDIA_HOST, viewer.accountID(), viewer.password(),
				accountId, Integer.toString(order));
	}

	/**
	 * Starts caching the voice greetings of the accounts in the background.
	 */
	public static void loadVoiceGreeting(FileLoader fileLoader, List<NetResponse.Account> accounts) {
		if (fileLoader == null || accounts == null)
			return;
		for (NetResponse.Account account : accounts) {
			// Null accounts, and greetings that isEmptyResult counts as empty, are skipped.
			if (account != null && !isEmptyResult(account.getGreeting())) {
				fileLoader.put(account.getGreeting());
			}
		}
	}

	public static AccountParcelable createAccountParcelable(NetResponse.Account a, int currentListIndex) {
		// The arguments are positional, so their order must match the AccountParcelable
		// constructor exactly.
		return new AccountParcelable(a.getAccount_id(), a.getAgeSafe(), a.getDistance(),
				a.getStatus(), a.getStatus_message(), a.getPosition(), a.getProfile_name(),
				a.getProfile_pic(), a.getProfile_vid(), a.getHas_ivr_greet(), a.getHotlist(),
				a.getHeight(), a.getWeight(),
				a.getEthnicity(), a.getBody_hair(),
				a.getRelationship_status(), a.getCategory(),
				a.getOpen_to(), a.getWhat_i_do(),
				a.getInterests(), a.getLooking_for(),
				a.getWhere_i_live(), a.getType(),
				a.getId(),
				currentListIndex,
				a.getNew_msg_count(), a.getBlocked(),
				a.getConn_id(), a.getConn_auth(),
				a.getName(), a.getLive_conn(),
				a.getPictures(), a.getUnlocked(),
				a.getUnlockedMe(), a.getProfilePics(),
				a.getCityName(), a.getGreeting(), a.getHcl(),
				a.getMessage(),
				a.getLastMessage(), a.getLastMessageSecsAgo(),
				a.getVideo());
	}

	public static NetResponse.Account createAccountFromAccountParcelable(AccountParcelable ap) {
		// Fields the parcelable lacks are passed as null, and the boolean hotlist and blocked
		// fields become "1" or "0".
		NetResponse.Account account = new NetResponse.Account(ap.getType(), ap.getAccountID(), null,
				Integer.toString(ap.getAge()), ap.getDistance(), null, ap.getHotlist() ? "1" : "0", null, null,
				ap.getNewMsgCount(), ap.getPosition(), ap.getProfileName(), ap.getProfilePic(), ap.getProfileVid(),
				ap.getStatus(), ap.getStatusMessage(), ap.getHeight(), ap.getWeight(), ap.getEthnicity(),
				ap.getBody_hair(), ap.getRelationship_status(), ap.getCategory(), ap.getOpen_to(), ap.getWhat_i_do(),
				ap.getInterests(), ap.getLooking_for(), ap.getWhere_i_live(), ap.getName(), ap.getId(), null, null,
				null, null, null, null, null, null, null, ap.getBlocked() ? "1" : "0", ap.getConnId(), ap.getConnAuth(),
				null, null, ap.getUnlocked(), ap.getUnlockedMe(), null, null, ap.getLastMessage(), null, null, null);
		// Pictures, greeting and video go through setters because the constructor call leaves
		// those slots empty.
		account.setProfilePics(ap.getProfilePictures());
		account.setGreeting(ap.getGreeting());
		account.setVideo(ap.getVideo());
		return account;
	}

	/**
	 * A harmless placeholder account (offline, no pictures), used for list separators and as the
	 * page of a profile that is loaded by other means.
	 */
	public static NetResponse.Account createFakeAccount() {
		// The status slot is OFFLINE; the slots that the conversion above fills with hotlist,
		// new-message count and blocked get "0", and the rest are empty.
		NetResponse.Account account = new NetResponse.Account("", "", "", "", "", "", "0", "0", "", "0", "", "", "",
				"", Integer.toString(NetResponse.Account.OFFLINE), "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "", "", "");
		// An empty list rather than none, so that code reading the pictures finds nothing to show.
		account.setProfilePics(new ArrayList<NetResponse.Account.Profile_pic>());
		return account;
	}
}
