/*
 * Hosts a dialog-style screen where the user records a voice clip of up to two minutes, plays it
 * back and returns its file path to the calling activity. onCreate wires the layout buttons into a
 * VoiceMessage helper, which owns the record, play and send click handlers. The helper toggles
 * recording and playback on the AudioRecorder and AudioPlayer singletons and shares one timer text
 * between a countdown during recording and a count-up during playback. Play and send start
 * disabled, and stopping a recording is what first enables them. Send returns the recorder's file
 * path as a RESULT_OK extra, and onStop stops the player and recorder and releases the player.
 */
package com.MIVEVEX.chatapp.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

public class VoiceMessageActivity extends Activity {
    private VoiceMessage voiceMessage;
    private ImageButton record;
    private ImageButton play;
    private TextView timerText;
    private TextView ivrWarning;

    private Button send;
    private Button cancel;

    private AccountParcelable accountParcelable;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // On Android 6.0 and later RECORD_AUDIO is a runtime permission, so without a grant the
        // screen shows a toast and calls finish() instead of offering recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission has been denied. Please go to settings to give us permissions.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // setFinishOnTouchOutside exists only from API 11, hence the level check; passing false
        // means a touch outside the window does not finish the activity.
        if (MyApplication.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
            setFinishOnTouchOutside(false);
        }

        // Set the parcelable account object passed from previous activity.
        this.accountParcelable = this.getIntent().getExtras().getParcelable("accountParcelable");

        // The launching intent must carry extras, because getExtras() returns null when there are
        // none and the line above would then throw.
        setContentView (R.layout.voice_message);

        cancel = (Button) findViewById(R.id.button_cancel);
        cancel.setOnClickListener (new View.OnClickListener() {
            public void onClick (View v) {
                finish();
            }
        });

        send = (Button) findViewById(R.id.button_send);
        record = (ImageButton) findViewById(R.id.button_record_or_stop);
        play = (ImageButton) findViewById(R.id.button_play);
        timerText = (TextView) findViewById(R.id.audio_recorder_timer);

        // Nothing has been recorded yet, so there is nothing to play or send; recordStop's
        // postStop callback is what enables both.
        send.setEnabled(false);
        play.setEnabled(false);

        record.setOnTouchListener(new ButtonHighlighterOnTouchListener(record));
        play.setOnTouchListener(new ButtonHighlighterOnTouchListener(play));

        // The constructor replaces the click listeners of record, play and send, while cancel
        // keeps the finish() handler set above.
        voiceMessage = new VoiceMessage(this, AudioRecorder.getInstance(), AudioPlayer.getInstance(), record, play, send, cancel);
        // Must run before any record or play tap, because it creates both timers; without it
        // countDown and countUp stay null and every timer step is skipped.
        voiceMessage.setTimerText(timerText);
        voiceMessage.setOnSendListener (new VoiceMessage.OnSendListener() {
            @Override
            public void onSend(AudioPlayer audioPlayer, AudioRecorder audioRecorder) {
                // The caller gets the clip's absolute path under the "audioFilePath" extra.
                Intent output = new Intent();
                output.putExtra("audioFilePath", audioRecorder.getAudioFile().getAbsolutePath());
                setResult(RESULT_OK, output);
                finish();
            }
        });
    }

    /**
     * Keeps the record, play and send state separate from the activity and reaches the context
     * only through a weak reference, so the helper does not keep a finished activity alive.
     */
    public static class VoiceMessage {
        // time format will be "mm:ss"
        private static final String START_TIME = "00:00";
        private static final String END_TIME = "02:00";
        /**
         * With 100 ms ticks over 120000 ms (the two minutes that END_TIME spells out), the shown
         * seconds change on every tenth tick.
         */
        private static final long COUNTDOWN_INTERVAL = 100;
        private static final long MILLIS_IN_FUTURE = 120000;
        private CountDownTimer countDown, countUp;
        /**
         * recordStart reads this reference and skips recording when the context has already been
         * collected.
         */
        private WeakReference<Context> weakContext;
        private final AudioRecorder audioRecorder;
        private AudioPlayer audioPlayer;
        private final View record;
        private final View play;
        private final View send;
        private final View cancel;
        private OnSendListener onSendListener;
        private TextView timerText;

        /**
         * Each button toggles: record checks the recorder's isRecording(), and play checks the
         * player's isPlaying flag, which playerStart and playerStop keep up to date.
         */
        public VoiceMessage (Context context, final AudioRecorder audioRecorder, final AudioPlayer audioPlayer, final View record, final View play, final View send, final View cancel) {
            this.weakContext = new WeakReference<>(context);
            this.audioRecorder = audioRecorder;
            this.audioPlayer = audioPlayer;
            this.record = record;
            this.play = play;
            this.send = send;
            this.cancel = cancel;
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(audioRecorder.isRecording()) {
                        recordStop();
                    } else {
                        recordStart();
                    }
                }
            });
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    if (audioPlayer.isPlaying) {
                        playerStop ();
                    } else {
                        playerStart ();
                    }
                }
            });
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    // If no listener is set, a send tap does nothing.
                    if (onSendListener != null) {
                        onSendListener.onSend(audioPlayer, audioRecorder);
                    }
                }
            });
        }

        /**
         * Both timers are rebuilt against the new view; passing null leaves both null.
         */
        public void setTimerText(TextView timerText) {
            this.timerText = timerText;
            countDown = setCountDown(this.timerText);
            countUp = setCountUp(this.timerText);
        }

        // sets countdown timer
        private CountDownTimer setCountDown(final TextView timerText) {
            if (timerText == null) return null;
            // Shows the time left, for example 119900 ms left gives setDurationText(119900) =
            // "01:59".
            return new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
                public void onTick(long millisUntilFinished) {
                    timerText.setText(setDurationText ((int) (millisUntilFinished)));
                }
                public void onFinish() {
                    timerText.setText(START_TIME);
                }
            };
        }

        // sets count up timer for playback
        private CountDownTimer setCountUp(final TextView timerText) {
            if (timerText == null) return null;
            return new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
                public void onTick(long millisUntilFinished) {
                    // Shows the elapsed time instead: with 83500 ms left, 120000 - 83500 = 36500
                    // ms renders as "00:36".
                    timerText.setText(setDurationText((int) (MILLIS_IN_FUTURE - millisUntilFinished)));
                }
                public void onFinish() {
                    timerText.setText(START_TIME);
                }
            };
        }

        /**
         * Called from the record toggle, from the record() failure path and from onStop; the UI
         * reset sits in the OnStopListener's postStop, so it runs when the recorder reports the
         * stop, and the listener is registered again on each call.
         */
        private void recordStop() {
            final AudioRecorder audioRecorder = AudioRecorder.getInstance();
            audioRecorder.setOnStopListener (new AudioRecorder.OnStopListener() {
                @Override
                public void postStop() {
                    if (countDown != null) countDown.cancel();
                    timerText.setText(START_TIME);
                    ((ImageButton)record).setImageResource(R.drawable.but_audioplayer_record_selector);
                    play.setEnabled(true);
                    send.setEnabled(true);
                }

                @Override
                public void preStop() {

                }
            });
            audioRecorder.stop();
        }

        private void recordStart () {
            // init() comes before record(); the OnRecordListener registered next starts the
            // countdown, switches the icon to pause and disables play and send once the recorder
            // reports that recording has begun.
            audioRecorder.init();
            audioRecorder.setOnRecordListener (new AudioRecorder.OnRecordListener() {
                @Override
                public void onRecord() {
                    if (countDown != null) countDown.start();
                    ((ImageButton)record).setImageResource(R.drawable.but_audioplayer_pause);
                    play.setEnabled(false);
                    send.setEnabled(false);
                }
            });
            Context context = weakContext.get();
            // Without a live context no recording is attempted.
            if (context == null) return;
            // If record() throws, recordStop puts the record button and the timer back to the
            // stopped state; the failed take leaves no clip to play or send.
            try {
                audioRecorder.record(context);
            }
            catch (Exception e) {
                recordStop ();
                play.setEnabled(false);
                send.setEnabled(false);
                Toast.makeText(context, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Play is disabled while the player is reset, destroyed and initialised again, then
         * re-enabled at the end, so the same button can stop playback.
         */
        private void playerStart () {
            play.setEnabled(false);
            audioPlayer.reset();
            audioPlayer.destroy();
            audioPlayer.init();
            // isPlaying is set before playback starts, so a tap during playback goes to
            // playerStop.
            audioPlayer.setIsPlaying(true);

            // start playback timer
            audioPlayer.prepareAndPlay(AudioRecorder.getInstance().getAudioFile());
            if (countUp != null) countUp.start();

            // update ui
            ((ImageButton)play).setImageResource(R.drawable.but_audioplayer_pause);
            // Recording is blocked during playback, and send stays blocked until playback ends or
            // is stopped.
            record.setEnabled(false);
            send.setEnabled(false);

            // When playback ends on its own, this restores the same idle UI as playerStop and
            // clears isPlaying, so the next play tap starts again from the beginning.
            audioPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (countUp != null) countUp.cancel();
                    if (timerText != null) timerText.setText(START_TIME);
                    ((ImageButton)play).setImageResource(R.drawable.but_audioplayer_black_selector);
                    send.setEnabled(true);
                    record.setEnabled(true);
                    ((ImageButton)record).setImageResource(R.drawable.but_audioplayer_record_selector);
                    audioPlayer.reset();
                    audioPlayer.setIsPlaying(false);
                }
            });
            play.setEnabled(true);
        }

        private void playerStop () {
            // A stop while nothing is playing returns at once and touches neither the UI nor the
            // player.
            if (!AudioPlayer.getInstance().isPlaying) return;
            play.setEnabled(false);
            // update ui
            ((ImageButton)play).setImageResource(R.drawable.but_audioplayer_black_selector);
            send.setEnabled(true);
            record.setEnabled(true);
            ((ImageButton) record).setImageResource(R.drawable.but_audioplayer_record_selector);

            if (countUp != null) countUp.cancel ();
            timerText.setText(START_TIME);
            // The flag is cleared before stop() so the play toggle sees the stopped state.
            audioPlayer.setIsPlaying(false);
            audioPlayer.stop();
            play.setEnabled(true);
        }

        /**
         * Splits milliseconds by successive division and remainder, but formats only minutes and
         * seconds, which fits the two-minute limit; for example 83500 gives min 1, sec 23 and so
         * "01:23".
         */
        private String setDurationText (int totalTime) {
            final long hr = totalTime / 3600000;
            totalTime %= 3600000;
            final long min = totalTime / 60000;
            totalTime %= 60000;
            final long sec = totalTime / 1000;

            return String.format ("%02d:%02d", min, sec);
        }

        public void setOnSendListener (OnSendListener listener) {
            this.onSendListener = listener;
        }

        /**
         * Receives the player and recorder so the caller can read the recorded file.
         */
        public interface OnSendListener {
            void onSend (AudioPlayer audioPlayer, AudioRecorder audioRecorder);
        }
    }

    @Override
    public void onStop () {
        super.onStop ();
        // stop player and recorder, release objects.
        voiceMessage.audioPlayer.stop();
        voiceMessage.recordStop();
        voiceMessage.audioPlayer.reset();
        voiceMessage.audioPlayer.destroy();
        // stopping session for flurry analytics
        FlurryAgent.onEndSession(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // starting session for flurry analytics
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
}
