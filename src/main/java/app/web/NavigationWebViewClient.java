/*
 * Keeps the activity's views in step with WebView loads and decides which links stay inside the
 * WebView. Start and finish events for site URLs hide the offline panel and show the WebView. A
 * start event also records the URL that the retry button reloads. A main-frame error shows the
 * offline panel only when no active network with internet capability is found. Link routing is
 * delegated to the activity's static handler.
 */
package app.web;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvovo.app.MainActivity;

public final class NavigationWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public NavigationWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (MainActivity.isSiteUrl(url)) {
            activity.offlinePanel.setVisibility(View.GONE);
            activity.webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (MainActivity.isSiteUrl(url)) {
            // Only site URLs replace the retry target, so a page from another host that starts
            // loading leaves it unchanged.
            activity.currentUrl = url;
            activity.offlinePanel.setVisibility(View.GONE);
            activity.webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failed subresources, such as an image, are ignored; only a failed main page can swap in
        // the offline panel.
        if (request.isForMainFrame()) {
            ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
            if (connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                // The device is online, so the offline panel is not shown.
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return;
                }
            }
            activity.webView.setVisibility(View.GONE);
            activity.offlinePanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations return false, so the WebView loads them itself without routing.
        if (!request.isForMainFrame()) {
            return false;
        }
        return MainActivity.handleUrlNavigation(this.activity, request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
        return MainActivity.handleUrlNavigation(this.activity, targetUrl);
    }
}
