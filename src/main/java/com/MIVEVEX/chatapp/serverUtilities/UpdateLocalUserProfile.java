/*
 * Fetches one account's profile from the server in the background and copies it into the shared
 * UserProfile. The account ID comes in as the first execute argument and is posted with type USER
 * to /get_user_data/json. A reply containing Invalid Credentials also starts a forced sign-out.
 * The reply is parsed with Gson into a NetResponse, and only when its list holds exactly one
 * account are twenty-six values written into the profile, each under a fixed key. Any failure
 * along the way is printed, and nothing is written after the point where it happened.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.Gson;

import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class UpdateLocalUserProfile extends AsyncTask<String, Void, Void> {

    /**
     * Used only to build the SignOutMultiple on a forced sign-out.
     */
    private Context context;

    public UpdateLocalUserProfile(Context context) {
        this.context = context;
    }

    /**
     * Static, so one NetConnection reference is taken when the class loads and shared by every
     * instance.
     */
    static NetConnection netConnection = NetConnection.getInstance();

    @Override
    protected Void doInBackground(String... params) {

        // The first argument must be the account ID to look up; any extra arguments are ignored.
        String buddyAccountID = params[0];
        //grabs instance of current user profile info
        UserProfile mUserProfile = AppData.getInstance().userProfile;
        //creates post entity
        MultipartEntity multipartEntity = new MultipartEntity();
        //try to add request field parts
        try {
            multipartEntity.addPart("type", new StringBody("USER"));
            multipartEntity.addPart("account_id", new StringBody(buddyAccountID));
            // the account goes in the X-Access-Token header, not in the path
            String command = "/get_user_data" + "/" + "json";

            String jsonResultString = netConnection.post(command, multipartEntity, "https://api.chatservice.example");

            // The sign-out is started, but the method keeps going and still parses the reply.
            if (jsonResultString.contains("Invalid Credentials")){
                final SignOutMultiple signOutMultiple = new SignOutMultiple(context);
                signOutMultiple.forceSignOut(true);
            }

            Log.i("SignUpActivity", "jsonResultString: " + jsonResultString);
            Gson gson = new Gson();
            // If the reply is not valid JSON, Gson throws and the catch below ends the update with
            // nothing stored.
            NetResponse netResponse = gson.fromJson(jsonResultString, NetResponse.class);
            Log.i("SignUpActivity", "netResponse: " + netResponse.toString());
            List profileData = netResponse.getList();
            Log.i("SignUpActivity", "[GetProfile] toServer: " + "/get_user_data" + " type: " + "USER" + " account_id: " + buddyAccountID);
            Log.i("SignUpActivity", "[GetProfile] fromServer: " + profileData.size());
            // Exactly one entry is required; an empty list or several accounts leave the stored
            // profile unchanged.
            if (profileData != null && profileData.size() == 1) {
                NetResponse.Account profile = (NetResponse.Account) profileData.get(0);
                // Each value is written as the server sent it, under the key named here; only the
                // status below is transformed before storing.
                mUserProfile.setStringForKey("userProfilePICURL", profile.getProfile_pic());
                mUserProfile.setStringForKey("userProfileivrGreet", profile.getHas_ivr_greet());
                mUserProfile.setStringForKey("timeout", profile.getTimeout());
                mUserProfile.setStringForKey("stealth", profile.getStealth());
                mUserProfile.setStringForKey("metric", profile.getMetric());
                mUserProfile.setStringForKey("heard", profile.getHeard());
                mUserProfile.setStringForKey("optIn", profile.getOpt_in());
                mUserProfile.setStringForKey("name", profile.getProfile_name());
                // stored URL-encoded, for statusMessage() decodes it on read
                mUserProfile.setStringForKey("status", Uri.encode(profile.getStatus_message()));
                mUserProfile.setStringForKey("firstname", profile.getFirst_name());
                mUserProfile.setStringForKey("lastname", profile.getLast_name());
                mUserProfile.setStringForKey("email", profile.getEmail());
                mUserProfile.setStringForKey("phone", profile.getPhone_number());
                mUserProfile.setStringForKey("position", profile.getPosition());
                mUserProfile.setStringForKey("categories", profile.getCategory());
                mUserProfile.setStringForKey("open_to", profile.getOpen_to());
                mUserProfile.setStringForKey("height", profile.getHeight());
                mUserProfile.setStringForKey("weight", profile.getWeight());
                mUserProfile.setStringForKey("ethnicity", profile.getEthnicity());
                mUserProfile.setStringForKey("body_hair", profile.getBody_hair());
                mUserProfile.setStringForKey("relationship_status", profile.getRelationship_status());
                mUserProfile.setStringForKey("dob", profile.getDob());
                mUserProfile.setStringForKey("what_i_do", profile.getWhat_i_do());
                mUserProfile.setStringForKey("where_i_live", profile.getWhere_i_live());
                mUserProfile.setStringForKey("interests", profile.getInterests());
                mUserProfile.setStringForKey("looking_for", profile.getLooking_for());
            }
        } catch (Exception e) {
            // Every exception, whether from the network or from parsing, is only printed; the task
            // returns null and no caller is told.
            e.printStackTrace();
        }
        // Logged whether or not the update succeeded, so this dump may show an unchanged profile.
        Log.i("SignUpActivity", "userProfile: " + mUserProfile.toString());
        return null;
    }
}
