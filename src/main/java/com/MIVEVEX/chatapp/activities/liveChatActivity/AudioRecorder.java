/*
 * Records microphone audio into a new MPEG-4 temp file in the app cache, using one MediaRecorder
 * held by an enum singleton. init() must precede record(): it discards any earlier recorder and
 * configures a fresh one. record() creates the file, prepares and starts, then notifies the record
 * listener, or the error listener if prepare fails. stop() brackets the recorder's stop with the
 * preStop and postStop callbacks, and the recording flag decides whether stop() acts.
 */
package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Singleton 
 *
 */
public enum AudioRecorder {
	INSTANCE;
	
	private final static String TAG = "AudioRecorder";
	private MediaRecorder mediaRecorder;
	private volatile boolean recording = false;
	private File audioFile;
	private OnRecordListener onRecordListener;
	private OnStopListener onStopListener;
	private OnErrorListener onErrorListener;
	/**
	 * 120000 ms is two minutes; setMaxDuration makes the recorder stop itself at that length.
	 */
	private static final int MAX_DURATION = 120000;
	
	public interface OnRecordListener {
		public void onRecord();
	}
	
	public interface OnStopListener {
		public void preStop();
		public void postStop();
	}
	
	public interface OnErrorListener {
		public void onError();
	}
	
	public static AudioRecorder getInstance() {
	    return INSTANCE;
	}
	/**
	 * A released recorder cannot be reused, so each call builds a new one. Source must be set
	 * before output format, and format before encoder, or MediaRecorder rejects the calls.
	 */
	public void init() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
			recording = false;
		}
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void record(final Context context) throws Exception{
		// Without init() there is no recorder, and the call returns without notifying any
		// listener.
		if (mediaRecorder == null) {
			return;
		}
		
		boolean mStartRecording = true;
		// Raised before preparing and cleared again if prepare fails.
		recording = true;
		
		try {
			// createTempFile adds a unique part between prefix and suffix, so each take is a
			// separate file; getAudioFile() returns only the latest.
			audioFile = File.createTempFile("recording", ".mp4", context.getApplicationContext().getCacheDir());

			// Makes the file readable by everyone; the two-argument setReadable exists from
			// Gingerbread on.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				audioFile.setReadable(true, false);
			mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
			Log.v(TAG,"Saving file as: " + audioFile.getAbsolutePath());
			mediaRecorder.setMaxDuration(MAX_DURATION);
			
			mediaRecorder.prepare();
			
			
		} catch (IOException e) {
			mStartRecording = false;
			recording = false;
			e.printStackTrace();
		}
		
		if (mStartRecording) {
			try {
				// A start() failure propagates to the caller, so neither the record nor the error
				// listener hears of it.
				mediaRecorder.start();
			} catch(Exception e) {
				throw e;
			}
		}
		else {
			if(onErrorListener != null) onErrorListener.onError();
		}
		if(mStartRecording && onRecordListener != null) {
			onRecordListener.onRecord();
		}
	}
	public void stop() {
		// Acts only while flagged as recording; an exception from the recorder's stop is printed,
		// and the flag is still cleared and postStop still called.
		if (recording && mediaRecorder != null) {
			if(onStopListener != null) onStopListener.preStop();
			
			try {
				mediaRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recording = false;
			
			if(onStopListener != null) onStopListener.postStop();
		}
	}
	public boolean isRecording() {
		return recording;
	}
	
	public MediaRecorder getMediaRecorder() {
		return mediaRecorder;
	}
	
	public File getAudioFile() {
		return audioFile;
	}
	
	public void setOnRecordListener(OnRecordListener listener) {
		onRecordListener = listener;
	}
	
	public void setOnStopListener(OnStopListener listener) {
		onStopListener = listener;
	}
	
	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}
}
