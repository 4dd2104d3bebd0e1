/*
 * Lets the user record, replay, upload or delete a voice greeting of up to two minutes. The
 * activity reads a mode and a title from its intent and asks for audio and storage permission. It
 * then builds a VoiceGreeting helper, which binds the record, play, send and go-to-record buttons
 * to the shared AudioRecorder and AudioPlayer instances and drives a timer text. setTimerText is
 * called right after construction, so the timers exist before any button is used. Uploading goes
 * through PostMediaTask and deleting through DeleteMediaTask, and both update the greeting stored
 * on the shared UserProfile, which PLAY mode later plays back. The cancel button and onDestroy
 * stop both the recorder and the player and release the player.
 */
package com.MIVEVEX.chatapp.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.DeleteMediaTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

public class VoiceGreetingActivity extends Activity {
        private TextView timerText;
        private VoiceGreeting voiceGreeting;
        private Button cancel;
        private Button save;
        private Button gotoRecord;
        private ImageButton record;
        private ImageButton play;
        private ImageButton delete;
        private AccountParcelable accountParcelable;
        private String title;
        private TextView titleView;
        private int mode;


        /**
         * Handles the answer to the request made at the end of onCreate, matched by the same
         * request code. An empty result array counts as a refusal. A refusal closes the screen,
         * because nothing can be recorded without the permission.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

                if (requestCode == 101) {

                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("Home", "Permission Granted");
                        } else {
                                Log.d("Home", "Permission Failed");
                                Toast.makeText(this, "You must allow permission record audio to your mobile device.", Toast.LENGTH_SHORT).show();
                                finish();

                          }

                  }

          }
        /**
         * Reads the mode and title from the intent, locks the window against outside touches and
         * looks up the views. It then builds the VoiceGreeting helper and attaches the upload
         * listener. Permissions are requested last, so the screen is fully built before the system
         * prompt appears.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.voice_greeting);

                // get intent data
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                        // When the intent has no extras at all, accountParcelable and title stay
                        // null and mode stays 0, which matches neither PLAY nor RECORD, so the
                        // helper leaves every button's visibility as the layout sets it.
                        accountParcelable = extras.getParcelable("accountParcelable");
                        mode = extras.getInt(VoiceGreeting.MODE, VoiceGreeting.RECORD);

                        // The getString overload that takes a default exists only from this API
                        // level on. On older devices a missing title comes back null, and the
                        // check below then keeps the layout's own title text.
                        if (MyApplication.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB_MR1))
                                title = extras.getString(VoiceGreeting.TITLE, "Voice Greeting");
                        else title = extras.getString(VoiceGreeting.TITLE);
                  }

                // Outside touches are reported to the window rather than dismissing it, and
                // setFinishOnTouchOutside(false) keeps a stray tap from closing the screen
                // mid-recording.
                getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                if (MyApplication.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
                        this.setFinishOnTouchOutside(false);
                  }

                titleView = (TextView) findViewById(R.id.voice_greeting_title);
                if (!TextUtils.isEmpty(title))
                        titleView.setText(title);

                cancel = (Button) findViewById(R.id.button_cancel);
                // Stops playback and recording, then resets and destroys the shared player before
                // finishing. Because AudioPlayer and AudioRecorder are shared instances, skipping
                // this would leave them busy for the next screen that uses them. The delete flow
                // reuses this cleanup through performClick.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        voiceGreeting.audioPlayer.stop();
                        voiceGreeting.audioRecorder.stop();
                        voiceGreeting.audioPlayer.reset();
                        voiceGreeting.audioPlayer.destroy();
                        finish();
                      }
                });
                save = (Button) findViewById(R.id.button_save);
                gotoRecord = (Button) findViewById(R.id.button_goto_record);
                record = (ImageButton) findViewById(R.id.button_record_or_stop);
                play = (ImageButton) findViewById(R.id.button_play);
                delete = (ImageButton) findViewById(R.id.button_delete);
                timerText = (TextView) findViewById(R.id.audio_recorder_timer);

                // Save and play start disabled because no take exists yet. In PLAY mode the
                // VoiceGreeting constructor below enables play again; that works only because it
                // runs after these lines.
                save.setEnabled(false);
                play.setEnabled(false);

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteGreetingDialog().show();
                      }
                });
                record.setOnTouchListener(new ButtonHighlighterOnTouchListener(record));
                play.setOnTouchListener(new ButtonHighlighterOnTouchListener(play));
                delete.setOnTouchListener(new ButtonHighlighterOnTouchListener(delete));

                // The helper gets the singleton recorder and player plus every control it toggles.
                // The activity keeps the same references, so cancel and onDestroy can reach the
                // player and recorder through voiceGreeting.
                voiceGreeting = new VoiceGreeting(mode,
                    this,
                    AudioRecorder.getInstance(),
                    AudioPlayer.getInstance(),
                    record,
                    play,
                    save,
                    cancel,
                    delete,
                    gotoRecord);
                voiceGreeting.setTimerText(timerText);
                voiceGreeting.setOnSendListener(new VoiceGreeting.OnSendListener() {
                    // Runs when the save button is pressed. It uploads the recorder's current
                    // audio file as the voice_greeting media with an audio/mpeg type.
                    public void onSend(AudioPlayer audioPlayer, AudioRecorder audioRecorder) {
                        final PostMediaTask greetingTask = new PostMediaTask(VoiceGreetingActivity.this, "voice_greeting", "audio/mpeg");
                        final Activity activity = VoiceGreetingActivity.this;
                        greetingTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
                            @Override
                            public void onFinish(Response response) {
                                // A reply counts as a failure if it is not OK or carries no
                                // greeting value. On failure the screen stays open, so the user
                                // can try again.
                                if (!response.isOK() || TextUtils.isEmpty(response.getMedia().getGreeting())) {
                                        Utils.errorPopup(activity.getResources().getString(R.string.unexpected_error), activity);
                                } else {
                                        // Stores the returned greeting in the shared profile,
                                        // which PLAY mode passes to the player the next time the
                                        // screen opens.
                                        AppData.getInstance().userProfile.setVoiceGreeting(response.getMedia().getGreeting());
                                        Utils.toast(activity.getResources().getString(R.string.media_successful), activity);
                                        finish();
                                  }
                              }
                        });
                        greetingTask.executeParallel(audioRecorder.getAudioFile());
                      }
                });

                // Both permissions are asked for unless both are already granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Asking for both permissions whenever either one is missing keeps the
                        // request to a single prompt. Request code 101 is the one checked in
                        // onRequestPermissionsResult.
                        if (this.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || this.getApplicationContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 101);
                        } else {
                                Log.d("Home", "Already granted access");
                          }

                }
          }

        @Override
        public void onResume() {
                super.onResume();
                // Tells MyApplication that this screen is in the foreground. It is paired with
                // activityPaused in onPause.
                MyApplication.activityResumed();
          }

        @Override
        public void onPause() {
                super.onPause();
                MyApplication.activityPaused();
          }

        @Override
        public void onDestroy() {
                super.onDestroy();
                // The shared recorder and player, and the timers, end with the screen.
                voiceGreeting.playerStop();
                voiceGreeting.recordStop();
                // Resets before destroying, the same order the cancel button and playerStart use
                // on the shared player.
                voiceGreeting.audioPlayer.reset();
                voiceGreeting.audioPlayer.destroy();
          }

        /**
         * Builds the delete confirmation but does not show it; the delete button's listener calls
         * show. Pressing OK sends a delete request for the voice_greeting media. The Cancel
         * listener is empty, and the dialog just closes.
         */
        public Dialog deleteGreetingDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete_greeting))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DeleteMediaTask deleteGreetingTask = new DeleteMediaTask(VoiceGreetingActivity.this, "voice_greeting");
                                deleteGreetingTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
                                    @Override
                                    public void onFinish(Response response) {
                                        // On success the stored greeting in the profile is
                                        // cleared, and a simulated cancel press then stops the
                                        // audio and closes the screen. On failure the server's
                                        // error text is shown and the screen stays open.
                                        if (response.isOK()) {
                                                Utils.toast(getString(R.string.media_delete_successful), VoiceGreetingActivity.this);
                                                AppData.getInstance().userProfile.setVoiceGreeting(null);
                                                cancel.performClick();
                                        } else {
                                                Utils.errorPopup(response.getError(), VoiceGreetingActivity.this);
                                          }
                                      }
                                });
                                deleteGreetingTask.execute();
                              }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                              }
                        });
                return builder.create();
          }

        /**
         * Holds the record and playback logic for the greeting screen. It keeps the buttons'
         * enabled state and icons in step with whether the shared recorder or player is running.
         * It keeps the screen's Context only through a weak reference, so it does not keep the
         * activity alive.
         */
        public static class VoiceGreeting {
                /**
                 * Intent extra keys. MODE selects PLAY, which plays the saved greeting, or RECORD,
                 * which records a new one; TITLE overrides the heading.
                 */
                public static final String MODE        = "voiceGreetingMode";
                public static final String TITLE       = "voiceGreetingTitle";
                public static final int PLAY           = 1;
                public static final int RECORD         = 2;
                private static final String START_TIME    = "00:00";
                private static final String END_TIME      = "02:00";
                /**
                 * Two minutes in milliseconds, matching END_TIME. Both timers tick every
                 * COUNTDOWN_INTERVAL of 100 ms, so the seconds shown are refreshed often enough to
                 * look smooth.
                 */
                private static final long MILLIS_IN_FUTURE = 120000;
                private static final long COUNTDOWN_INTERVAL = 100;
                private final int mode;
                private WeakReference<Context> weakContext;

                public interface OnSendListener {
                        public void onSend(AudioPlayer audioPlayer, AudioRecorder audioRecorder);
                  }
                private final AudioRecorder audioRecorder;
                private AudioPlayer audioPlayer;
                private final View record;
                private final View play;
                private final View send;
                private final View cancel;
                private final View delete;
                private View gotoRecord;
                private TextView timerText;
                private UserProfile userProfile;
                private CountDownTimer countDown;
                private CountDownTimer countUp;
                private OnSendListener onSendListener;

                /**
                 * Wires every click listener and then sets up the views for the mode. The views
                 * are taken as plain View, but record and play are later cast to ImageButton to
                 * swap their icons, so callers must pass image buttons for those two.
                 */
                public VoiceGreeting(int mode, Context context, final AudioRecorder audioRecorder, final AudioPlayer audioPlayer, View record, View play, View send, View cancel, View delete, View gotoRecord) {
                        this.mode = mode;
                        weakContext = new WeakReference<Context>(context);
                        this.audioRecorder = audioRecorder;
                        this.audioPlayer = audioPlayer;
                        this.record = record;
                        this.play = play;
                        this.send = send;
                        this.cancel = cancel;
                        this.delete = delete;
                        this.gotoRecord = gotoRecord;
                        userProfile = AppData.getInstance().userProfile;

                        this.record.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The recorder's own state decides whether this press starts or
                                // stops. The same button therefore works as record and stop
                                // without a separate flag here.
                                if (audioRecorder.isRecording()) {
                                        recordStop();
                                } else {
                                        recordStart();
                                  }
                              }
                        });
                        this.play.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (audioPlayer.isPlaying) {
                                        playerStop();
                                } else {
                                        playerStart();
                                  }
                              }
                        });
                        // Does nothing until setOnSendListener has been called.
                        this.send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onSendListener != null) {
                                        onSendListener.onSend(audioPlayer, audioRecorder);
                                  }
                              }
                        });
                        this.gotoRecord.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The stored context is cast to Activity, so the helper must be
                                // built with an activity. The current screen is finished and a
                                // fresh one is opened in RECORD mode; no account or title extra is
                                // passed along.
                                Activity activity = (Activity) weakContext.get();
                                activity.finish();

                                Intent startActivity = new Intent(activity, VoiceGreetingActivity.class);
                                startActivity.putExtra(MODE, RECORD);
                                activity.startActivity(startActivity);
                              }
                        });

                        switch (mode) {
                        // PLAY shows delete and go-to-record and hides record and send. The shared
                        // player is reset, destroyed and initialised again, so that any state left
                        // over from another screen is cleared before the first play.
                        case PLAY:
                                this.record.setVisibility(View.GONE);
                                this.delete.setVisibility(View.VISIBLE);
                                this.send.setVisibility(View.GONE);
                                this.gotoRecord.setVisibility(View.VISIBLE);
                                this.play.setEnabled(true);

                                audioPlayer.reset();
                                audioPlayer.destroy();
                                audioPlayer.init();
                                break;

                        case RECORD:
                                this.record.setVisibility(View.VISIBLE);
                                this.delete.setVisibility(View.GONE);
                                this.send.setVisibility(View.VISIBLE);
                                this.gotoRecord.setVisibility(View.GONE);
                                break;

                          }

                  }

                /**
                 * Both timers write to the given view. A null view leaves both timers null, and
                 * every later start and cancel is guarded for that. In PLAY mode the text starts
                 * at 00:00, while RECORD mode keeps the layout's text until recording starts.
                 */
                public void setTimerText(TextView timerText) {
                        this.timerText = timerText;
                        countDown = setCountDown(this.timerText);
                        countUp = setCountUp(this.timerText);

                        if (mode == PLAY) this.timerText.setText(START_TIME);
                  }

                /**
                 * Drives the timer text during recording with the time left. For example, 95000 ms
                 * remaining shows "01:35". When the two minutes run out, onFinish only puts the
                 * text back to 00:00.
                 */
                private CountDownTimer setCountDown(final TextView timerText) {
                        if (timerText == null) return null;
                        return new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    timerText.setText(setDurationText((int) millisUntilFinished));
                                  }

                                @Override
                                public void onFinish() {
                                    timerText.setText(START_TIME);
                                  }
                        };
                  }

                /**
                 * Drives the timer text during playback with the time elapsed, which is the total
                 * minus the remaining time. For example, 95000 ms remaining gives 25000 ms elapsed
                 * and shows "00:25".
                 */
                private CountDownTimer setCountUp(final TextView timerText) {
                        if (timerText == null) return null;
                        return new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    timerText.setText(setDurationText((int) (MILLIS_IN_FUTURE - millisUntilFinished)));
                                  }

                                @Override
                                public void onFinish() {
                                    timerText.setText(START_TIME);
                                  }
                        };
                  }

                /**
                 * Registers a stop listener on the shared recorder before calling stop, so
                 * postStop can update the controls once recording has really ended. postStop
                 * cancels the timer, restores the record icon and enables play and send. A
                 * finished take is what first enables the save button in RECORD mode.
                 */
                private void recordStop() {
                        AudioRecorder instance = AudioRecorder.getInstance();
                        instance.setOnStopListener(new AudioRecorder.OnStopListener() {
                            @Override
                            public void preStop() {
                              }

                            @Override
                            public void postStop() {
                                if (countDown != null) countDown.cancel();
                                timerText.setText(START_TIME);
                                ((ImageButton) record).setImageResource(R.drawable.but_audioplayer_record_selector);
                                play.setEnabled(true);
                                send.setEnabled(true);
                              }
                        });
                        instance.stop();
                  }

                /**
                 * The recorder is initialised before each take. The onRecord callback, not this
                 * method, starts the countdown and disables play and send, so the controls change
                 * only once recording has begun. If the context has already been collected,
                 * nothing is recorded.
                 */
                private void recordStart() {
                        audioRecorder.init();
                        audioRecorder.setOnRecordListener(new AudioRecorder.OnRecordListener() {
                            @Override
                            public void onRecord() {
                                if (countDown != null) countDown.start();
                                ((ImageButton) record).setImageResource(R.drawable.but_audioplayer_pause);
                                play.setEnabled(false);
                                send.setEnabled(false);
                              }
                        });
                        Context context = weakContext.get();
                        if (context != null) {
                                try {
                                        audioRecorder.record(context);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                        audioRecorder.stop();
                                        // The take failed, so there is no greeting to play or send.
                                        play.setEnabled(false);
                                        send.setEnabled(false);
                                        Toast.makeText(context, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                  }
                          }
                  }

                /**
                 * Play is disabled while the player is being rebuilt, which blocks a second tap,
                 * and it is enabled again at the end. Each start resets, destroys and initialises
                 * the shared player, so every play begins on a fresh MediaPlayer.
                 */
                private void playerStart() {
                        play.setEnabled(false);

                        audioPlayer.reset();
                        audioPlayer.destroy();
                        audioPlayer.init();
                        // The playing flag is set before playback starts, so the play button's
                        // toggle reads this press as playing and the next tap stops it.
                        audioPlayer.setIsPlaying(true);
                        // PLAY mode plays the greeting saved in the profile, while RECORD mode
                        // plays the file just recorded.
                        if (mode == PLAY) {
                                audioPlayer.prepareAndPlay(userProfile.getVoiceGreeting());
                        }
                        else {
                                audioPlayer.prepareAndPlay(audioRecorder.getAudioFile());
                          }

                        if (countUp != null) countUp.start();
                        ((ImageButton) play).setImageResource(R.drawable.but_audioplayer_pause);
                        record.setEnabled(false);
                        send.setEnabled(false);
                        gotoRecord.setEnabled(false);

                        // The completion listener is attached after prepareAndPlay, so it goes on
                        // the MediaPlayer that the init above created. When the clip ends it
                        // undoes what this method set: it stops the count-up, resets the text and
                        // icons, enables the other buttons again and clears the playing flag.
                        audioPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (countUp != null) countUp.cancel();
                                if (timerText != null) timerText.setText(START_TIME);
                                ((ImageButton) play).setImageResource(R.drawable.but_audioplayer_black_selector);
                                send.setEnabled(true);
                                gotoRecord.setEnabled(true);
                                record.setEnabled(true);
                                ((ImageButton) record).setImageResource(R.drawable.but_audioplayer_record_selector);
                                audioPlayer.reset();
                                audioPlayer.setIsPlaying(false);
                              }
                        });

                        play.setEnabled(true);
                  }

                /**
                 * Returns straight away when nothing is playing, so calling it from onDestroy on
                 * an idle player changes no view. Otherwise the controls and timer are restored
                 * first, the playing flag is cleared and then the player is stopped.
                 */
                private void playerStop() {
                        if (!AudioPlayer.getInstance().isPlaying) {
                                return;
                          }

                        play.setEnabled(false);
                        ((ImageButton) play).setImageResource(R.drawable.but_audioplayer_black_selector);
                        send.setEnabled(true);
                        record.setEnabled(true);
                        ((ImageButton) record).setImageResource(R.drawable.but_audioplayer_record_selector);
                        if (countUp != null) countUp.cancel();
                        timerText.setText(START_TIME);
                        gotoRecord.setEnabled(true);
                        audioPlayer.setIsPlaying(false);

                        audioPlayer.stop();

                        play.setEnabled(true);
                  }

                /**
                 * Formats milliseconds as minutes and seconds. For example, 75300 gives m = 75300
                 * / 60000 = 1 and s = 15300 / 1000 = 15, which is "01:15". Hours are worked out
                 * but never shown, which is enough for clips of at most two minutes.
                 */
                private String setDurationText(int time) {
                        int h = (time / (1000 * 60 * 60));
                        int m = ((time % (1000 * 60 * 60)) / (1000 * 60));
                        int s = (time % (1000 * 60)) / 1000;
                        return String.format("%02d:%02d", m, s);
                  }

                public void setOnSendListener(OnSendListener onSendListener) {
                        this.onSendListener = onSendListener;
                  }

                /**
                 * Triggers the same upload as pressing the send button, for callers that start it
                 * from code.
                 */
                public void setSendGreeting() {
                        if (onSendListener != null) {
                                onSendListener.onSend(audioPlayer, audioRecorder);
                          }
                  }
          }

        @Override
        public void onStart() {
                super.onStart();
                // Starts an analytics session each time the screen becomes visible. It is paired
                // with onEndSession in onStop.
                FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
          }

        @Override
        public void onStop() {
                super.onStop();
                FlurryAgent.onEndSession(this);
          }
  }
