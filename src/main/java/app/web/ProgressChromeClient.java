/*
 * Mirrors WebView loading progress (0 to 100) into the activity's progress bar. The bar is hidden
 * (gone) once progress reaches 100 and shown (visible) otherwise.
 */
package app.web;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvovo.app.MainActivity;

public final class ProgressChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ProgressChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
        activity.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }
}
