/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves. It plays Google's
 * push service on the device: it issues registration ids itself and answers as GCM does, with a
 * REGISTRATION broadcast to the app. Only the members the app calls are here.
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

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Passes: this stand-in is the device's GCM.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException when the manifest lacks the app's C2D_MESSAGE permission or a
     * receiver, in the app's category, for GCM's intents.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String permission = getPermission(context);
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            if (pm.queryBroadcastReceivers(getAppIntent(context, action), 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /**
     * Issues a new registration id and broadcasts it to the app, as GCM answers a registration:
     * only to receivers that hold the app's C2D_MESSAGE permission.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = getAppIntent(context, ACTION_REGISTRATION)
                .putExtra("registration_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent, getPermission(context));
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * The stand-in holds no receiver, wake lock or thread between calls, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }

    /**
     * GCM's intent for an action, addressed to the app's package and category.
     */
    private static Intent getAppIntent(Context context, String action) {
        return new Intent(action).addCategory(context.getPackageName()).setPackage(context.getPackageName());
    }

    private static String getPermission(Context context) {
        return context.getPackageName() + ".permission.C2D_MESSAGE";
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
