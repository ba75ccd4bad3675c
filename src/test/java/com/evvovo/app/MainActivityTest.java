/*
 * Drives MainActivity through Robolectric and checks each feature from outside the activity. It
 * covers WebView setup and the first load, site links arriving by intent, page links that stay,
 * download or open elsewhere, DownloadManager requests, the progress bar, the offline panel and
 * retry, search, back, recreate and teardown. launch stores the ActivityController in a field, so
 * later steps can send new intents to the same activity, recreate it or destroy it. The WebView
 * callbacks are called directly on the clients taken from the ShadowWebView, using hand-built
 * requests and errors.
 */
package com.evvovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.web.DownloadHandler;
import app.web.NavigationWebViewClient;
import app.web.ProgressChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;

/** Each job of the app, run from MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A plain launch is expected to load this URL. Tests also use it as the fallback when a launch
     * link is refused.
     */
    private static final String HOME = "https://appsite.example/";

    /**
     * Each launch replaces this field, so newIntent, recreate and destroy always act on the
     * activity launched last.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity launch() {
        // A launcher intent carries no link, so the activity is expected to load HOME.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * Only the URL and the main-frame flag vary. Every request is a GET with a gesture, not a
     * redirect, and has no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Sends a host lookup failure for HOME. The mainFrame flag decides whether the error belongs
     * to the page or to one of its subresources.
     */
    private static void failLoad(MainActivity activity, boolean mainFrame) {
        web(activity).getWebViewClient().onReceivedError(activity.webView, request(HOME, mainFrame),
                new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
    }

    /**
     * Fails unless exactly one request was queued, so a stray second download or a missing one is
     * caught.
     */
    private static DownloadManager.Request onlyDownload(MainActivity activity) {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        return downloads.getRequest(0);
    }

    @Test
    public void launchShowsTheLayoutConfiguresTheWebViewAndLoadsHome() {
        MainActivity activity = launch();

        assertTrue(activity.findViewById(R.id.site_webview) instanceof WebView);
        assertEquals(View.GONE, activity.offlinePanel.getVisibility());
        // The status bar and navigation bar take the app's dark and paper colours.
        assertEquals(activity.getColor(R.color.forest_dark), activity.getWindow().getStatusBarColor());
        assertEquals(activity.getColor(R.color.paper), activity.getWindow().getNavigationBarColor());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The WebView's default user agent is kept, with the app token and version appended after
        // a space.
        assertTrue(settings.getUserAgentString().endsWith(" APPSITE-Android/1.1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(web(activity).getWebChromeClient() instanceof ProgressChromeClient);
        assertTrue(web(activity).getWebViewClient() instanceof NavigationWebViewClient);
        assertTrue(web(activity).getDownloadListener() instanceof DownloadHandler);
        assertEquals(HOME, web(activity).getLastLoadedUrl());
    }

    @Test
    public void siteLinkFromOutsideLoadsAtLaunchAndWhileRunning() {
        MainActivity activity = launch(view("https://shop.appsite.example/item?id=7"));
        assertEquals("https://shop.appsite.example/item?id=7", web(activity).getLastLoadedUrl());

        controller.newIntent(view("https://appsite.example/news"));
        assertEquals("https://appsite.example/news", web(activity).getLastLoadedUrl());
        controller.newIntent(view("http://appsite.example/plain"));
        // A plain HTTP link sent while the app runs is ignored, so the last loaded URL stays the
        // earlier page.
        assertEquals("https://appsite.example/news", web(activity).getLastLoadedUrl());

        // A link on a port other than 443 is refused at launch, and the activity falls back to
        // HOME.
        assertEquals(HOME, web(launch(view("https://appsite.example:8443/x"))).getLastLoadedUrl());
    }

    @Test
    public void manifestRoutesSiteLinksToTheRunningActivity() throws Exception {
        MainActivity activity = launch();
        ActivityInfo info = activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0);
        // With singleTask, a site link reaches the running instance through newIntent instead of
        // opening a second activity. The check also confirms that a BROWSABLE subdomain link
        // resolves to MainActivity first.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        Intent link = view("https://m.appsite.example/a").addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
    }

    @Test
    public void pageLinksStayDownloadOrGoOut() {
        MainActivity activity = launch();
        NavigationWebViewClient client = (NavigationWebViewClient) web(activity).getWebViewClient();
        WebView webView = activity.webView;

        // Returning false lets the WebView load the link itself. That happens for a site page in
        // the main frame, for an off-site request in a subframe, and for a site URL through the
        // string overload. None of these starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appsite.example/p", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://ads.other.example/f", false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.appsite.example/p"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An off-site main-frame link to a file ending in upper-case .APK is queued as a download
        // instead of being opened elsewhere.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://cdn.other.example/App.APK", true)));
        assertEquals(Uri.parse("https://cdn.other.example/App.APK"), shadowOf(onlyDownload(activity)).getUri());

        // Off-site pages and mailto and tel links are each handled by starting an ACTION_VIEW
        // intent with the same URI.
        for (String url : new String[] {"https://other.example/page", "mailto:help@appsite.example", "tel:+15550100"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
    }

    @Test
    public void linkWithNoAppToOpenItShowsAToast() {
        MainActivity activity = launch();
        // With activity checking on, starting an intent that no app resolves fails, so the failure
        // toast path runs.
        shadowOf(activity.getApplication()).checkActivities(true);

        assertTrue(web(activity).getWebViewClient()
                .shouldOverrideUrlLoading(activity.webView, request("https://other.example/page", true)));
        assertEquals(activity.getString(R.string.link_open_failed), ShadowToast.getTextOfLatestToast());
        // The static handler still reports the link as handled when nothing can open it, and it
        // shows a second toast.
        assertTrue(MainActivity.handleUrlNavigation(activity, "mailto:help@appsite.example"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.link_open_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadRequestCarriesNameTypeAgentAndCookies() {
        MainActivity activity = launch();
        String url = "https://files.appsite.example/get/report.pdf";
        // The cookie set for this URL must be copied into the download request's Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // The filename from Content-Disposition becomes both the request title and the file name
        // in the Downloads folder.
        web(activity).getDownloadListener().onDownloadStart(url, "TestAgent/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234);

        ShadowDownloadManager.ShadowRequest request = shadowOf(onlyDownload(activity));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getDestination().getPath()
                .endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent/1")));
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badDownloadUrlShowsTheFailureToast() {
        MainActivity activity = launch();

        // An FTP URL queues nothing and shows only the failure toast.
        activity.startDownload("ftp://files.other.example/a.zip", null, null, null);

        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressBarFollowsLoadingAndHidesWhenDone() {
        MainActivity activity = launch();

        // Progress below 100 shows the bar with that value. Progress of 100 hides the bar.
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void offlineErrorShowsThePanelAndRetryReloadsTheLastSitePage() {
        MainActivity activity = launch();
        // A site page starts and then an off-site one. Retry must reload the site page, so
        // off-site page starts do not replace the remembered page.
        web(activity).getWebViewClient().onPageStarted(activity.webView, "https://appsite.example/deals", null);
        web(activity).getWebViewClient().onPageStarted(activity.webView, "https://other.example/", null);

        // Under Robolectric's default network state the app counts as offline. A main-frame error
        // therefore hides the WebView and shows the panel.
        failLoad(activity, true);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());

        activity.findViewById(R.id.retry_button).performClick();
        assertEquals("https://appsite.example/deals", web(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    }

    @Test
    public void errorsOnlineOrOfSubresourcesKeepThePage() {
        MainActivity activity = launch();
        // A subresource error leaves the panel hidden, whatever the network state.
        failLoad(activity, false);
        assertEquals(View.GONE, activity.offlinePanel.getVisibility());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        // Once the active network has the INTERNET capability, a main-frame error counts as an
        // online error and the page stays.
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        failLoad(activity, true);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.offlinePanel.getVisibility());

        // With the default network marked inactive, the same error shows the panel again even
        // though the capability is still set.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        failLoad(activity, true);
        assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
        // A finished page load hides the panel again.
        web(activity).getWebViewClient().onPageFinished(activity.webView, HOME);
        assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    }

    @Test
    public void searchButtonOpensTheSearchPage() {
        MainActivity activity = launch();

        activity.findViewById(R.id.search_button).performClick();

        assertEquals("https://appsite.example/search", web(activity).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        MainActivity activity = launch();
        web(activity).pushEntryToHistory(HOME);
        // Two history entries make going back possible. The test counts goBack calls instead of
        // checking the URL.
        web(activity).pushEntryToHistory("https://appsite.example/a");

        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A new activity has no history, so back finishes it.
        MainActivity fresh = launch();
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void recreateRestoresTheWebViewInsteadOfLoadingHome() {
        MainActivity activity = launch();
        // The pushed entry becomes the current page. After recreate, the new activity must show it
        // rather than HOME, which shows that the WebView state was restored.
        web(activity).pushEntryToHistory("https://appsite.example/cart");

        controller.recreate();

        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals("https://appsite.example/cart", web(recreated).getLastLoadedUrl());
    }

    @Test
    public void closeDetachesClientsAndDestroysTheWebView() {
        MainActivity activity = launch();
        // The shadow is kept before teardown so the destroyed WebView can still be inspected.
        ShadowWebView webView = web(activity);

        controller.pause().stop().destroy();

        // Teardown must destroy the WebView and clear both the WebViewClient and the
        // WebChromeClient.
        assertTrue(webView.wasDestroyCalled());
        assertNull(webView.getWebViewClient());
        assertNull(webView.getWebChromeClient());
    }
}
