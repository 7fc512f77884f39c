/*
 * Robolectric tests of the app's push handling, driven the way Android joins GCM's pieces. Intents
 * are broadcast to the app's receiver under its C2D_MESSAGE permission, and runGcmServices
 * delivers them and runs each GCMIntentService they start. Each test gets a fresh PushServer,
 * stopped afterwards. Tests check its device ids for APP_ID, GCMRegistrar's stored id and
 * on-server flag, and the posted notification and toast.
 */
package com.calvonia.infoapp.m.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import example.push.PushServer;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration with GCM and the push server, and push messages, through the app's
 * receiver and service as Android joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String APP_ID = "cityofmaysvilleky";

    private final Application context = RuntimeEnvironment.getApplication();
    private PushServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test starts with no devices, so no test sees another's registrations.
        server = new PushServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Delivers pending broadcasts, then runs each service they started, as Android would. */
    static void runGcmServices() {
        // Idling the main looper delivers pending broadcasts; the receiver only queues a service
        // start, which the shadow records without running.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each queued intent is run synchronously through a new GCMIntentService, and the loop
            // goes on until no start is left.
            Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends an intent to the app's receiver as GCM does. */
    private void sendFromGcm(Intent intent) {
        String packageName = context.getPackageName();
        // Category, package and permission address the intent as GCM addresses its intents to the
        // app, so only a receiver holding the permission gets it.
        context.sendBroadcast(intent.addCategory(packageName).setPackage(packageName), packageName + Manifest.permission.C2D_MESSAGE);
        runGcmServices();
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0; a later post with that id replaces it.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void firstLaunchRegistersWithGcmAndReportsToServer() {
        Robolectric.buildActivity(InfoappActivity.class).setup();
        // Launch alone sets off registration; running the services carries GCM's answer through to
        // the report to the server.
        runGcmServices();

        String registrationId = GCMRegistrar.getRegistrationId(context);
        assertFalse(registrationId.isEmpty());
        assertEquals(Set.of(registrationId), server.devices(APP_ID));
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
    }

    @Test
    public void offlineLaunchDoesNotRegister() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(InfoappActivity.class).setup();
        // With no active network nothing is queued after idling, so the app skipped registration.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void unconfirmedIdIsReportedAgainAtNextStart() throws Exception {
        Robolectric.buildActivity(InfoappActivity.class).setup();
        runGcmServices();
        String registrationId = GCMRegistrar.getRegistrationId(context);
        // The old server is stopped first because a new one binds the same loopback port; the new
        // one starts with no devices.
        server.stop();
        server = new PushServer();
        GCMRegistrar.setRegisteredOnServer(context, false);

        // The stored id is reported again without asking GCM, as the empty service queue below
        // confirms; the report runs off the test thread, so the flag is polled up to 100 times 50
        // ms, five seconds.
        Robolectric.buildActivity(InfoappActivity.class).setup();
        for (int i = 0; i < 100 && !GCMRegistrar.isRegisteredOnServer(context); i++) {
            Thread.sleep(50);
        }

        assertEquals(Set.of(registrationId), server.devices(APP_ID));
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void unregisteringDeregistersFromServer() {
        Robolectric.buildActivity(InfoappActivity.class).setup();
        runGcmServices();

        // GCM's unregistered answer must remove the device from the server and clear both the
        // stored id and the flag.
        sendFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", context.getPackageName()));

        assertEquals(Set.of(), server.devices(APP_ID));
        assertEquals("", GCMRegistrar.getRegistrationId(context));
        assertFalse(GCMRegistrar.isRegisteredOnServer(context));
    }

    @Test
    public void failedReportIsRetried() throws Exception {
        server.stop();
        Thread report = new Thread(() -> GCMIntentService.register(context, "device-1", false));
        report.start();
        // The first try is refused; the report then sleeps before trying again.
        while (report.isAlive() && report.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // The loop above ends once the thread sleeps or dies; the server returns during that
        // sleep, and join waits at most ten seconds for the retry.
        server = new PushServer();
        report.join(10000);

        assertEquals(Set.of("device-1"), server.devices(APP_ID));
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
    }

    @Test
    public void messageBecomesNotificationAndToastWhileInFront() {
        Robolectric.buildActivity(InfoappActivity.class).setup();

        // The text comes from the price extra; with the activity in front it also appears as a
        // toast.
        sendFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("price", "Water main repair on Market St"));

        Notification notification = lastNotification();
        assertEquals("City of Maysville", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Water main repair on Market St", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.notification, notification.sound.toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(InfoappActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("New Message: Water main repair on Market St", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedMessagesBecomeNotification() {
        // A deleted_messages notice carries its count as text, so 3 shows in the notification.
        sendFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));

        assertEquals("From GCM: server deleted 3 pending messages!",
                lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
