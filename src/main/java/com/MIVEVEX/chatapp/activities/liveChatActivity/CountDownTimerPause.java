/*
 * Counts elapsed time for voice greeting playback, showing it as mm:ss in a TextView and copying
 * the player's current position into a ProgressBar on each tick. pause() saves the elapsed time
 * and cancels. A later start() with paused still set adds that saved time to the new count.
 */
package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.os.CountDownTimer;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;

public class CountDownTimerPause extends CountDownTimer{

	private boolean paused = false;
	private long millisInFuture;
	private long countDownInterval;
	private TextView clock;
	private ProgressBar audioProgress;
	private CustomWidgetProgressBar voiceGreeting;
	private int timeElapsed;
	private int timeElapsedPaused;
	/**
	 * Two minutes; onTick measures elapsed time against this constant, not the millisInFuture
	 * passed to the constructor.
	 */
	private static final long MILLIS_IN_FUTURE = 2*60*1000;
	private static final String START_TIME = "00:00";


	public CountDownTimerPause(long millisInFuture, long countDownInterval,  TextView clock, ProgressBar audioProgress, CustomWidgetProgressBar voiceGreeting) {
		super(millisInFuture, countDownInterval);
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
		this.clock = clock;
		this.audioProgress = audioProgress;
		this.voiceGreeting = voiceGreeting;
	}

	public void pause(){
		this.paused = true;
		this.timeElapsedPaused = timeElapsed;
		this.cancel();

	}


	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public void onFinish() {
		timeElapsed = 0;
		timeElapsedPaused=0;
		clock.setText(START_TIME);
		if(audioProgress!=null) audioProgress.setProgress(0);
		paused = false;

	}

	@Override
	public void onTick(long millisUntilFinished) {
		// With a two-minute timer paused at 30000 ms and restarted, a tick at 119000 left gives
		// 30000 + 1000 = 31000, shown as 00:31. 75000 ms shows as 01:15.
		if(!paused) timeElapsed = (int) (MILLIS_IN_FUTURE - millisUntilFinished);
		else timeElapsed = timeElapsedPaused+ (int) (MILLIS_IN_FUTURE - millisUntilFinished);
		// Shows mm:ss, the form of START_TIME.
		clock.setText(String.format("%02d:%02d", timeElapsed / 60000, timeElapsed / 1000 % 60));
		// A failed position read, for example a null bar or player, cancels the timer rather than
		// throwing from the tick.
		try {
			audioProgress.setProgress(voiceGreeting.getMediaPlayer().getCurrentPosition());
		}
		catch(Exception e) {
			this.cancel();
		}
	}
}
