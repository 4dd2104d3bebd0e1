/*
 * Uploads one media file to /media as a multipart form, with an optional recipient and hub client
 * line, behind a progress dialog. The constructors fix the form field name and the MIME type, and
 * the shorter forms fill in -1 for no recipient and null for no line. doInBackground attaches the
 * file under that field and adds the extra parts only when they carry a value. It then posts the
 * form and may force a sign-out. onPostExecute dismisses the dialog and forwards any non-null
 * Response to the BaseTask listener.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class PostMediaTask extends BaseTask<File, Void, Response> {

    private static final String TAG = "PostMediaTask";
    /**
     * Marks that no recipient is set; any ID not above zero, this one included, keeps the to part
     * out of the form.
     */
    private static final int MEDIA_RECIPIENT_ID_NULL = -1;

    /**
     * The media names can be passed as the constructor's field argument to name the file part; TO
     * and HUB_CLIENT_LINE are the parts the task adds itself.
     */
    public static class Field {
        public static final String PICTURE_MESSAGE = "picture_message";
        public static final String VIDEO_MESSAGE = "video_message";
        public static final String AUDIO_MESSAGE = "audio_message";
        public static final String PROFILE_PICTURE = "profile_picture";
        public static final String PROFILE_VIDEO = "profile_video";
        public static final String VOICE_GREETING = "voice_greeting";
        public static final String IVR_AUDIO_MESSAGE = "ivr_audio_message";
        public static final String TO = "to";
        public static final String HUB_CLIENT_LINE = "hcl";
    }

    /**
     * MIME types handed to FileBody as the file part's content type.
     */
    public static class ContentType {
        public static final String AUDIO_MPEG = "audio/mpeg";
        public static final String IMAGE_JPEG = "image/jpeg";
        public static final String VIDEO_MPEG = "video/mpeg";
    }

    private Dialog refreshDialog;
    private WeakReference<Activity> weakActivity;
    private DialogParams dialogParams;
    private final String field;
    private final String contentType;
    private int recipientID;
    private String hubClientLine;

    public PostMediaTask(Activity activity, String field, String contentType) {
        this(activity, field, contentType, MEDIA_RECIPIENT_ID_NULL, null);
    }

    public PostMediaTask(Activity activity, String field, String contentType, int recipientID) {
        this(activity, field, contentType, recipientID, null);
    }

    public PostMediaTask(Activity activity, String field, String contentType, int recipientID, String hubClientLine) {
        this.weakActivity = new WeakReference<>(activity);
        // The activity must be non-null here, since get() is used at once to build the dialog.
        this.dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_uploading_media));
        this.refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.field = field;
        this.contentType = contentType;
        this.recipientID = recipientID;
        this.hubClientLine = hubClientLine;
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(File... params) {
        // Only the first file is uploaded; any further arguments are ignored.
        File file = params[0];
        NetConnection netConnection = NetConnection.getInstance();
        MultipartEntity multipartEntity = new MultipartEntity();
        try {
            FileBody fileBody = new FileBody(file, contentType);
            multipartEntity.addPart(field, fileBody);
            // For example, new PostMediaTask(a, Field.PICTURE_MESSAGE, ContentType.IMAGE_JPEG, 42)
            // sends picture_message with the file and to=42, and no hcl part because the line is
            // null.
            if (recipientID > 0) {
                multipartEntity.addPart(Field.TO, new StringBody(Integer.toString(recipientID)));
            }
            // TextUtils.isEmpty is true for both null and an empty string, so either one leaves
            // the hcl part out.
            if (!TextUtils.isEmpty(hubClientLine)) {
                multipartEntity.addPart(Field.HUB_CLIENT_LINE, new StringBody(hubClientLine));
            }
            Response response = netConnection.postX("/media", multipartEntity, "http://api.chatservice.example");
            // Invalid Credentials in the reply starts a forced sign-out, yet the response is still
            // returned to the listener.
            if (response.toString().contains("Invalid Credentials")) {
                SignOutMultiple signOutMultiple = new SignOutMultiple(weakActivity.get());
                signOutMultiple.forceSignOut(true);
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "exception:" + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {

        final Activity activity = weakActivity.get();
        if (activity != null) {
            // Dismissed once and then nulled, and only while the activity can still be reached.
            if (refreshDialog != null && refreshDialog.isShowing()) {
                try {
                    refreshDialog.dismiss();
                    refreshDialog = null;
                } catch (Exception e) {
                    // nothing
                }
            }
        }

        if (response != null && onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(response);
        }
    }
}
