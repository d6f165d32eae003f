package org.renvaren.app.android.common.components;

import android.app.Activity;
import android.content.Intent;

import lib.app.core.base.common.config.AppConfig;

/**
 * Offers text to the apps that take it, in a chooser with a title.
 */
public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity, AppConfig appConfig) {
        this.activity = activity;
    }

    public void share(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser makes the user pick the receiving app each time, under the given title,
        // instead of a default app.
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
