// Stand-in for the GCM client library (no push service): the registration id is made here and reaches the app's GCMBroadcastReceiver, and through it its GCMIntentService, as the push service would hand it over.
package com.google.android.gcm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Nothing on the device is needed by this stand-in. */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException unless the app declares the permission
     * {@code <package>.permission.C2D_MESSAGE} and a receiver guarded by
     * {@code com.google.android.c2dm.permission.SEND} takes the REGISTRATION and RECEIVE intents
     * of the app's category.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            if (receivers(context, new Intent(action)).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
    }

    public static void unregister(Context context) {
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    /** Nothing is held that needs releasing. */
    public static void onDestroy(Context context) {
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /** Stores a new id ("" to clear it) and returns the old one; the server does not know a new id yet. */
    static String setRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        SharedPreferences.Editor editor = preferences(context).edit().putString(PROPERTY_REG_ID, regId);
        if (!regId.equals(old)) {
            editor.putBoolean(PROPERTY_ON_SERVER, false);
        }
        editor.commit();
        return old;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The app's receivers that the push service may hand this intent to. */
    private static List<ResolveInfo> receivers(Context context, Intent intent) {
        String pkg = context.getPackageName();
        intent.setPackage(pkg).addCategory(pkg);
        List<ResolveInfo> allowed = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (PERMISSION_SEND.equals(info.activityInfo.permission)) {
                allowed.add(info);
            }
        }
        return allowed;
    }

    /** Hands the intent to the app's receivers on the main thread, as the push service does. */
    private static void deliver(Context context, final Intent intent) {
        final Context app = context.getApplicationContext();
        final List<ResolveInfo> targets = receivers(app, intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ResolveInfo info : targets) {
                    try {
                        BroadcastReceiver receiver = (BroadcastReceiver) app.getClassLoader()
                                .loadClass(info.activityInfo.name).getDeclaredConstructor().newInstance();
                        receiver.onReceive(app, new Intent(intent).setClassName(app, info.activityInfo.name));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot start receiver " + info.activityInfo.name, e);
                    }
                }
            }
        });
    }
}
