/*
 * Drives playback of a single voice message, acting both as the on-screen media controller and as
 * the control interface that the controller calls back into. It wraps one MediaPlayer created in
 * the constructor. start switches the profile activity's voice greeting off while the message
 * plays, and pause and completion switch it back on. The prepared flag tells start whether the
 * player still needs prepare, and completion clears it so the next start prepares again.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;

import com.MIVEVEX.chatapp.activities.ProfileActivity;

public class VoiceMessageController extends MediaController implements MediaController.MediaPlayerControl, MediaPlayer.OnCompletionListener {
    /**
     * Must be set true by whoever prepares the player from outside; while it is false, start calls
     * prepare itself.
     */
    private boolean prepared = false;
    private final MediaPlayer voiceMessageMediaPlayer;
    private final ProfileActivity profileActivity;

    public VoiceMessageController(ProfileActivity profileActivity) {
        super(profileActivity);
        // No data source is set here, so one has to be given through getMediaPlayer before start
        // can prepare the player.
        voiceMessageMediaPlayer = new MediaPlayer();
        voiceMessageMediaPlayer.setLooping(false);
        this.profileActivity = profileActivity;
        voiceMessageMediaPlayer.setOnCompletionListener(this);
    }
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the hosting activity, and the event still goes on to the default handling
        // afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ((Activity)getContext()).finish();
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public int getCurrentPosition() {
        // Returns -1 when the player throws, for example after stopMediaPlayer has released it.
        int value = -1;
        try {
            value = voiceMessageMediaPlayer.getCurrentPosition();
        }catch(Exception e){}
        return value;
    }
    @Override
    public int getDuration() {
        int value = -1;
        try {
            value = voiceMessageMediaPlayer.getDuration();
        }catch(Exception e){}
        return value;
    }
    @Override
    public boolean isPlaying() {
        boolean value = false;
        try {
            value = voiceMessageMediaPlayer.isPlaying();
        }catch(Exception e){}
        return value;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void pause() {
        // The greeting is re-enabled before pausing, even if the pause itself throws.
        profileActivity.setVoiceGreetingeEnabled(true);
        try {
            voiceMessageMediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int i) {
        voiceMessageMediaPlayer.seekTo(i);
    }

    @Override
    public void start() {
        profileActivity.setVoiceGreetingeEnabled(false);
        try {
            if(isPrepared()) {
                voiceMessageMediaPlayer.start();
            } else {
                // prepare is synchronous, so start runs only once the player is ready; any failure
                // is printed and playback does not begin.
                voiceMessageMediaPlayer.prepare();
                voiceMessageMediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(int timeout) {
        // The timeout argument is ignored; 0 keeps the controller visible until it is hidden
        // explicitly.
        super.show(0);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * After release the player cannot be used again, and the guarded getters then report -1 or
     * false.
     */
    public void stopMediaPlayer() {
        Log.i("ProfileActivity", "Destroying mediaPlayerVoiceMessage");
        if (voiceMessageMediaPlayer != null) {
            try {
                if (voiceMessageMediaPlayer.isPlaying()) {
                    voiceMessageMediaPlayer.stop();
                }
                voiceMessageMediaPlayer.release();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public MediaPlayer getMediaPlayer() {
        return voiceMessageMediaPlayer;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        profileActivity.setVoiceGreetingeEnabled(true);
        // A stopped player must be prepared before it can play again, which clearing prepared
        // arranges for the next start.
        mediaPlayer.stop();
        setPrepared(false);
    }
}
