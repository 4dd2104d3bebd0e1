/*
 * Removes one user from a server-side list chosen by the GetUserDataType given at construction,
 * with a progress dialog shown while the request runs. doInBackground sends the user id in a
 * delete request and forces a sign-out when the response text mentions invalid credentials.
 * onPostExecute closes the dialog and passes a non-null response to the post-execute listener.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteListTask extends BaseTask<Integer, Void, Response> {

    public static class Field {
        public static final String USER_ID = "user_id";
    }

    private static final String TAG = DeleteListTask.class.getSimpleName();

    private WeakReference<Activity> weakActivity;
    private DialogParams dialogParams;
    private Dialog refreshDialog;
    private final NetResponse.GetUserDataType type;

    /**
     * The activity must be live here, because its strings and context build the dialog
     * immediately.
     */
    public DeleteListTask(Activity activity, NetResponse.GetUserDataType type) {
        weakActivity = new WeakReference<Activity>(activity);
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_deleting_users));
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(Integer... param) {
        // Expects at least one id; only the first one is sent.
        int userId = param[0];
        NetConnection netConnection = NetConnection.getInstance();
        // The path comes from the type's value; a type whose getValue is "blocked" would give
        // "/list/blocked".
        String location = "/list/" + type.getValue();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        Response response = null;
        try {
            nameValuePairs.add(new BasicNameValuePair(Field.USER_ID, Integer.toString(userId)));
            response = netConnection.deleteX(location, nameValuePairs);
            // The sign-out runs on the background thread, before the response is returned.
            if (response.toString().contains("Invalid Credentials")) {
                new SignOutMultiple(weakActivity.get()).forceSignOut(true);
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        Activity activity = weakActivity.get();
        if (activity != null) {
            // Dismissal is skipped once the activity is gone. An exception from dismiss is
            // swallowed, and refreshDialog then stays set.
            if (refreshDialog != null) {
                if (refreshDialog.isShowing()) {
                    try {
                        refreshDialog.dismiss();
                        refreshDialog = null;
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (response != null) {
            if (onPostExecuteListener != null)
                onPostExecuteListener.onFinish(response);
        }
    }

}
