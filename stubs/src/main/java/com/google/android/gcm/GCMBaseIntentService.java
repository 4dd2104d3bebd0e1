// Stand-in for the GCM client library (no push service): the base of the app's GCM service; it dispatches the push intents it is started with to the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** A RECEIVE intent with message_type "deleted_messages" and its "total_deleted". */
    protected void onDeletedMessages(Context context, int total) {
    }

    /** The SERVICE_NOT_AVAILABLE error (this stand-in makes no retry). */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                onRegistered(this, regId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                onUnregistered(this, GCMRegistrar.setRegistrationId(this, ""));
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                onRecoverableError(this, error);
            } else if (error != null) {
                onError(this, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
