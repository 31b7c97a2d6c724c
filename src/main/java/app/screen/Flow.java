/*
 * Two shared navigation steps. open builds and shows a WaonScreen. complete shows a dialog with
 * the configured text of the id and then drops every screen but the home one.
 */
package app.screen;

import core.BaseScreen;
import core.Config;
import core.Dialog;
import waon.app.App;

/**
 * Steps shared by the screens of the member menu.
 */
public final class Flow
{
    /** Opens screen id. */
    public static void open(String id) {
        new WaonScreen(id).show();
    }

    /** Shows the completion text of screen id and returns to the first screen. */
    public static void complete(int type, String id) {
        new Dialog(type, Config.getString(App.instance, id)).show();
        BaseScreen.goHome();
    }
}
