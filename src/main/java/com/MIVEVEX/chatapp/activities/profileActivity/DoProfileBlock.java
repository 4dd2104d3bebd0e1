/*
 * Blocks or unblocks another user's account on the server in the background, then updates the
 * screen that asked for it. Each constructor records the account, whether to add the block, the
 * HTTP method that follows from it (POST to add, DELETE to remove) and one caller reference.
 * doInBackground sends the request to the blocked-list endpoint. onPostExecute re-enables any
 * passed view, picks a host context from whichever caller reference is set, and on an OK response
 * toggles the fragment's block flag, shows a toast and, when blocking, removes the user's entries
 * from the shared inbox list. It can be started directly or used as a dialog click listener.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class DoProfileBlock extends AsyncTask<Void, Void, Response>
        implements DialogInterface.OnClickListener {
    private static final String POST = "POST";
    private static final String DELETE = "DELETE";
    private AccountParcelable accountParcelable;
    /**
     * Set from add in every constructor; doInBackground branches on this string, while
     * onPostExecute branches on add.
     */
    private String httpMethod = "";
    private boolean add;
    /**
     * Only the ProfileActivity constructor that takes a View sets this.
     */
    private View myView;
    private String TAG = "DoProfileBlock";
    private ChatScreenActivity chatScreenActivity;
    private LiveChatActivity liveChatActivity;
    private ProfileViewFragment profileViewFragment;
    private ProfileActivity profileActivity;
    private Context context;

    public DoProfileBlock(Context context, AccountParcelable account, boolean add) {
        this.accountParcelable = account;
        this.myView = null;
        this.add = add;
        this.httpMethod = add ? DoProfileBlock.POST : DoProfileBlock.DELETE;
        // Only this constructor sets context, which is the last fallback host in onPostExecute.
        this.context = context;
    }

    public DoProfileBlock(ChatScreenActivity monitor, AccountParcelable account, boolean add) {
        this.accountParcelable = account;
        this.myView = null;
        this.add = add;
        this.httpMethod = add ? DoProfileBlock.POST : DoProfileBlock.DELETE;
        this.chatScreenActivity = monitor;
    }

    public DoProfileBlock(LiveChatActivity monitor, AccountParcelable account, boolean add) {
        this.accountParcelable = account;
        this.myView = null;
        this.add = add;
        this.httpMethod = add ? DoProfileBlock.POST : DoProfileBlock.DELETE;
        this.liveChatActivity = monitor;
    }

    public DoProfileBlock(ProfileActivity monitor, AccountParcelable account, View view, boolean add) {
        this.accountParcelable = account;
        this.myView = view;
        this.add = add;
        this.httpMethod = add ? DoProfileBlock.POST : DoProfileBlock.DELETE;
        this.profileActivity = monitor;
    }

    public DoProfileBlock(ProfileActivity monitor, AccountParcelable account, boolean add) {
        this.accountParcelable = account;
        this.myView = null;
        this.add = add;
        this.httpMethod = add ? DoProfileBlock.POST : DoProfileBlock.DELETE;
        this.profileActivity = monitor;
    }

    /**
     * Only this constructor sets profileViewFragment. onPostExecute flips its block state.
     */
    public DoProfileBlock(ProfileViewFragment fragment, AccountParcelable account, boolean add) {
        this.accountParcelable = account;
        this.myView = null;
        this.add = add;
        this.httpMethod = add ? DoProfileBlock.POST : DoProfileBlock.DELETE;
        this.profileActivity = null;
        this.profileViewFragment = fragment;
    }

    @Override
    protected Response doInBackground(Void... params) {
        final NetConnection mNet = NetConnection.getInstance();
        // Parsing to int and back normalises the id text, so "0042" is sent as "42"; a non-numeric
        // id throws NumberFormatException, which this method does not catch.
        final int id2 = Integer.parseInt(accountParcelable.getAccountID());
        // Both methods use the same path; they differ only in the verb and in how user_id is sent.
        final String action = "/list/" + NetResponse.GetUserDataType.BLOCKED.getValue();
        final String anAccountId = Integer.toString(id2);
        Response response = null;
        if (httpMethod.equals(DoProfileBlock.POST)) {
            MultipartEntity multipartEntity = new MultipartEntity();
            try {
                StringBody id_content = new StringBody(anAccountId);
                multipartEntity.addPart("user_id", id_content);
                // Accounts for which isPhoneGuys is true get an extra ivr part with the value "1".
                if (accountParcelable.isPhoneGuys()) {
                    StringBody ivr = new StringBody("1");
                    multipartEntity.addPart("ivr", ivr);
                }
                // Any exception while building the body or posting is logged and response stays
                // null, so onPostExecute does no more than re-enable the view.
                response = mNet.postX(action, multipartEntity, "http://api.example");
            } catch (Exception e) {
                Log.e(TAG, "exception: ", e);
            }
        } else {
            // DELETE sends user_id as a name-value parameter instead of a multipart body.
            List<NameValuePair> params1 = new ArrayList<>();
            params1.add(new BasicNameValuePair("user_id", anAccountId));
            response = mNet.deleteX(action, params1);
        }
        return response;
    }

    protected void onPostExecute(Response response) {
        String toastText;
        // This runs before the null check, so the view is usable again even when the request
        // failed.
        if (myView != null)
            myView.setEnabled(true);
        if (response != null) {
            try {
                // the screen that asked: the profile page's host, a profile, the chat, Live Chat or the inbox's
                Context host = profileViewFragment != null ? profileViewFragment.getActivity()
                        : profileActivity != null ? profileActivity
                        : chatScreenActivity != null ? chatScreenActivity
                        : liveChatActivity != null ? liveChatActivity : context;
                // When the fragment's activity is a ProfileActivity it is stored here, so the
                // inbox-launch finish below also applies to fragment callers.
                if (profileActivity == null && host instanceof ProfileActivity) {
                    profileActivity = (ProfileActivity) host;
                }
                if (response.isOK()) {
                    // The flag is toggled rather than set from add, so it ends as the opposite of
                    // its value before the request.
                    if (profileViewFragment != null && profileViewFragment.getThisProfileIsBlocked()) {
                        profileViewFragment.setThisProfileIsBlocked(false);
                    } else if (profileViewFragment != null) {
                        profileViewFragment.setThisProfileIsBlocked(true);
                    }
                    if (add) {
                        toastText = "Profile blocked";
                        NetResponse.Account account = Utils.createAccountFromAccountParcelable(accountParcelable);
                        // Entries are removed from the list returned by getInboxItems on
                        // MyApplication; a null list skips the loop.
                        LinkedList<NetResponse.Account> accounts = ((MyApplication) host.getApplicationContext()).getInboxItems();
                        Iterator<NetResponse.Account> iterator;
                        if (accounts != null) {
                            iterator = accounts.iterator();
                        } else {
                            iterator = null;
                        }

                        // Drop the blocked user's private-message entries from the inbox
                        while (true) {
                            // A null iterator, meaning there was no inbox list, ends the loop at
                            // once.
                            if (!(iterator != null)) break;
                            if (!iterator.hasNext()) break;
                            NetResponse.Account accountHolder = iterator.next();
                            if (accountHolder.getInboxType() != 1)
                                continue;
                            if (accountHolder.getAccount_id() != null) {
                                if (accountHolder.getAccount_id().equals(account.getAccount_id())) {
                                    // Removing through the iterator keeps the LinkedList walk
                                    // valid, and every matching entry goes, not just the first.
                                    iterator.remove();
                                }
                            }
                        }
                        // The profile screen closes with a slide-right animation only when it was
                        // opened from the inbox.
                        if (profileActivity != null && profileActivity.isLaunchedFromInbox) {
                            profileActivity.finish();
                            profileActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    } else {
                        toastText = "Profile unblocked";
                    }
                    // A response that is not OK shows no toast and changes nothing.
                    Utils.toast(toastText, host);
                }
            } catch (Exception exc) {
                // Any failure in this block, such as a null host or a failed cast to
                // MyApplication, is only printed.
                exc.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The request starts before the dialog is dismissed; an AsyncTask runs only once, so a
        // second click on the same instance throws IllegalStateException.
        execute();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
