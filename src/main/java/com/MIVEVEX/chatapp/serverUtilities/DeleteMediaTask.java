/*
 * Asks the server to delete a media item of a given type, such as the FieldValue constants,
 * optionally at an order position. It shows a progress dialog and sends the delete in the
 * background, forcing a sign-out when the response mentions invalid credentials. On completion it
 * closes the dialog and either hands the response to the post-execute listener or shows an error
 * popup.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteMediaTask extends BaseTask<Void, Void, Response> {

    public static class Field {
        public static final String TYPE = "type";
        public static final String ORDER = "order";
    }

    /**
     * Values meant for the fieldValue constructor argument, sent as the type field.
     */
    public static class FieldValue {
        public static final String PROFILE_PICTURE = "profile_picture";
        public static final String VOICE_GREETING = "voice_greeting";
    }

    private WeakReference<Activity> weakActivity;
    private DialogParams dialogParams;
    private Dialog refreshDialog;
    private final String fieldValue;
    /**
     * Stays 0 with the two-argument constructor, and 0 means no order parameter is sent.
     */
    private int order;

    /**
     * Both constructors need a live activity, because they build the dialog from it right away.
     */
    public DeleteMediaTask(Activity activity, String fieldValue) {
        weakActivity = new WeakReference<Activity>(activity);
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_deleting_media));
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.fieldValue = fieldValue;
    }

    public DeleteMediaTask(Activity activity, String fieldValue, int order) {
        weakActivity = new WeakReference<Activity>(activity);
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_deleting_media));
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        this.fieldValue = fieldValue;
        this.order = order;
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(Void... param) {
        NetConnection netConnection = NetConnection.getInstance();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair(Field.TYPE, fieldValue));
        // Only positive orders are sent. For example, order 2 adds order=2, while 0 or a negative
        // value sends only the type.
        if (order > 0) nameValuePairs.add(new BasicNameValuePair(Field.ORDER, Integer.toString(order)));

        // The response is dereferenced directly, so this expects deleteX to return a non-null
        // Response.
        Response response = netConnection.deleteX("/media", nameValuePairs);
        if (response.toString().contains("Invalid Credentials")) {
            new SignOutMultiple(weakActivity.get()).forceSignOut(true);
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        Activity activity = weakActivity.get();
        if (activity != null) {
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

        // Unlike DeleteListTask, a null response is reported to the user instead of being dropped
        // silently.
        if (response != null) {
            if (onPostExecuteListener != null)
                onPostExecuteListener.onFinish(response);
        } else {
            // The popup receives the activity read at the top of this method.
            Utils.errorPopup(null, activity);
        }
    }

}
