/*
 * Receives push-messaging callbacks and turns them into a local broadcast and a system
 * notification. It also registers and unregisters the device's registration id with a web server
 * over HTTP, retrying with backoff. Both `onRegistered` and `onUnregistered` pass through the
 * static `register` method, which `PushActivity` also calls from a background task. Notifications
 * and server calls happen only on Jelly Bean or later; on older versions they silently do nothing.
 */
package com.calvonia.infoapp.m.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Base address of the registration endpoint; `register` appends the device, app and mode as
     * query parameters.
     */
    private static final String REGISTER_URL = "https://push-server.example/register.aspx";
    /**
     * `PushActivity` registers its receiver for this action and reads this extra, so the two names
     * must stay matched with that receiver.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.calvonia.push.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    protected String[] getSenderIds(Context context) {
        // A single sender id, read from the `gcm_sender_id` string resource.
        return new String[]
        {
            context.getString(R.string.gcm_sender_id)
        };
    }

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        // The `false` flag selects registration: up to five attempts, and a success marks the
        // device as registered on the server.
        register(context, registrationId, false);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        // The `true` flag adds `deregister=y` and makes a single attempt.
        register(context, registrationId, true);
    }

    @Override
    public void onError(Context context, String errorId)
    {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId)
    {
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        // The text shown to the user comes from the `price` extra of the incoming message.
        String pushMsg = intent.getExtras().getString("price");

        generateNotification(context, pushMsg);
    }

    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        // For example, a `total` of 3 yields "From GCM: server deleted 3 pending messages!".
        String message = String.format(Locale.US, "From GCM: server deleted %1$d pending messages!", total);

        generateNotification(context, message);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(Context context, String message)
    {
        // Below Jelly Bean neither the broadcast nor the notification is produced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // notify the activity:
            Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
            intent.putExtra(EXTRA_MESSAGE, message);
            // The local broadcast reaches only receivers in this app's process, so the toast
            // appears only while `PushActivity` is resumed.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // generate the system notification:
            int icon = R.drawable.ic_launcher;
            long when = System.currentTimeMillis();

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = context.getString(R.string.app_name);

            Intent root = new Intent(context, InfoappActivity.class);
            // `CLEAR_TOP` with `SINGLE_TOP` brings an existing `InfoappActivity` to the front
            // instead of stacking a new one.
            root.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, root, 0);

            Notification notification = new Notification.Builder(context)
                    .setContentText(message)
                    .setSmallIcon(icon)
                    .setWhen(when)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .build();
            // Tapping the notification removes it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The sound is the raw `notification` resource, addressed by its numeric id in an
            // `android.resource` URI.
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
            notification.defaults |= Notification.DEFAULT_VIBRATE; // vibrate!

            // The fixed id 0 makes each new notification replace the previous one.
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Performs blocking network I/O and sleeps between retries, so it is called off the main
     * thread: from the GCM service callbacks and from `PushActivity`'s background task.
     */
    static void register(Context context, String registrationId, boolean unregister)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Uri.Builder uriBuilder = Uri.parse(REGISTER_URL).buildUpon();
            // For example, registering builds `?device=<registration
            // id>&id=<gcm_app_id>&droid=true`; unregistering appends `&deregister=y`.
            uriBuilder.appendQueryParameter("device", registrationId);
            uriBuilder.appendQueryParameter("id", context.getString(R.string.gcm_app_id));
            uriBuilder.appendQueryParameter("droid", "true");

            if (unregister)
                uriBuilder.appendQueryParameter("deregister", "y");

            URL url;
            try {
                url = new URL(uriBuilder.build().toString());
            } catch (MalformedURLException e) {
                // If the URL cannot be built, it gives up without touching the
                // registered-on-server flag.
                return;
            }

            // The first wait is a random 2000–2999 ms and doubles after each failure. For example,
            // a start of 2500 gives waits of 2500, 5000, 10000 and 20000 ms between five attempts.
            long backoff = new Random().nextInt(1000) + 2000;
            int maxAttempts = unregister ? 1 : 5;

            for (int i = 1; i <= maxAttempts; i++)
            {
                HttpURLConnection conn = null;

                try {
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    // Reading the status code is what sends the request.
                    int status = conn.getResponseCode();  // must request status to get a response!
                    if (status == HttpURLConnection.HTTP_OK)
                    {
                        // Stores `true` after a registration and `false` after an unregistration;
                        // `PushActivity` checks this flag to skip registering with the server
                        // again.
                        GCMRegistrar.setRegisteredOnServer(context, !unregister);
                        return;
                    }
                    else
                    {
                        // A non-200 status becomes an `IOException`, so it follows the same retry
                        // path as a network failure.
                        throw new IOException("Post failed with error code " + status);
                    }
                }
                catch (Exception e)
                {
                    // only I/O failures are retried:
                    if (e instanceof IOException)
                    {
                        if (conn != null)
                            conn.disconnect();

                        // The last attempt ends without sleeping.
                        if (i == maxAttempts)
                            break;

                        try {
                            // An interrupt here, such as from cancelling `PushActivity`'s task,
                            // restores the interrupt flag and stops retrying.
                            Thread.sleep(backoff);
                        } catch (InterruptedException e2) {
                            // Thread interrupted: abort this!
                            Thread.currentThread().interrupt();
                            break;
                        }

                        // bump for next round:
                        backoff *= 2;
                        continue;
                    }

                    break;
                }
                finally
                {
                    // Runs on every exit from the attempt, including the `return` after success
                    // and the `continue` before the next try.
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }
    }
}
