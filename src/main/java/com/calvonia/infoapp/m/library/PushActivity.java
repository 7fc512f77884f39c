/*
 * Base activity that sets up push messaging when it is created, if the device runs Jelly Bean or
 * later and is online. If the device has no GCM registration id, it asks `GCMRegistrar` to
 * register. If it has one that is not yet recorded on the server, it sends that id from a
 * background task through `GCMIntentService.register`. `mHasReceiver` becomes true only after a
 * non-empty sender id is found. It controls whether the message receiver is attached in `onResume`
 * and detached in `onPause`, and whether GCM cleanup runs in `onDestroy`. `isConnected` is
 * package-visible so subclasses can also check connectivity.
 */
package com.calvonia.infoapp.m.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

abstract class PushActivity extends Activity {

    public static final boolean DEBUG = false;
    public static final String TAG = "RPS";

    /**
     * Set only inside `registerPush`, before the first `onResume`, so receiver registration and
     * unregistration stay paired.
     */
    private boolean mHasReceiver = false;
    /**
     * Kept so that `onDestroy` can cancel a server registration that is still running.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        registerPush();

    }

    /**
     * Returns false when there is no connectivity service or no active network.
     */
    boolean isConnected() {
        boolean connected = false;

        ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo != null) {
                connected = netInfo.isConnected();
            }
        }

        return connected;
    }

    private void registerPush()
    {
        // Below Jelly Bean or while offline, nothing is registered and `mHasReceiver` stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isConnected())
        {
            final Context application = this.getApplicationContext();

            try {
                // Stops if the device cannot use GCM, and in the next check, if the manifest is
                // not set up for it.
                GCMRegistrar.checkDevice(application);
            } catch (UnsupportedOperationException e) {
                return;
            }

            try {
                GCMRegistrar.checkManifest(application);
            } catch (IllegalStateException e) {
                return;
            }

            String senderId = this.getString(R.string.gcm_sender_id);

            // A null or empty sender id turns off push handling for this activity.
            if (senderId != null && !senderId.equals(""))
            {
                mHasReceiver = true;

                final String registrationId = GCMRegistrar.getRegistrationId(application);
                // An empty id means the device has no GCM registration. Registering with GCM later
                // leads to `onRegistered`, which performs the server registration.
                if (registrationId.equals(""))
                {
                    // not even registered with GCM: register them...
                    GCMRegistrar.register(application, senderId);
                }
                else if (!GCMRegistrar.isRegisteredOnServer(application))
                {
                    // run a background task to register with our server:
                    mRegisterTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            GCMIntentService.register(application, registrationId, false);
                            return null;
                        }
                    };

                    // Runs the server registration on a background thread, since `register` blocks
                    // on network I/O.
                    mRegisterTask.execute();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Detaches the receiver only if `onResume` attached it.
        if (mHasReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mHasReceiver) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mHandleMessageReceiver,
                    new IntentFilter(GCMIntentService.DISPLAY_MESSAGE_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        try {
            // `cancel(true)` interrupts the task, which ends `register`'s retry sleep.
            if (mRegisterTask != null && mRegisterTask.getStatus() != AsyncTask.Status.FINISHED) {
                mRegisterTask.cancel(true);
            }

            if (mHasReceiver) {
                // Clears `mHasReceiver` so the GCM cleanup runs only once.
                GCMRegistrar.onDestroy(this.getApplicationContext());
                mHasReceiver = false;
            }
        }
        catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Shows each locally broadcast push message as a long toast, for example "New Message: hello".
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Uses the application context rather than the receiver's context to show the
                    // toast.
                    Context application = getApplicationContext();

                    try{
                        // A broadcast without extras fails here and is ignored.
                        String newMessage = intent.getExtras().getString(GCMIntentService.EXTRA_MESSAGE);

                        Toast.makeText(application, "New Message: " + newMessage, Toast.LENGTH_LONG).show();
                    }
                    catch (Exception intentEx) {
                    }
                }
            };
}
