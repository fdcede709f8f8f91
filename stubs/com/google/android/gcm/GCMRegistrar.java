/*
 * Stand-in for the GCM helper library's GCMRegistrar (com.google.android.gcm), which is not
 * served. It is the device side of the push host: it keeps the registration id in the app's
 * preferences and hands registration to the app's GCM service as a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_SENDER = "sender";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Push runs on any device this stand-in runs on. */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException when the manifest lacks the package's C2D_MESSAGE permission or
     * the app's GCM receiver.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        Intent receive = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(receive, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + ACTION_RECEIVE);
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Gives the device a new registration id and delivers it to the app's receiver, as the push
     * service does once registration succeeds.
     */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        if (senderIds.length > 0) {
            intent.putExtra(EXTRA_SENDER, senderIds[0]);
        }
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context));
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
