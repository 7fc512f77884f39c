/*
 * Routes GCM broadcasts to `GCMIntentService` by returning that class's name to the base receiver.
 */
package com.calvonia.infoapp.m.library;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PushBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
