/*
 * Shows a progress dialog with a fixed message on start and dismisses it on stop. stop needs an
 * earlier start on the same object.
 */
package core;

import android.app.ProgressDialog;

import waon.app.App;

/**
 * The progress dialog shown while the server is called.
 */
public final class Progress
{
    private ProgressDialog dialog;

    public void start(int type) {
        dialog = ProgressDialog.show(App.instance, null, "通信中…");
    }

    public void stop() {
        dialog.dismiss();
    }
}
