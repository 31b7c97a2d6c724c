package androidx.lifecycle;

import app.screen.WaonScreen;
import core.BaseScreen;
import core.Config;
import core.Dialog;
import waon.app.App;

/**
 * Steps shared by the screens of the member menu.
 */
public final class m_2
{
    /** Opens screen id. */
    public static void f(String id) {
        new WaonScreen(id).show();
    }

    /** Shows the completion text of screen id and returns to the first screen. */
    public static void d(int type, String id) {
        new Dialog(type, Config.getString(App.instance, id)).show();
        BaseScreen.goHome();
    }
}
