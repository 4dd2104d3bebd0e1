/*
 * Posts a user ID to a list endpoint chosen by the GetUserDataType, showing a progress dialog
 * while it runs. The constructor builds the dialog from the activity, and onPreExecute shows it.
 * doInBackground posts the form and may force a sign-out. onPostExecute dismisses the dialog and
 * hands any non-null Response to the listener inherited from BaseTask.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class PostListTask extends BaseTask<Integer, Void, Response> {

    private static final String TAG = "PostListTask";

    public static class Field {
        public static final String USER_ID = "user_id";
        public static final String IVR = "ivr";
    }

    private Dialog refreshDialog;
    private WeakReference<Activity> weakActivity;
    private DialogParams dialogParams;
    private final NetResponse.GetUserDataType type;

    public PostListTask(Activity activity, NetResponse.GetUserDataType type) {
        this.weakActivity = new WeakReference<>(activity);
        // get() is called right after the reference is made, so the activity passed in must be
        // non-null or construction throws.
        this.dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_adding_users));
        this.refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(Integer... params) {
        // Only the first parameter is read, so execute must be given at least one Integer, the
        // user ID.
        int userId = params[0];
        NetConnection netConnection = NetConnection.getInstance();
        MultipartEntity multipartEntity = new MultipartEntity();
        // The path is /list/ followed by the type's string value, so each GetUserDataType reaches
        // its own endpoint.
        String command = "/list/" + type.getValue();
        try {
            multipartEntity.addPart(Field.USER_ID, new StringBody(Integer.toString(userId)));
            Response response = netConnection.postX(command, multipartEntity, "http://api.chatservice.example");
            // A reply whose text contains Invalid Credentials forces a sign-out, but the response
            // is still returned and delivered to the listener.
            if (response.toString().contains("Invalid Credentials")) {
                SignOutMultiple signOutMultiple = new SignOutMultiple(weakActivity.get());
                signOutMultiple.forceSignOut(true);
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {

        final Activity activity = weakActivity.get();
        if (activity != null) {
            // The dialog is nulled after dismissal so it is dismissed at most once; if the
            // activity is gone it is left alone.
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
