/*
 * Robolectric tests of InfoappActivity's WebView handling. Before each test, launch() sets up a
 * fresh activity and takes its WebView (id content) and the WebViewClient the activity installed
 * on it. Tests call that client's callbacks directly, as the WebView would on a link or a load
 * error. They read the outcome through Robolectric shadows: last loaded URL, settings, next
 * started intent, view visibility and whether the activity is finishing.
 */
package com.calvonia.infoapp.m.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The site in the WebView, link routing, the error view, back, and offline blocking.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoappActivityTest {

    private static final String HOME = "https://www.cityofmaysville.example/";

    private ActivityController<InfoappActivity> controller;
    private InfoappActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the home page is already
        // requested and the client installed when a test begins.
        controller = Robolectric.buildActivity(InfoappActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.content);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Puts pages in the WebView's history, as following links does. */
    private static void visit(WebView view, String... urls) {
        // Entries are pushed in order, so the last URL becomes the current page; repeated URLs
        // stay separate entries, which the back tests rely on.
        for (String url : urls) {
            shadowOf(view).pushEntryToHistory(url);
        }
    }

    @Test
    public void launchLoadsHomePageWithJavaScriptAndTaggedUserAgent() {
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getAllowFileAccess());
        // The leading space shows the tag is appended to the existing user agent string rather
        // than replacing it.
        assertTrue(webView.getSettings().getUserAgentString()
                .endsWith(" com.calvonia.infoapp.m.client.cityofmaysvilleky/1:1.0"));
    }

    @Test
    public void recreatedActivityRestoresHistoryInsteadOfHomePage() {
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(HOME + "news");
        Bundle saved = new Bundle();
        // The bundle goes to a second activity's setup, which must reload the current page, the
        // news page, from it instead of HOME.
        controller.saveInstanceState(saved);

        ActivityController<InfoappActivity> again = Robolectric.buildActivity(InfoappActivity.class).setup(saved);
        WebView restored = again.get().findViewById(R.id.content);

        assertEquals(HOME + "news", shadowOf(restored).getLastLoadedUrl());
        assertEquals(HOME + "news", restored.getUrl());
    }

    @Test
    public void linksOnHomeHostStayAndOthersOpenOutside() {
        // False means the WebView loads the link itself: both a relative path and a full URL on
        // HOME's host stay inside.
        assertFalse(client.shouldOverrideUrlLoading(webView, "/events"));
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "events"));

        // A tel: link is handled by starting an ACTION_VIEW intent carrying the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:6065640000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:6065640000", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/?q=maysville"));
        assertEquals("https://maps.example/?q=maysville", shadowOf(activity).getNextStartedActivity().getDataString());

        // with no app to open them, such links are dropped
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity throw when nothing resolves the intent; the
        // client must still report these links as handled rather than fail.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:6065640000"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=example"));
    }

    @Test
    public void errorOnHomeHostShowsErrorViewAndStopFinishes() {
        // An error on HOME's host swaps the WebView for the error view, and the activity then
        // finishes once stopped.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME + "news");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        controller.pause().stop();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorElsewhereKeepsContent() {
        // Errors for another host, or for a scheme the WebView can't load, leave the error view
        // hidden and the activity alive after stopping.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://other.example/");
        client.onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "mailto:clerk@cityofmaysville.example");

        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        controller.pause().stop();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backStepsOverRepeatedEntriesAfterAnError() {
        visit(webView, HOME, HOME + "page", HOME + "page");
        // With history HOME, page, page and an error raised, one back press passes over both page
        // entries and lands on HOME.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "https://other.example/");

        activity.onBackPressed();

        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutErrorStepsOnce() {
        // Without an error the same history steps back just one entry, onto the duplicate page.
        visit(webView, HOME, HOME + "page", HOME + "page");

        activity.onBackPressed();

        assertEquals(HOME + "page", webView.getUrl());
    }

    @Test
    public void backLeavesWithoutHistoryOrOnErrorView() {
        // Nothing was visited, so back has nowhere to go and closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        InfoappActivity other = Robolectric.buildActivity(InfoappActivity.class).setup().get();
        WebView otherView = other.findViewById(R.id.content);
        visit(otherView, HOME, HOME + "page");
        // History exists here, but an error on HOME's host has put up the error view, so back
        // still closes the activity.
        shadowOf(otherView).getWebViewClient().onReceivedError(otherView, WebViewClient.ERROR_CONNECT, "refused", HOME + "page");
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void followedLinksBlockNetworkWhileOfflineAndUnblockWhenBack() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // A null active network counts as offline: following a link then sets blockNetworkLoads,
        // and once the saved network is back the next link clears it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.shouldOverrideUrlLoading(webView, "/events");
        assertTrue(webView.getSettings().getBlockNetworkLoads());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        client.shouldOverrideUrlLoading(webView, "/events");
        assertFalse(webView.getSettings().getBlockNetworkLoads());
    }
}
