/*
 * Sends a prepared login form over HTTPS to /login behind a progress dialog. Callers build the
 * MultipartEntity using the Field and Platform names, pass it in through setParams, and then
 * execute. doInBackground posts the form. onPostExecute dismisses the dialog and forwards any
 * non-null Response to the listener from BaseTask.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;

public class PostLoginTask extends BaseTask<Void, Void, Response> {

    private static final String TAG = "PostLoginTask";

    /**
     * Value for the platform field; ANDROID is the only one defined.
     */
    public static final class Platform {
        public static final String ANDROID = "android";
    }

    /**
     * Form field names for a login request; the task adds none of them itself, so the caller must
     * put them in the entity.
     */
    public static class Field {
        public static final String PLATFORM = "platform";
        public static final String PRODUCT = "product";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
        public static final String FACEBOOK = "facebook";
        public static final String FACEBOOK_DATA = "facebook_data";
        public static final String DEVICE_ID = "device_uid";
    }

    private Dialog refreshDialog;
    private WeakReference<Activity> weakActivity;
    private DialogParams dialogParams;
    /**
     * Set only through setParams and read in doInBackground, so it must be set before execute.
     */
    private MultipartEntity multipart;

    public PostLoginTask(Activity activity) {
        this.weakActivity = new WeakReference<>(activity);
        this.dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_logging_in));
        this.refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Response doInBackground(Void... params) {
        NetConnection netConnection = NetConnection.getInstance();
        try {
            // The entity is posted exactly as the caller built it; no fields are added here.
            Response response = netConnection.postHttps("/login", multipart);
            return response;
        } catch (Exception e) {
            Log.e(TAG,
                    "exception: ", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {

        final Activity activity = weakActivity.get();
        if (activity != null) {
            // Dismissed only while the activity is reachable, and the field is cleared so later
            // calls skip it.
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

    public void setParams(MultipartEntity multipart) {
        this.multipart = multipart;
    }
}
