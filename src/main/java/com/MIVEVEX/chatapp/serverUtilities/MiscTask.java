/*
 * Sends a HOT or UNHOT action about another account to the server in the background and reports
 * the result on the UI thread. doInBackground reads the signed-in user's account ID and password
 * from AppData. It builds a multipart form naming the action, the target account and the user's
 * profile name, posts it, and hands the raw reply string, or null on failure, to onPostExecute.
 * There the reply is parsed with Gson into a NetResponse and passed to the post-execute listener.
 * A missing, unparsable or non-200 reply produces the same "unable to perform action" toast, but
 * only while the activity is still alive.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.MIVEVEX.nl.services.NetURL;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class MiscTask extends AsyncTask<Void, Void, String> {

    private static final boolean DEBUG = true;
    private static final String TAG = "MiscTask";

    /**
     * Held weakly so a running task does not keep a finished activity alive; each UI step checks
     * get() for null and skips the toast when the activity is gone.
     */
    private final WeakReference<Activity> weakActivity;
    private final AccountParcelable accountParcelable;
    private final MiscTaskType action;
    private final NetConnection netConnection;
    private OnPreExecuteListener onPreExecuteListener;
    private MiscTask.OnPostExecuteListener onPostExecuteListener;

    /**
     * Each constant's value is its own name and is sent as the action form field; for example, HOT
     * posts action=HOT.
     */
    public enum MiscTaskType {
        HOT("HOT"), UNHOT("UNHOT");

        private final String value;

        MiscTaskType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public MiscTask(Activity ctxt, AccountParcelable accountParcelable, MiscTaskType action) {
        weakActivity = new WeakReference<>(ctxt);
        this.accountParcelable = accountParcelable;
        this.action = action;
        netConnection = NetConnection.getInstance();
    }

    public interface OnPreExecuteListener {
        public void onFinish();
    }

    public interface OnPostExecuteListener {
        public void onFinish(NetResponse response);
    }

    public void setOnPreExecuteListener(OnPreExecuteListener onPreExecuteListener) {
        this.onPreExecuteListener = onPreExecuteListener;
    }

    public void setOnPostExecuteListener(MiscTask.OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        UserProfile userProfile = AppData.getInstance().userProfile;
        String password = userProfile.password();
        String userAccountID = userProfile.accountID();
        String output = null;
        // Without both credentials no request is made and null is returned, which onPostExecute
        // treats as a failure and toasts.
        if (userAccountID != null && password != null) {
            String url = NetURL.misc(userAccountID, password);
            MultipartEntity multipartEntity = new MultipartEntity();
            // If a part fails on encoding, the error is only printed and the request still goes
            // out with the parts added before it.
            try {
                multipartEntity.addPart("action", new StringBody(action.getValue()));
                multipartEntity.addPart("account_id", new StringBody(accountParcelable.getAccountID()));
                multipartEntity.addPart("profile_name", new StringBody(userProfile.profileName()));
            } catch (UnsupportedEncodingException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
            try {
                Log.i(TAG, "[HOTLIST] misc: " + action.getValue());
                // On a socket or unknown-host failure output stays null, so the caller takes the
                // same failure path as for missing credentials.
                output = netConnection.post(url, multipartEntity, "http://api.chatservice.example");
            } catch (SocketException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            } catch (UnknownHostException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }

    @Override
    protected void onPostExecute(String output) {
        Activity activity = weakActivity.get();
        if (output == null && activity != null) {
            Utils.toast(activity.getResources().getString(R.string.unable_perform_action), activity);
        }
        Gson gson = new Gson();
        NetResponse netResponse = null;
        try {
            // Gson returns null for a null input, so a null output passes here without throwing
            // and skips the block below; the toast for that case was already shown above.
            netResponse = gson.fromJson(output, NetResponse.class);
        } catch (JsonSyntaxException e) {
            // a reply that is not JSON, such as an error page, fails as a missing one does
            if (activity != null) {
                Utils.toast(activity.getResources().getString(R.string.unable_perform_action), activity);
            }
        }
        if (netResponse != null) {
            // The listener fires for every parsed reply, successful or not, and before the status
            // check, so callers must inspect the response code themselves.
            if (onPostExecuteListener != null) {
                onPostExecuteListener.onFinish(netResponse);
            }
            Log.d(TAG, "[HOTLIST] netResponse: " + netResponse.toString());
            // Only code 200 counts as success; for example, a parsed reply with code 500 still
            // reaches the listener and then triggers the toast.
            boolean isOk = netResponse.getResponseCode() == 200;
            if (!isOk && activity != null) {
                Utils.toast(activity.getResources().getString(R.string.unable_perform_action), activity);
            }
        }
    }

}
