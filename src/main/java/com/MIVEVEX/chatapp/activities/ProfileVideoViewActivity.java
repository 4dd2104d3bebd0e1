/*
 * Plays a profile video full screen from a URL passed in the launching intent, under a media
 * controller that keeps showing itself. onCreate picks the URL, using videoUrl and then
 * profile_vid, binds the VideoView to the custom VideoViewController and starts playback. The
 * screen is left when playback completes or when back is pressed while the controller has key
 * focus. Any exception during setup is logged and the activity finishes.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.utils.Utils;

public class ProfileVideoViewActivity extends Activity {
    private static final String TAG = "ProfileVideoViewActivity";
    private VideoView videoView;
    private VideoViewController videoController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_video_view);

        Bundle b = getIntent().getExtras();
        // get video url passed into this activity
        String videoUrl = b.getString("videoUrl");

        if (videoUrl == null) {
            // fall back to the profile video value
            videoUrl = b.getString("profile_vid");
        }

        try {
            videoView = (VideoView) findViewById(R.id.profile_video_view);
            videoController = new VideoViewController(this);
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.setMediaController(videoController);
            videoView.requestFocus();
            // Calling the superclass's onBackPressed on completion leaves the screen exactly as
            // the back key would.
            videoView
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            ProfileVideoViewActivity.super.onBackPressed();
                        }
                    });
            videoView.start();
            videoController.show();
        }
        catch (Exception e) {
            Log.e(TAG, "exception", e);
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_top_in, R.anim.slide_top_out);
    }

    private String getProfileVideoURL(String file) {
        String result = null;
        if (Utils.isEmptyResult(file)) {
            result = null;
        } else {
            result = String
                    .format("%s/gm/%s/%s/profile_vid/%s",
                            "http://media1.chatapp.example/_hl_api_1-2/api.php",
                            AppData.getInstance().userProfile.accountID(),
                            AppData.getInstance().userProfile.password(),
                            file);
        }

        return result;
    }

    /**
     * A MediaController that ignores the requested timeout and never stays hidden. show always
     * uses 1000 ms and hide calls show again, so the controls keep coming back during playback.
     */
    public class VideoViewController extends MediaController {

        Context mContext;

        public VideoViewController(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public void show(int timeout) {
            try {
                super.show(1000);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }

        @Override
        public void hide() {
            try {
                show(1000);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Every key event reaching the controller is consumed by returning true. Only back
            // acts: it stops playback if running and finishes the host activity through the stored
            // context.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (videoView.isPlaying())
                    videoView.stopPlayback();
                ((Activity) mContext).finish();
            }
            return true;
        }
    }
}
