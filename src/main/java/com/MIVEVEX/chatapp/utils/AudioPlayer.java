/*
 * Plays one audio source named by the Intent extra "dataSource", passed through
 * NetConnection.serverUrl. onCreate prepares the MediaPlayer asynchronously, and onPrepared starts
 * playback and the progress poll. Completion, errors, Close and onStop all end in finish, and
 * onDestroy stops the poll and releases the player.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the audio at the Intent extra "dataSource" (a url or a file path) once, showing its
 * progress. It finishes with RESULT_OK when playback completes; Close or leaving the screen
 * stops it.
 */
public class AudioPlayer extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayer";
	/**
	 * Poll period in milliseconds, so the bar may trail playback by up to this much.
	 */
	private static final int PROGRESS_INTERVAL = 200;

	private MediaPlayer mediaPlayer;
	private ProgressBar progress;
	private final Handler handler = new Handler();

	/**
	 * Reposts itself only while mediaPlayer is non-null; onDestroy both removes it and nulls the
	 * player, so no tick reaches a released player.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (mediaPlayer != null) {
				progress.setProgress(mediaPlayer.getCurrentPosition());
				handler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		progress = (ProgressBar) findViewById(R.id.audio_player_progress);
		findViewById(R.id.audio_player_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		String dataSource = getIntent().getStringExtra("dataSource");
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			Map<String, String> headers = new HashMap<String, String>();
			UserProfile userProfile = AppData.getInstance().userProfile;
			if (userProfile != null) {
				headers.put(NetConnection.X_ACCESS_TOKEN, userProfile.password());
			}
			mediaPlayer.setDataSource(this, Uri.parse(NetConnection.serverUrl(dataSource)), headers);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + dataSource, e);
			// Setup failures take the same path as playback errors: log, toast, finish.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// getDuration and getCurrentPosition are both in milliseconds, so the bar's max and its
		// progress share one scale.
		progress.setMax(mp.getDuration());
		mp.start();
		handler.post(progressUpdater);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Fills the bar, since the last poll may have stopped up to one interval short.
		progress.setProgress(progress.getMax());
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError " + what + ":" + extra);
		Utils.toast(getString(R.string.message_offline), this);
		finish();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and RESULT_OK is never set.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop ends playback when the screen is left, because onDestroy then releases
		// the player.
		finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
}
