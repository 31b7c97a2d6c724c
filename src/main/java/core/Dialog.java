/*
 * Builds and shows an AlertDialog with the message and an OK button that only closes it. When
 * headerKey is set, the dialog is titled with that key's configured text.
 */
package core;

import android.app.AlertDialog;

import waon.app.App;

/**
 * A message with one OK button.
 */
public final class Dialog
{
    /** Key of the text that titles every dialog, when set. */
    public static String headerKey;

    private final String message;

    public Dialog(int type, String message) {
        this.message = message;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(App.instance).setMessage(message).setPositiveButton("OK", null);
        if (headerKey != null) {
            builder.setTitle(Config.getString(App.instance, headerKey));
        }
        builder.show();
    }
}
