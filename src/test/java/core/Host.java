/*
 * Gives the tests one entry point. start restarts the in-process server and builds the App, and
 * the other helpers read or act on what the App shows. The shown screen is the content view's
 * first child, whose tag is the screen id, and controls are found by a tag equal to their id.
 * Inputs and values are read through BaseScreen.top.
 */
package core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import chip.Chip;
import server.Server;
import waon.app.App;

/**
 * Test host: the stub server in-process, the App start, and what the shown screen holds.
 */
public final class Host
{
    /** Restarts the stub server with its members and starts the app on the chip stand-in. */
    public static App start() throws IOException {
        // Server.main stops any running server and reloads the members, so every test begins from
        // the same data. The chip file is reset for tests that changed it.
        Server.main(new String[0]);
        Chip.file = "stubs/chip.properties";
        // setup runs the Activity through onCreate, so START has already been shown when this
        // returns.
        return Robolectric.buildActivity(App.class).setup().get();
    }

    private static ViewGroup content() {
        return App.instance.findViewById(android.R.id.content);
    }

    /** Id of the shown screen. */
    public static Object screen() {
        return content().getChildAt(0).getTag();
    }

    /** Taps the button, menu item or link id of the shown screen. */
    public static void click(int id) {
        // findViewWithTag compares tags with equals, so the boxed Integer matches only Integer
        // tags. An unknown id gives null here.
        content().findViewWithTag(id).performClick();
    }

    public static BaseScreen top() {
        return BaseScreen.top();
    }

    /** Input id of the current screen. */
    public static View input(int id) {
        return top().inputs.get(id);
    }

    /** What getInput(id) of the current screen gives. */
    public static String value(int id) {
        return top().getInput(id);
    }

    /** Enters text into field id of the current screen. */
    public static EditText type(int id, String text) {
        EditText field = (EditText) input(id);
        field.setText(text);
        return field;
    }

    /** Checks choice n (0-based) of group id of the current screen. */
    public static void choose(int id, int n) {
        RadioGroup group = (RadioGroup) input(id);
        // RadioGroup.check takes a view id, not an index, so the id of the n-th child is looked
        // up.
        group.check(group.getChildAt(n).getId());
    }

    public static String text(String key) {
        return Config.getString(App.instance, key);
    }

    /** The message of the last dialog. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** The URL of the last view intent. */
    public static String opened() {
        Intent intent = shadowOf(App.instance).getNextStartedActivity();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next intent started. A non-view intent gives null.
        return intent.getAction().equals(Intent.ACTION_VIEW) ? intent.getDataString() : null;
    }

    /** The texts of the shown screen, one a line. */
    public static String shown() {
        StringBuilder texts = new StringBuilder();
        collect(content(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Empty texts are skipped, and the walk goes depth-first with parents before children, so
        // lines follow the order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
