/*
 * Launches the app under Robolectric the way a home screen would and prints what a user and the
 * push server see. The launcher activity is found through the package manager with a MAIN/LAUNCHER
 * intent limited to the app's package. It is built from that intent and set up, then
 * runGcmServices carries the launch's registration through. A PushServer runs for the whole run
 * and is stopped in finally.
 */
package com.calvonia.infoapp.m.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import example.push.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its Android host, as a home screen does, with the push-server
 * stand-in on this machine, and prints what a user and the server see.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the activity so the report sent during launch has a server to reach.
        PushServer server = new PushServer();
        try {
            Application context = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            // resolveActivity gives null when no launcher activity is declared, and this line then
            // fails with a NullPointerException.
            ActivityInfo launcher = context.getPackageManager().resolveActivity(launch, 0).activityInfo;
            launch.setClassName(launcher.packageName, launcher.name);
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();
            PushTest.runGcmServices();

            WebView webView = activity.findViewById(R.id.content);
            System.out.println("Launched:             " + launcher.name);
            System.out.println("Page loaded:          " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("User agent:           " + webView.getSettings().getUserAgentString());
            System.out.println("Error view shown:     " + (activity.findViewById(R.id.error).getVisibility() == View.VISIBLE));
            System.out.println("Registration id:      " + GCMRegistrar.getRegistrationId(context));
            System.out.println("Registered on server: " + GCMRegistrar.isRegisteredOnServer(context));
            // The server's record is read under the app id held in the gcm_app_id string resource.
            System.out.println("Server's record:      " + server.devices(context.getString(R.string.gcm_app_id)));
        } finally {
            server.stop();
        }
    }
}
