/*
 * Sends one private-photo action (unlock, lock, request unlock, or ignore a request) for another
 * account to the server in the background, then reports the outcome on the UI thread. A caller
 * builds it from either an Activity or a ProfileViewFragment, held only weakly so the task does
 * not keep a closed screen alive, plus the target account as a parcelable or as a raw id and name.
 * doInBackground posts a multipart form signed with the signed-in user's credentials and returns
 * the raw response text or null. onPostExecute parses that text as a NetResponse, toasts success
 * or failure, and for LOCK and UNLOCK updates the fragment's locked flag.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.Activity;
import android.os.AsyncTask;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.MIVEVEX.nl.services.NetURL;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class MyPrivatePhotos extends AsyncTask<Void, Void, String> {

    private static final String TAG = "MyPrivatePhotos";
    private static final boolean DEBUG = false;

    /**
     * Each constant's value is the string sent in the action form field.
     */
    public enum ActionType {

        UNLOCK("unlock"),
        LOCK("lock"),
        UNLOCKME("unlock_me"),
        IGNORE_REQUEST("ignore_request");

        private final String value;

        ActionType(String value) {
            this.value = value;
        }

        public String getValue() { return value; }

    }

    /**
     * Exactly one of these two references is non-null, depending on which constructor was used.
     */
    private final WeakReference<ProfileViewFragment> weakFragment;
    private final WeakReference<Activity> weakActivity;
    private final ActionType action;
    private final String accountID;
    private final String profileName;
    /**
     * Controls only the success toast; failure toasts are shown regardless.
     */
    private boolean showToast = true;

    /**
     * Shared by all instances and rebuilt with the same four entries by each constructor, so every
     * ActionType has a message.
     */
    private static HashMap<ActionType, String> successText;

    public MyPrivatePhotos(Activity activity, ActionType action, AccountParcelable accountParcelable) {
        weakFragment = null;
        weakActivity = new WeakReference<>(activity);
        this.action = action;
        // A null parcelable leaves both the id and the name null, which makes doInBackground skip
        // the request.
        if (accountParcelable != null) {
            this.accountID = accountParcelable.getAccountID();
            this.profileName = accountParcelable.getProfileName();
        } else {
            this.accountID = null;
            this.profileName = null;
        }
        setupSuccessText();
    }

    public MyPrivatePhotos(ProfileViewFragment fragment, ActionType action, AccountParcelable accountParcelable) {
        weakFragment = new WeakReference<>(fragment);
        weakActivity = null;
        this.action = action;
        if (accountParcelable != null) {
            this.accountID = accountParcelable.getAccountID();
            this.profileName = accountParcelable.getProfileName();
        } else {
            this.accountID = null;
            this.profileName = null;
        }
        setupSuccessText();
    }

    public MyPrivatePhotos(Activity activity, ActionType action, String accountID, String profileName) {
        weakFragment = null;
        weakActivity = new WeakReference<>(activity);
        this.action = action;
        this.accountID = accountID;
        this.profileName = profileName;
        setupSuccessText();
    }

    public MyPrivatePhotos(ProfileViewFragment fragment, ActionType action, String accountID, String profileName) {
        weakFragment = new WeakReference<>(fragment);
        weakActivity = null;
        this.action = action;
        this.accountID = accountID;
        this.profileName = profileName;
        setupSuccessText();
    }

    private void setupSuccessText() {
        successText = new HashMap<>();
        successText.put(ActionType.UNLOCK,          "Your private photos are now unlocked for this user");
        successText.put(ActionType.LOCK,            "Your private photos are now locked for this user");
        successText.put(ActionType.UNLOCKME,        "Unlock request sent!");
        successText.put(ActionType.IGNORE_REQUEST,  "Unlock request deleted");
    }

    public void showToast(boolean showToast) {
        this.showToast = showToast;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Both target fields must be non-null; otherwise no request is made and null is returned,
        // which onPostExecute treats as a failure.
        if (accountID != null && profileName != null) {
            NetConnection connection = NetConnection.getInstance();
            MultipartEntity multipartEntity = new MultipartEntity();
            try {
                UserProfile userProfile = AppData.getInstance().userProfile;
                // The URL is built from the signed-in user's own id and password, not from the
                // target account.
                String URL = NetURL.privatePhotoPostAuth(userProfile.accountID(), userProfile.password());
                multipartEntity.addPart("type", new StringBody("PRIVPICS"));
                multipartEntity.addPart("action", new StringBody(action.getValue()));
                multipartEntity.addPart("account_id", new StringBody(accountID));
                // profile_name carries the signed-in user's name; the profileName field serves
                // only as the non-null check above.
                multipartEntity.addPart("profile_name", new StringBody(userProfile.profileName()));
                // Any exception while building or sending the form falls through to return null.
                return connection.post(URL, multipartEntity, "http://api.service.example");
            } catch (Exception e) { }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        ProfileViewFragment fragment = null;
        Activity activity = null;
        // On the fragment path the activity comes from the fragment, so it is null once the
        // fragment is gone or detached.
        if (weakFragment != null) {
            fragment = weakFragment.get();
            activity = fragment != null ? fragment.getActivity() : null;
        } else if (weakActivity != null) {
            activity = weakActivity.get();
        }
        if (result == null && activity != null) {
            Utils.toast("Unable to perform this action please try again later", activity);
        }
        Gson gson = new Gson();
        // Gson returns null for a null string, so a missing result also reaches the final else
        // branch below.
        NetResponse netResponse = gson.fromJson(result, NetResponse.class);
        if (netResponse != null) {
            // Only a response code of exactly 200 counts as success; any other code shows the
            // generic failure message and stops.
            boolean success = netResponse.getResponseCode() == 200;
            if (!success) {
                if (activity != null) {
                    Utils.toast(activity.getResources().getString(R.string.unable_perform_action), activity);
                }
                return;
            }
            if (activity != null) {
                // The locked flag changes only on the fragment path. For example, an UNLOCK built
                // from a fragment that gets code 200 sets isMyPrivatePhotosLocked to false and, if
                // showToast is true, toasts the unlock message.
                if (action == ActionType.LOCK && success && fragment != null) {
                    fragment.isMyPrivatePhotosLocked = true;
                }
                if (action == ActionType.UNLOCK && success && fragment != null) {
                    fragment.isMyPrivatePhotosLocked = false;
                }

                if (showToast) {
                    Utils.toast(successText.get(action), activity);
                }
            }
        } else if (activity != null) {
            Utils.toast(activity.getResources().getString(R.string.unable_perform_action), activity);
        }
    }
}
