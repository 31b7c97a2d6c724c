/*
 * Starts the app. onCreate stores the Activity in the static instance, which exit and the tests
 * read. It lets the screens make network calls on the main thread, empties the shared screen stack
 * and shows the START screen.
 */
package waon.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;

import app.screen.WaonScreen;
import core.BaseScreen;

/**
 * The start: the one Activity, on which every screen of the member menu is shown.
 */
public class App extends Activity
{
    public static App instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The screens call the server synchronously, feature-phone style.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        BaseScreen.stack.clear();
        new WaonScreen("START").show();
    }

    /** Closes the app. */
    public static void exit() {
        instance.finish();
    }
}
