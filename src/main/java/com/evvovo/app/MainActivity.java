/*
 * Hosts a single WebView for one site and wires the listener classes to it. onCreate sets the
 * window colors, finds the views, and configures settings and cookies. It then attaches the chrome
 * client, view client and download handler and starts the first-open report. Finally it loads a
 * launch link, else the restored state, else the home page. The static helpers decide which URLs
 * count as the site and where other links go. navigateTo and startDownload are the shared actions
 * the listeners call back into, and currentUrl and the views are state they read and write.
 */
package com.evvovo.app;

import app.web.ButtonClickListener;
import app.web.DownloadHandler;
import app.web.FirstOpenReporter;
import app.web.NavigationWebViewClient;
import app.web.ProgressChromeClient;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Guarded by the MainActivity class monitor here and in the reporter. It stays true while a
     * report thread runs, so a second onCreate, such as after rotation, starts no second report.
     */
    public static boolean firstOpenPending;

    public WebView webView;
    public ProgressBar progressBar;
    public LinearLayout offlinePanel;
    /**
     * This is the retry target: it starts at the home page and is overwritten by navigateTo and by
     * site page starts.
     */
    public String currentUrl = "https://appsite.example/";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getColor(R.color.forest_dark));
        getWindow().setNavigationBarColor(getColor(R.color.paper));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.site_webview);
        progressBar = findViewById(R.id.page_progress);
        offlinePanel = findViewById(R.id.offline_panel);
        Button retryButton = findViewById(R.id.retry_button);
        ImageButton searchButton = findViewById(R.id.search_button);
        retryButton.setOnClickListener(new ButtonClickListener(this, 0));
        searchButton.setOnClickListener(new ButtonClickListener(this, 1));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        // Appends an app marker to the default user agent; handleUrlNavigation reads this string
        // back for direct file downloads.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " APPSITE-Android/1.1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance()
                .setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new ProgressChromeClient(this));
        webView.setWebViewClient(new NavigationWebViewClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        recordAnonymousFirstOpen();
        String openedUrlFromIntent = getLaunchUrl(getIntent());
        if (openedUrlFromIntent != null) {
            navigateTo(openedUrlFromIntent);
        } else if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            navigateTo("https://appsite.example/");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String openedUrlFromIntent = getLaunchUrl(intent);
        // The null check keeps navigateTo away from unassigned views; a link that fails the site
        // check is dropped and the current page stays.
        if (openedUrlFromIntent != null && webView != null) {
            navigateTo(openedUrlFromIntent);
        }
    }

    /** Returns the intent's link if it points to the site without user info or a non-default port. */
    public static String getLaunchUrl(Intent intent) {
        Uri data = (intent == null) ? null : intent.getData();
        // A link with port 8443 or with user info is rejected, while an explicit port 443 or no
        // port (-1) passes on to the host check.
        if (data == null || data.getUserInfo() != null || data.getPort() != -1 && data.getPort() != 443) {
            return null;
        }
        String url = data.toString();
        // isSiteUrl also requires https, so a plain http link to the site returns null here.
        if (!isSiteUrl(url)) {
            return null;
        }
        return url;
    }

    private void recordAnonymousFirstOpen() {
        // The preference is checked first without locking; the synchronized block then makes the
        // check and set of the pending flag atomic across threads.
        if (getSharedPreferences("mobile_app_analytics", MODE_PRIVATE).getBoolean("first_open_recorded", false)) {
            return;
        }
        synchronized (MainActivity.class) {
            if (firstOpenPending) {
                return;
            }
            firstOpenPending = true;
        }
        new Thread(new FirstOpenReporter(this), "appsite-first-open").start();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saving the WebView history here is what lets onCreate restore it after the activity
            // is recreated.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            // Detaching the clients drops the WebView's references to the listener objects, which
            // each hold this activity.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    /** Returns false to let the WebView load site pages; other links are downloaded or handed to other apps. */
    public static boolean handleUrlNavigation(MainActivity mainActivity, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A null scheme, as in a relative link, is treated like http or https. For example, an
        // off-site link ending in /file.APK is lowercased, matched and downloaded, and other
        // off-site web links open in an external app.
        if (scheme == null || "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            if (isSiteUrl(url)) {
                return false;
            }
            String path = uri.getPath();
            if (path != null) {
                String lowerPath = path.toLowerCase(Locale.ROOT);
                // This match runs only for non-site URLs, so such files on the site itself are
                // left to the WebView.
                if (lowerPath.endsWith(".apk") || lowerPath.endsWith(".xapk") || lowerPath.endsWith(".apks") || lowerPath.endsWith(".zip")) {
                    // No content disposition or MIME type is known here, so the file name is
                    // guessed from the URL alone.
                    mainActivity.startDownload(url, mainActivity.webView.getSettings().getUserAgentString(), null, null);
                    return true;
                }
            }
            try {
                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (ActivityNotFoundException unused) {
                Toast.makeText(mainActivity, R.string.link_open_failed, Toast.LENGTH_SHORT).show();
                // Returns true even on failure, so the WebView never loads the link itself.
                return true;
            }
        }
        // Any other scheme, such as mailto or tel, is handed to the system.
        try {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(mainActivity, R.string.link_open_failed, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    public static boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Only https counts; a null scheme or host, as for a relative or malformed link, returns
        // false.
        if (!"https".equalsIgnoreCase(scheme) || host == null) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        // The leading dot in the suffix test means only real subdomains match, not a longer host
        // that merely ends with the same letters.
        return lowerHost.equals("appsite.example") || lowerHost.endsWith(".appsite.example");
    }

    public final void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            // The guessed name serves as both the notification title and the file name in the
            // public Downloads folder.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(fileName)
                    .setDescription(getString(R.string.download_started))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }
            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // The WebView's cookies for this URL are copied so the download request carries the
            // same session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }
            DownloadManager downloadManager = getSystemService(DownloadManager.class);
            if (downloadManager == null) {
                throw new IllegalStateException("Android download service is unavailable");
            }
            downloadManager.enqueue(request);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException ignored) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    public final void navigateTo(String url) {
        // The target is stored before loading, so the retry button repeats this request even if it
        // fails before any page starts.
        currentUrl = url;
        offlinePanel.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }
}
