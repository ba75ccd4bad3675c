/*
 * Forwards every WebView download request to the activity's download method with its URL, user
 * agent, content disposition and MIME type, dropping the reported content length.
 */
package app.web;

import android.webkit.DownloadListener;

import com.evvovo.app.MainActivity;

public final class DownloadHandler implements DownloadListener {

    public final MainActivity activity;

    public DownloadHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String downloadUrl,
        String userAgent,
        String contentDisposition,
        String mimeType,
        long contentLength) {
        this.activity.startDownload(downloadUrl, userAgent, contentDisposition, mimeType);
    }
}
