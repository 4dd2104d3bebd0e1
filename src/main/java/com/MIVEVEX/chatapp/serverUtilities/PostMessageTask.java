/*
 * Sends one chat message to /message in the background and, when the post goes through, saves it
 * in the local message database. The message's type, data and recipient ID become three form
 * parts. The Response is passed to the BaseTask listener on the UI thread, while a failure yields
 * null and no callback. No dialog is shown.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.content.Context;
import android.util.Log;

import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.nl.services.NetConnection;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class PostMessageTask extends BaseTask<Void, Void, Response> {

    private static final String TAG = PostMessageTask.class.getSimpleName();
    /**
     * Form field names for the three message parts.
     */
    private static final String TYPE = "type";
    private static final String DATA = "data";
    private static final String TO = "to";

    /**
     * Held weakly and read both for the database helper and for a forced sign-out.
     */
    private final WeakReference<Context> mContext;
    private final Message mMessage;

    public PostMessageTask(Context ctxt, Message message) {
        mContext = new WeakReference<>(ctxt);
        mMessage = message;
    }

    @Override
    protected Response doInBackground(Void... params) {

        MessagesDatabaseHelper messagesDatabaseHelper = new MessagesDatabaseHelper(mContext.get());
        NetConnection netConnection = NetConnection.getInstance();

        try {

            MultipartEntity entity = new MultipartEntity();
            entity.addPart(TYPE, new StringBody(mMessage.getType().getValue()));
            // The message text is encoded with the platform default charset, unlike the other
            // parts, which use the single-argument StringBody constructor.
            entity.addPart(DATA, new StringBody(mMessage.getData(), Charset.defaultCharset()));
            entity.addPart(TO, new StringBody(Integer.toString(mMessage.getTo())));

            Response response = netConnection.postX("/message", entity, "http://api.chatservice.example");
            // A reply containing Invalid Credentials starts a forced sign-out but does not stop
            // the message from being stored below.
            if (response.toString().contains("Invalid Credentials")) {
                SignOutMultiple signOutMultiple = new SignOutMultiple(mContext.get());
                signOutMultiple.forceSignOut(true);
            }
            // Saved only after postX returns without throwing, so a message whose post failed is
            // never written locally.
            messagesDatabaseHelper.addSingleMessage(mMessage);
            return response;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
            return null;
        }

    }

    @Override
    protected void onPostExecute(Response response) {
        if (response != null && onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(response);
        }
    }
}
