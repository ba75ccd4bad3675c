/*
 * Routes clicks from two buttons back into the activity. Index 0 reloads the last page stored in
 * the activity's current URL. Any other index opens the site's search page. Both go through the
 * activity's shared navigation method.
 */
package app.web;

import android.view.View;

import com.evvovo.app.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final int buttonIndex;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity mainActivity, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (buttonIndex) {
            case 0:
                activity.navigateTo(activity.currentUrl);
                return;
            default:
                activity.navigateTo("https://appsite.example/search");
                return;
        }
    }
}
