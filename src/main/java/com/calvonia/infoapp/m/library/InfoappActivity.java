package com.calvonia.infoapp.m.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the site at app_root_url in a WebView. If loading fails on that host, it swaps in the
 * error view.
 */
public class InfoappActivity extends PushActivity {

    private WebView mContentView = null;
    private View mErrorView = null;
    private boolean mHasError = false;
    private boolean mIsOffline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.main);

        mContentView = (WebView)this.findViewById(R.id.content);
        mErrorView = this.findViewById(R.id.error);

        mContentView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mContentView.setScrollbarFadingEnabled(true);
        mContentView.setFocusable(false);

        final String homeUrl = this.getString(R.string.app_root_url);

        mContentView.setWebViewClient(
            new WebViewClient() {
                // keeps track of the host (if any) of the specified home URL:
                private final String host = homeUrl == null ? null : Uri.parse(homeUrl).getHost();

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // if this error occurs in any hosted (show the error view) or external (remember it for back navigation) URL:
                    if (failingUrl != null) {
                        Uri requestUri = Uri.parse(failingUrl);
                        // A failure on the home host replaces the page with the error view. Any
                        // other failure only sets mHasError, so the next back press can skip the
                        // failed entry.
                        if (requestUri.isAbsolute() && requestUri.getHost() != null && requestUri.getHost().equals(host))
                            setError();
                        else
                            mHasError = true;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled = false;

                    // Returning false leaves the load to the WebView itself.
                    if (url != null && view != null) {
                        // safe to assume some kind of traffic is coming...
                        setNetworkBlocking();

                        // parse the URI & extract key parts:
                        Uri requestUri = Uri.parse(url);

                        // handle it! if not an internal request...
                        // rule #1: any opaque url, e.g. mailto:, tel: or market: links
                        if (requestUri.isOpaque()) {
                            openOutside(view, requestUri);
                            handled = true;
                        }
                        // rule #2: any url with a host different than the specified home URL:
                        // e.g. http://maps.google.com?place...
                        else if (requestUri.isAbsolute()) {
                            String requestedHost = requestUri.getHost();
                            // Absolute URLs with no host stay inside the WebView, as do home-host
                            // URLs.
                            if (requestedHost != null && !requestedHost.equals(host)) {
                                openOutside(view, requestUri);
                                handled = true;
                            }
                        }
                    }

                    return handled;
                }

                private void openOutside(WebView view, Uri uri) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    catch (ActivityNotFoundException e) {
                        // no installed app opens this link, so it is dropped
                    }
                }
            });

        WebSettings settings = mContentView.getSettings();

        settings.setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);

        // app cache size limit applies only before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Converts megabytes to bytes, for example 5 → 5,242,880. The 1024L factor makes this
            // long arithmetic.
            settings.setAppCacheMaxSize(this.getResources().getInteger(R.integer.app_cache_size_mb) * 1024L * 1024L);

            // which is the easiest way to up the quota as well:
            mContentView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                    // Grants twice the space asked for each time the cache fills.
                    quotaUpdater.updateQuota(2 * spaceNeeded);
                }
            });
        }

        // allow javascript in the web app:
        settings.setJavaScriptEnabled(true);

        // tag our user-agent string:
        settings.setUserAgentString(settings.getUserAgentString() + this.getUserAgentPostfix());

        // A fresh start loads the home page. Recreation restores the saved history instead.
        if (savedInstanceState == null) {
            mContentView.loadUrl(homeUrl);
        }
        else {
            mContentView.restoreState(savedInstanceState);
        }
    }

    private String getUserAgentPostfix() {
        PackageManager pm = this.getPackageManager();

        String versionCode;
        String versionName;
        try {
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionCode = String.valueOf(pi.versionCode);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "0";
            versionName = "0.0.0";
        }

        // For example " <package>/12:1.2.0". The leading space separates it from the stock agent.
        return " " + this.getPackageName() + "/" + versionCode + ":" + versionName;
    }

    protected void setError() {
        mContentView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when connectivity disagrees with mIsOffline. It blocks network loads after going
     * offline, unblocks them after reconnecting, and flips the flag.
     */
    protected void setNetworkBlocking() {
        if (mContentView != null) {
            // only detect one state change per "page load event"...
            if (mIsOffline == isConnected()) {
                WebSettings settings = mContentView.getSettings();

                settings.setBlockNetworkLoads(!mIsOffline);
                mIsOffline = !mIsOffline;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mContentView.saveState(outState);
    }

    @Override
    public void onStop() {
        // An activity stopped on the error view is finished, so the next launch starts again from
        // the home page.
        if (mErrorView.getVisibility() == View.VISIBLE) {
            this.finish();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history only while content is visible. Otherwise the activity's
        // default handling applies.
        if (mErrorView.getVisibility() == View.GONE && mContentView.canGoBack())
        {
            // take a copy of the browsing history before moving on:
            WebBackForwardList history = mContentView.copyBackForwardList();

            // capture the current URL before moving back:
            String currentUrl = mContentView.getUrl();
            mContentView.goBack();

            // failed to open page? back up one extra stop:
            if (mHasError && history.getSize() > 1)
            {
                // Keeps stepping back over earlier entries that share the current URL, and stops
                // at the first different one.
                for (int i = history.getCurrentIndex() - 1; i >= 0; i--)
                {
                    WebHistoryItem item = history.getItemAtIndex(i);
                    if (!currentUrl.equals(item.getUrl()))
                        break;

                    mContentView.goBack();
                }
            }

            // Cleared after one back press whether or not extra steps were taken.
            mHasError = false;
        }
        else
        {
            super.onBackPressed();
        }
    }
}
