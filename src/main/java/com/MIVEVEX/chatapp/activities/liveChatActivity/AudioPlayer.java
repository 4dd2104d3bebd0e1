/*
 * Plays voice recordings through one shared MediaPlayer held by an enum singleton and tagged with
 * a fixed audio session id. init() must run first to create the player. prepareAndPlay loads a
 * File or a path on a background thread and calls play() once prepare() returns. stop() pauses,
 * rewinds and resets an attached progress bar, reset() returns the player to idle for the next
 * source, and destroy() releases it. isPrepared carries the result from the loader thread to
 * play().
 */
package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.Log;

import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Singleton
 */
public enum AudioPlayer {
	INSTANCE;

	private final static boolean DEBUG = false;
	private static final String TAG = "AudioPlayer";
	/**
	 * Fixed session id that init() gives each new player when the SDK check passes.
	 */
	public static final int SESSION_ID = 4201;
	private MediaPlayer mediaPlayer;
	private Visualizer visualizer;
	/**
	 * Volatile because a loader thread sets it after prepare() and play() reads it; init(),
	 * reset() and failed loads clear it.
	 */
	private volatile boolean isPrepared = false;
	public volatile boolean isPlaying = false;
	private CustomWidgetProgressBar progressBar;

	public static AudioPlayer getInstance() {
		return INSTANCE;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void init() {
		mediaPlayer = new MediaPlayer();
		isPrepared = false;
		// setAudioSessionId exists from Gingerbread on, so the id is set only when Utils reports a
		// newer SDK.
		if (Utils.isCurrentSDKNewerThan(Build.VERSION_CODES.GINGERBREAD)) {
			mediaPlayer.setAudioSessionId(SESSION_ID);
		}
	}

	public void setIsPlaying(boolean isPlaying){
		this.isPlaying = isPlaying;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setCustomWidgetProgressBar(CustomWidgetProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setVisualizer(Visualizer visualizer) {
		this.visualizer = visualizer;
	}

	/**
	 * prepare() blocks, so it runs on a new thread. setDataSource is only accepted while the
	 * player is idle, so reset() must come before loading another file. The thread keeps the player
	 * it started with, which destroy() may release meanwhile. On IOException, or on that released
	 * player, isPrepared is cleared and nothing plays.
	 */
	public void prepareAndPlay(final File file){
		if (mediaPlayer == null) {
			return;
		}
		final MediaPlayer player = mediaPlayer;
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					FileDescriptor fd = fis.getFD();
					player.setDataSource(fd);
					player.prepare();
					isPrepared = true;
					// play() checks the shared field, not the captured player, so if destroy()
					// nulled it meanwhile this logs an error instead of starting.
					play();
					fis.close();
				} catch (IOException | IllegalStateException ex) {
					isPrepared = false;
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same flow as the File overload, but the path goes straight to setDataSource. A second load
	 * without reset() hits IllegalStateException there, which clears isPrepared.
	 */
	public void prepareAndPlay(final String path) {
		if (mediaPlayer == null) {
			return;
		}

		Log.i(TAG, "prepareAndPlay: " + path);

		final MediaPlayer player = mediaPlayer;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					player.setDataSource(path);
					player.prepare();
					isPrepared = true;
					play();
				} catch (IOException | IllegalStateException ex) {
					isPrepared = false;
					ex.printStackTrace();
				}
			}
		}).start();
	}

	public void play() {
		if (mediaPlayer != null && isPrepared) {
			mediaPlayer.start();
		}
		else{
			Log.e(TAG, String.format("error playing: mediaPlayer=%s, isPrepared=%s", mediaPlayer, isPrepared));
		}
	}

	/**
	 * Pauses and seeks to 0 rather than stopping, so the player stays prepared and play() can
	 * restart from the beginning without another prepare.
	 */
	public void stop() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
				if(progressBar != null) {
					progressBar.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
					progressBar.resetBarPosition(0);
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG,"Exception", e);
		}
	}

	/**
	 * Puts the player back in the idle state that setDataSource requires, and blocks play() until
	 * a new load finishes.
	 */
	public void reset() {
		if(mediaPlayer != null) mediaPlayer.reset();
		isPrepared = false;
	}

	/**
	 * With the field null, prepareAndPlay returns at once and play, stop and reset do nothing
	 * until init() builds a new player.
	 */
	public void destroy() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
