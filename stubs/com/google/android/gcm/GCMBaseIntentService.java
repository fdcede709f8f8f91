/*
 * Stand-in for the GCM helper library's GCMBaseIntentService (com.google.android.gcm), which is
 * not served. It dispatches the REGISTRATION and RECEIVE intents that GCMBroadcastReceiver hands
 * on to the app's callbacks, storing or clearing the registration id on the way.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
        this.senderIds = senderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            } else if (error != null) {
                // Any error passes onRecoverableError, so with its default true onError never runs
                // and no retry follows; the GCM library asks this only for SERVICE_NOT_AVAILABLE,
                // retrying with backoff, and sends other errors to onError.
                if (!onRecoverableError(context, error)) {
                    onError(context, error);
                }
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
