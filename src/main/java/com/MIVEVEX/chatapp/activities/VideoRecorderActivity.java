/*
 * Records a video message of at most 30 seconds from the device camera into the file
 * Utils.getOutputMediaFile gives for the intent's video type, then lets the user play it back,
 * switch cameras and confirm it. onCreate opens a camera and registers the surface callbacks, and
 * surfaceCreated starts the preview on it. The record button releases that camera, and
 * startRecording reopens it, unlocks it and hands it to a MediaRecorder. stopRecording, onPause
 * and surfaceDestroyed release the camera, and surfaceCreated reopens it on the side chosen by the
 * last flip. The four static flags are shared by every instance of the activity, and a backup copy
 * of the previous video is restored when the user presses back.
 */
package com.MIVEVEX.chatapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecorderActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
	private static String TAG = "VideoRecorderActivity";
	private int videoType;
	/**
	 * Replaced with a fresh recorder on each startRecording, and set to null whenever it is
	 * released, so a null value means nothing is recording.
	 */
	public MediaRecorder mrec = new MediaRecorder();
	private SurfaceHolder surfaceHolder;
	private Camera mCamera;
	private SurfaceView recordView;
	private VideoView playView;
	private ImageButton recordButton;
	private ImageButton playButton;
	private ImageButton flipButton;
	private ImageButton doneButton;
	private static boolean isRecording = false;
	private static boolean isPlaying = false;
	/**
	 * Flipped on each flip press; onResume sets it to true, so the first flip after resuming opens
	 * the front camera.
	 */
	private static boolean isFront = false;
	/**
	 * Chooses which side startRecording and surfaceCreated reopen when mCamera is null.
	 */
	private static boolean isRecordingFront = false;
	private ProgressBar progressBar;
	private Timer progressBarAdvancer;
	private ImageView videoBackground;
	private boolean noFlip = false;
	private boolean isFacingFrontByDefault = false;

	/**
	 * Counts flip presses; cameraOpen takes it modulo the camera count to decide whether the front
	 * camera is wanted.
	 */
	private int flipInt = 0;
	/**
	 * Ensures the preview size and view layout are set only on the first surfaceChanged that finds
	 * a camera.
	 */
	private boolean cameraAlreadyConfigured = false;
	private static final int MAX_DURATION = 30000;
	private static final int TIMER_FREQ = 1000;
	File video;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_recorder);

		Log.i(null, "Video starting");

		flipButton = (ImageButton) findViewById(R.id.button_flip);
		flipButton.setEnabled(true);
		recordButton = (ImageButton) findViewById(R.id.button_record_or_stop);
		playButton = (ImageButton) findViewById(R.id.button_play);
		doneButton = (ImageButton) findViewById(R.id.button_done);

		// Buttons to Listeners
		flipButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		playButton.setEnabled(false);
		doneButton.setOnClickListener(this);
		doneButton.setEnabled(false);

		flipButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(flipButton));
		recordButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(recordButton));
		playButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playButton));
		doneButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(doneButton));

		mCamera = cameraOpen();

		fixCameraOrientation();
		recordView = (SurfaceView) findViewById(R.id.surface_camera);
		surfaceHolder = recordView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		playView = (VideoView) findViewById(R.id.play_view);
		playView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaying = false;
				playView.setVisibility(View.GONE);
				recordView.setVisibility(View.VISIBLE);
				playButton.setImageResource(R.drawable.but_audioplayer_black_selector);
				recordButton.setEnabled(true);
				doneButton.setEnabled(true);
				stopProgressBar();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// The bar's units are milliseconds, so it fills at the same 30000 cap the recorder stops
		// at.
		progressBar.setMax(MAX_DURATION);

		// When no extras are given, or the extra is missing, the video type falls back to 202.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			videoType = extras.getInt("type_video", 202);
		else
			videoType = 202;

		File vid = Utils.getOutputMediaFile(videoType);
		if (vid.exists()) {
			Bitmap b = ThumbnailUtils.createVideoThumbnail(vid.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
			BitmapDrawable bd = new BitmapDrawable(b);
		}

		// keep a backup copy of the existing video, restored on back press
		File backup = Utils.getOutputMediaFile(203);
		// Only an existing video is copied to the file returned for 203, and onBackPressed copies
		// it back.
		if (vid.exists())
			try {
				Utils.copy(vid, backup);
			} catch (IOException e) {
				e.printStackTrace();
			}

	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Camera cameraOpen() {

		Camera c = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				int flip = flipInt;
				// For example, with two cameras, flipInt 3 gives 1 and the front camera is chosen,
				// while flipInt 2 gives 0 and nothing matches, so the default camera is opened
				// below.
				flip = flip % Camera.getNumberOfCameras();
				Log.d(TAG, "modFlipInt = flipInt % Camera.getNumberOfCameras() " + flip + " " + flipInt + " " + Camera.getNumberOfCameras());
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && flip == 1) {
						isFacingFrontByDefault = true;
						c = Camera.open(i);
					}

					else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && Camera.getNumberOfCameras() == 1) {
						isFacingFrontByDefault = true;
						c = Camera.open(i);
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			c = Camera.open();
		}

		// Covers a flip count of 0, or no front camera: Camera.open() opens the first back-facing
		// camera.
		if (c == null) {
			c = Camera.open();
		}

		return c;

	}

	private void fixCameraOrientation() {
		// From API 8, rotating the preview by 90 degrees shows it upright in portrait; older
		// devices only get the rotation through camera parameters, and only while in portrait.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mCamera.setDisplayOrientation(90);
		} else {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Camera.Parameters params = mCamera.getParameters();
				params.set("orientation", "portrait");
				params.set("rotation", 90);
				mCamera.setParameters(params);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity first; the copy then puts the backup over any
		// video recorded in this session.
		super.onBackPressed();
		File vid = Utils.getOutputMediaFile(videoType);
		File backup = Utils.getOutputMediaFile(203);
		if (vid.exists() && backup.exists())
			try {
				Utils.copy(backup, vid);
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRecordingFront = false;
		// Ensures that after returning to the activity the next flip goes to the front camera.
		isFront = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stopRecording already releases both the recorder and the camera, so the else branch
		// covers only the idle case.
		if (isRecording) {
			stopRecording();
		} else {
			if (mrec != null) {
				mrec.release();
				mrec = null;
			}

			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}

		}

	}

	@Override
	public void onClick(View v) {

		if (v == recordButton) {
			if (isRecording) {
				stopRecording();
				flipButton.setEnabled(false);

			} else {
				try {
					// Releases the previewing camera so that startRecording, finding mCamera null,
					// reopens it on the side in isRecordingFront.
					stopPreview();
					startRecording();

				} catch (Exception e) {
					// Nothing records: the recorder and the unlocked camera go, as in onPause.
					isRecording = false;
					if (mrec != null) {
						mrec.release();
						mrec = null;
					}
					stopPreview();
					Utils.errorPopup("Unfortunately video message is not supported on your phone", this);
					e.printStackTrace();
				}

			}
		} else if (v == playButton) {
			if (isPlaying) {
				stopPlaying();
			} else {
				startPlaying();
			}
		} else if (v == doneButton) {
			// The recorded file stays where startRecording wrote it; only the result code is
			// returned.
			setResult(RESULT_OK);
			finish();
		} else if (v == flipButton) {
			stopProgressBar();
			// Counted before cameraOpen runs, so the modulo there sees the new press.
			flipInt++;
			Log.i(TAG, "isFront: " + isFront);
			if (isRecording) {
				stopRecording();
			}

			try {
				if (isFront) {
					isFront = false;
					stopPreview();
					mCamera = openFrontFacingCameraGingerbread();
					fixCameraOrientation();
					startPreview();
					isRecordingFront = true;
				} else {
					isFront = true;
					stopPreview();
					mCamera = cameraOpen();
					fixCameraOrientation();
					startPreview();
					isRecordingFront = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			playButton.setEnabled(false);
			doneButton.setEnabled(false);

		}

	}

	// ///// PLAYING ////////////
	private void startPlaying() {
		try {
			isPlaying = true;
			// Plays the same file that startRecording writes to, and hides the camera surface
			// while playing, which triggers surfaceDestroyed and releases the camera.
			Uri videoPath = Utils.getOutputMediaFileUri(videoType, this);
			recordView.setVisibility(View.GONE);
			playView.setVisibility(View.VISIBLE);
			playView.setVideoURI(videoPath);
			playView.start();
			Log.i(TAG, "play(): " + videoPath.toString());

			playButton.setImageResource(R.drawable.but_audioplayer_pause);
			recordButton.setEnabled(false);
			doneButton.setEnabled(false);
			// The bar advances one second per tick until the completion listener or stopPlaying
			// resets it.
			startProgressBar();
		} catch (Exception e) {
			Log.e(TAG, "Exception in AudioRecorder.play", e);
			isPlaying = false;
		}

	}

	private void stopPlaying() {
		if (!isPlaying) {
			return;
		}

		playButton.setImageResource(R.drawable.but_audioplayer_black_selector);
		doneButton.setEnabled(true);
		recordButton.setEnabled(true);
		isPlaying = false;
		playView.stopPlayback();
		playView.clearFocus();
		playView.setVisibility(View.GONE);
		// Showing the camera surface again lets surfaceCreated reopen the camera and restart the
		// preview.
		recordView.setVisibility(View.VISIBLE);
		stopProgressBar();
	}

	// //// RECORDING CODE ////////////////
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void startRecording() throws IOException, RuntimeException {
		isRecording = true;
		playView.setVisibility(View.GONE);

		// Make sure we have a camera to work with
		Log.i(TAG, "isRecordingFront start:" + isRecordingFront);
		// After stopPreview or a lifecycle release the camera is gone, so it is reopened here on
		// the side of the last flip.
		if (mCamera == null) {
			if (isRecordingFront) {
				mCamera = openFrontFacingCameraGingerbread();
				fixCameraOrientation();
			} else {
				mCamera = cameraOpen();
				fixCameraOrientation();
			}

		}

		surfaceHolder = recordView.getHolder();
		surfaceHolder.addCallback(VideoRecorderActivity.this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		recordView.setVisibility(View.VISIBLE);
		mrec = new MediaRecorder();

		// The camera must be unlocked before MediaRecorder.setCamera can take it over.
		mCamera.unlock();

		mrec.setCamera(mCamera);
		mrec.setPreviewDisplay(surfaceHolder.getSurface());

		// MediaRecorder needs this order: sources, then output format, then encoders and limits,
		// then output file, prepare and start.
		mrec.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		mrec.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

		mrec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mrec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		if (Utils.isCurrentSDKNewerThan(android.os.Build.VERSION_CODES.HONEYCOMB))
			mrec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		else
			mrec.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);

		mrec.setMaxDuration(MAX_DURATION);
		mrec.setVideoFrameRate(30);


		try {
			Log.i(TAG, "android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// A front camera gets a 270 degree hint and a back camera 90, so playback shows
				// the clip upright in portrait.
				if (isRecordingFront || isFacingFrontByDefault) {
					Log.d(TAG, "mrec.setOrientationHint(270)");
					mrec.setOrientationHint(270);
				} else {
					Log.d(TAG, "mrec.setOrientationHint(90)");
					mrec.setOrientationHint(90);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to set the hint turns the flip button off for the rest of this activity.
			Utils.toast("Unable to use front face camera, your phone does not support this feature", this);
			noFlip = true;
			flipButton.setEnabled(false);
		}

		File video = Utils.getOutputMediaFile(videoType);
		Log.i(TAG, "startRecording(): " + video.getAbsolutePath());
		mrec.setOutputFile(video.getAbsolutePath());

		mrec.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder recorder, int what, int extra) {

				// At 30000 ms the recorder stops itself and reports it here; stopRecording then
				// releases everything, as on a manual stop.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					stopRecording();
				}

			}

		});

		mrec.prepare();
		mrec.start();

		recordButton.setImageResource(R.drawable.but_cancel_normal);
		playButton.setImageResource(R.drawable.but_audioplayer_black_selector);

		playButton.setEnabled(false);
		doneButton.setEnabled(false);

		startProgressBar();
		Log.i(TAG, "isRecordingFront finish: " + isRecordingFront);

	}

	protected void stopRecording() {
		// Releases the camera as well, so the preview stays dark until surfaceCreated or a flip
		// reopens it.
		mrec.stop();
		mrec.release();
		mrec = null;
		mCamera.release();
		mCamera = null;

		isRecording = false;

		recordButton.setImageResource(R.drawable.but_audioplayer_record_selector);

		playButton.setEnabled(true);
		doneButton.setEnabled(true);
		stopProgressBar();

	}

	protected void stopProgressBar() {
		// Cancelling the timer stops further ticks, and the bar goes back to empty.
		if (progressBarAdvancer != null) {
			progressBarAdvancer.cancel();
			progressBar.setProgress(0);
		}

	}

	protected void startProgressBar() {
		// A new timer is made on each start, because a cancelled Timer cannot be scheduled again.
		progressBarAdvancer = new Timer();
		progressBarAdvancer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Adds 1000 every 1000 ms, so the bar set to a maximum of 30000 fills after 30
				// ticks, matching the recording limit.
				progressBar.setProgress(progressBar.getProgress() + TIMER_FREQ);
			}
		}, 0, TIMER_FREQ);
	}

	protected void startPreview() {
		try {
			Log.i(TAG, "Starting preview...");
			// A failure to attach the surface is only logged, and the preview is still started.
			mCamera.setPreviewDisplay(surfaceHolder);

		} catch (IOException e) {
			e.printStackTrace();
		}

		mCamera.startPreview();

	}

	protected void stopPreview() {
		if (mCamera != null) {
			// Releases the camera outright rather than only stopping its preview, so callers must
			// reopen it before using it.
			mCamera.release();
			mCamera = null;
		}

	}

	protected void makePreviewNice() {
		Camera.Parameters p = mCamera.getParameters();

		List<Camera.Size> sizes = p.getSupportedPreviewSizes();
		Log.i(TAG, "previewSizes: " + sizes.size());
		for (Camera.Size s : sizes) {
			Log.d(TAG, "previewSize: w" + s.width + " h:" + s.height);
		}
		// Takes the last supported size in the list the camera returns, without comparing sizes.
		Camera.Size size = sizes.get(sizes.size() - 1);
		p.setPreviewSize(size.width, size.height);
		mCamera.setParameters(p);
	}

	// Returns the supported preview size with the largest area
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		result = supportedPreviewSizes.get(0);
		for (int i = 1; i < supportedPreviewSizes.size(); i++) {
			if ((supportedPreviewSizes.get(i).width * supportedPreviewSizes.get(i).height) > (result.width * result.height)) {
				result = supportedPreviewSizes.get(i);
			}
		}

		return result;
	}

	// / Callbacks

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera != null && !cameraAlreadyConfigured) {
			Camera.Parameters parameters = mCamera.getParameters();
			// The camera's preview sizes are landscape while the display is rotated 90 degrees, so
			// the layout below gets them swapped: a 1280x720 preview makes the view 720 wide and
			// 1280 tall.
			Camera.Size s = getBestPreviewSize(h, w, parameters);
			if (s != null) {
				ViewGroup.LayoutParams lp = recordView.getLayoutParams();
				lp.height = s.width;
				lp.width = s.height;
				recordView.setLayoutParams(lp);
				parameters.setPreviewSize(s.width, s.height);
				mCamera.setParameters(parameters);
				cameraAlreadyConfigured = true;
			} else {
				Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// onPause, stopRecording and surfaceDestroyed release the camera: the view that shows again
		// (on return to the app, or after playback) reopens it on the side of the last flip.
		if (mCamera == null && !isRecording) {
			// Runs only when no recording holds the camera, so it never opens a second camera
			// under an active recorder.
			mCamera = isRecordingFront ? openFrontFacingCameraGingerbread() : cameraOpen();
			if (mCamera != null)
				fixCameraOrientation();
		}
		if (mCamera != null) {
			// While recording, the MediaRecorder drives the preview through the surface it was
			// given.
			if (!isRecording) {
				startPreview();
			}

		} else {
			Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// Stops the preview before releasing, so the camera is free again the next time the
			// surface appears.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Camera openFrontFacingCameraGingerbread() {
		int cameraCount = 0;
		Camera cam = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {

			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			cameraCount = Camera.getNumberOfCameras();
			// Every front-facing camera found is opened in turn, and the returned camera is the
			// last one that opened; if none opens, null is returned.
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						cam = Camera.open(camIdx);
					} catch (RuntimeException e) {
						Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
					}
				}
			}
		} else {
			// Below API 9 no camera can be picked by facing, so flipping is turned off and the
			// default camera is opened.
			flipButton.setEnabled(false);
			cam = Camera.open();
		}

		return cam;
	}

	// ///////// Flurry Agent ////////////////

	@Override
	public void onStart() {
		// Starts the analytics session each time the activity becomes visible, paired with
		// onEndSession in onStop.
		super.onStart();
		// Call FlurAgent onStartSession to initiate a new session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Call FlurAgent onEndSession to release the session.
		FlurryAgent.onEndSession(this);
	}

}
