/*
 * Builds each screen's view tree in code. A vertical root holds a scroll view over a page, and the
 * page holds an absolute-position content frame above a menu list, with a weighted soft key bar
 * below. Subclass constructors call the draw and add methods, and each returns the height it used
 * in dp so the caller can advance its y cursor. Clickable views send taps to onButtonClick with
 * their id. Inputs are kept by id for getInput and clearInput. Navigation goes through the static
 * stack, which show, back and goHome all read.
 */
package core;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import waon.app.App;

/**
 * A screen: texts, inputs and buttons at absolute positions (in dp) on a scrolling page, a menu
 * list under them and a soft key bar at the bottom. The constructor pushes the screen on one
 * stack, so a screen that calls back() or goHome() while it is being built is never shown.
 */
public abstract class BaseScreen
{
    /** The open screens, the first (home) one at index 0 and the current one on top. */
    public static final ArrayList<BaseScreen> stack = new ArrayList<>();
    /** The screen that opened the next one, for screens that pick their header from it. */
    public static String callerScreen = "";

    // Text sizes of fonts 0 normal, 2 title, 3 small and 4 large
    private static final int[] FONT_SIZES = {16, 16, 20, 13, 28};
    /**
     * The height in dp reported for a text field, a button or each choice of a group. The views
     * themselves are laid out with wrap-content height.
     */
    private static final int FIELD_HEIGHT = 48;

    /**
     * Set as the root's tag when the screen is shown.
     */
    protected String screenId;
    protected int softKeys;
    /** Height of one link row. */
    protected int itemHeight = 32;

    /**
     * The whole screen, set as the activity content by show().
     */
    private final LinearLayout root;
    /**
     * The frame that holds drawn items at the margins computed by at().
     */
    private final FrameLayout content;
    /**
     * A vertical list under content that holds the addMenuItem buttons in call order.
     */
    private final LinearLayout menu;
    private final TextView leftKey;
    private final TextView rightKey;
    // Text fields and groups by input id
    final SparseArray<View> inputs = new SparseArray<>();

    /**
     * Builds the empty view tree and only then pushes this screen. Subclass constructors therefore
     * run with this screen on top, which addItem and show() rely on.
     */
    public BaseScreen(String id) {
        screenId = id;
        App a = App.instance;
        content = new FrameLayout(a);
        menu = new LinearLayout(a);
        menu.setOrientation(LinearLayout.VERTICAL);
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(content);
        page.addView(menu);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(page);
        LinearLayout bar = new LinearLayout(a);
        bar.setBackgroundColor(0xFF424242);
        leftKey = softKey(bar);
        rightKey = softKey(bar);
        root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the scroll area take all the height the bar leaves, which
        // keeps the bar at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        stack.add(this);
    }

    /**
     * Receives the id of the tapped button, link or menu item. Content and menu ids share one
     * space.
     */
    public abstract void onButtonClick(int idx);

    /** Makes this screen the shown one, if it is still the current one. */
    public void show() {
        // A screen popped by back() or goHome() during its own construction is no longer on top,
        // so this leaves the current view in place.
        if (!stack.isEmpty() && top() == this) {
            root.setTag(screenId);
            App.instance.setContentView(root);
        }
    }

    /** Leaves the current screen for the one below it, or closes the app when none is left. */
    public static void back() {
        // Precondition: the stack is not empty. On an empty stack, remove(-1) throws.
        stack.remove(stack.size() - 1);
        if (stack.isEmpty()) {
            App.exit();
        } else {
            top().show();
        }
    }

    /** Leaves every screen but the first one and shows it. */
    public static void goHome() {
        // Keeps index 0, the home screen. With one screen left, it just shows that screen again.
        while (stack.size() > 1) {
            stack.remove(stack.size() - 1);
        }
        stack.get(0).show();
    }

    /** Adds an item to the screen being built. */
    public static void addItem(View item) {
        // Adds to the top screen, which during a subclass constructor is the screen being built.
        top().content.addView(item);
    }

    static BaseScreen top() {
        // Throws on an empty stack.
        return stack.get(stack.size() - 1);
    }

    private static DisplayMetrics metrics() {
        return App.instance.getResources().getDisplayMetrics();
    }

    /** Layout at (x, y), width 0 meaning as wide as the content. */
    static FrameLayout.LayoutParams at(int x, int y, int width) {
        // Converts dp to pixels. For example, x 10 at density 2.0 gives a 20 px left margin. The
        // height always wraps the content.
        float density = metrics().density;
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width > 0 ? Math.round(width * density) : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = Math.round(x * density);
        p.topMargin = Math.round(y * density);
        return p;
    }

    static <T extends TextView> T font(T view, int font) {
        // setTextSize with no unit takes sp, so the sizes scale with the user's font setting.
        view.setTextSize(FONT_SIZES[font]);
        return view;
    }

    /** Makes view a control that calls onButtonClick(id). */
    <T extends TextView> T clickable(T view, int id, String text) {
        view.setText(text);
        view.setTag(id);
        // The lambda captures id, so each view reports its own id. The tag holds the same id.
        view.setOnClickListener(v -> onButtonClick(id));
        return view;
    }

    private TextView softKey(LinearLayout bar) {
        TextView key = font(new TextView(App.instance), 0);
        key.setTextColor(Color.WHITE);
        key.setPadding(16, 8, 16, 8);
        // Width 0 with weight 1 splits the bar equally between the two keys.
        bar.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return key;
    }

    // Adds a text at (x, y), wrapped at width unless width is 0.
    private TextView label(int font, String text, int x, int y, int width) {
        TextView view = font(new TextView(App.instance), font);
        view.setText(text);
        // Every drawn item goes into content in call order, and drawSection relies on that order
        // to find the last one.
        content.addView(view, at(x, y, width));
        return view;
    }

    private static int lineHeight(int font) {
        // The line height in dp is the font size plus 10. For example, title font 2 of size 20
        // gives 26.
        return FONT_SIZES[font] + 10;
    }

    protected int screenWidth() {
        DisplayMetrics m = metrics();
        // The width in dp. For example, 1080 px at density 3.0 gives 360.
        return Math.round(m.widthPixels / m.density);
    }

    protected int textWidth(int font, String text) {
        Paint paint = new Paint();
        // Measures at the scaled density, as the views size text in sp. It then turns pixels back
        // to dp so the result can be compared with dp widths.
        paint.setTextSize(FONT_SIZES[font] * metrics().scaledDensity);
        return Math.round(paint.measureText(text) / metrics().density);
    }

    protected int drawText(int font, String text, int x, int y) {
        // Not wrapped, and the returned height counts a single line even if the text holds line
        // breaks.
        label(font, text, x, y, 0);
        return lineHeight(font);
    }

    protected int drawWrappedText(int x, String text, int y, int width) {
        label(0, text, x, y, width);
        int lines = 0;
        // Limit -1 keeps trailing empty parts, so every line break, including a final one, counts
        // as a line.
        for (String part : text.split("\n", -1)) {
            // Ceiling division of the part's width by the wrap width, with at least one line for
            // an empty part. For example, a 500 dp part at width 360 gives (500 + 359) / 360 = 2
            // lines. width must be above 0.
            lines += Math.max(1, (textWidth(0, part) + width - 1) / width);
        }
        return lines * lineHeight(0);
    }

    /** Draws the header bar of the text of key at y 0. */
    protected int drawHeader(String key) {
        // Uses the full screen width so the coloured band spans the screen. Font 2 is the title
        // size.
        TextView view = label(2, Config.getString(App.instance, key), 0, 0, screenWidth());
        view.setBackgroundColor(0xFF1565C0);
        view.setTextColor(Color.WHITE);
        return lineHeight(2);
    }

    /** Draws the text of key as a section on a tinted band. */
    protected int drawSection(int y, String key) {
        int height = drawNotice(y, key);
        // The last child is the label that drawNotice has just added, so only that text gets the
        // tint.
        content.getChildAt(content.getChildCount() - 1).setBackgroundColor(0xFFE3F2FD);
        return height;
    }

    /** Draws the text of key wrapped at the screen width. */
    protected int drawNotice(int y, String key) {
        return drawWrappedText(0, Config.getString(App.instance, key), y, screenWidth());
    }

    /** Adds button id with the text of key, centred on x. */
    protected int addButton(int id, String key, int x, int y) {
        String text = Config.getString(App.instance, key);
        // The width is the text width plus 48 dp. A 60 dp text gives 108 dp and starts at x - 54,
        // clamped at 0 so it never starts left of the content.
        int width = textWidth(0, text) + 48;
        content.addView(clickable(new Button(App.instance), id, text), at(Math.max(0, x - width / 2), y, width));
        return FIELD_HEIGHT;
    }

    /** Adds menu item id with the text of key to the list under the content. */
    protected void addMenuItem(int id, String key) {
        // Menu buttons report taps through the same onButtonClick as content buttons.
        menu.addView(clickable(new Button(App.instance), id, Config.getString(App.instance, key)));
    }

    protected void setSoftKeys(String left, String right) {
        leftKey.setText(left);
        rightKey.setText(right);
    }

    /**
     * Adds text field id. Masked 1 hides the text; mode 1 takes digits, 2 letters and 4
     * full-width text.
     */
    protected int addTextField(int id, String text, int masked, int mode, int x, int y, int width, int maxLength) {
        EditText field = font(new EditText(App.instance), 0);
        // Only mode 1 changes the input type. Every other mode, 2 and 4 included, takes plain
        // text.
        field.setInputType(mode == 1 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        if (masked == 1) {
            field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The filters are set before the text, so an initial text longer than maxLength is cut as
        // setText applies them.
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        field.setText(text);
        content.addView(field, at(x, y, width));
        // Registered so that getInput and the toggle group find the field by id. A later input
        // with the same id replaces it.
        inputs.put(id, field);
        return FIELD_HEIGHT;
    }

    /** Adds group id, whose code "1" shows and "0" hides the text of fields 1..n. */
    protected int addToggleGroup(int id, String[] labels, String[] codes, int x, int y, int width, boolean[] flags, int n) {
        // Passing selected 1 checks the first choice, whose code then decides the initial state.
        RadioGroup group = addGroup(id, labels, codes, 1, x, y, width);
        group.setOnCheckedChangeListener((g, checkedId) -> {
            // Reads the checked code at each change. Code "1" removes the masking and any other
            // code masks again. This applies to each of ids 1..n that is a text field.
            boolean shown = "1".equals(getInput(id));
            for (int i = 1; i <= n; i++) {
                View field = inputs.get(i);
                if (field instanceof EditText) {
                    ((EditText) field).setTransformationMethod(shown ? null : PasswordTransformationMethod.getInstance());
                }
            }
        });
        // One FIELD_HEIGHT per choice, so 2 labels give 96 dp.
        return labels.length * FIELD_HEIGHT;
    }

    /** Adds group id of choices, choice selected (1-based) checked first. */
    protected int addChoiceGroup(int id, String[] labels, String[] codes, Object[] images, int selected, int x, int y, int width, boolean[] flags, int style) {
        addGroup(id, labels, codes, selected, x, y, width);
        return labels.length * FIELD_HEIGHT;
    }

    private RadioGroup addGroup(int id, String[] labels, String[] codes, int selected, int x, int y, int width) {
        RadioGroup group = new RadioGroup(App.instance);
        for (int i = 0; i < labels.length; i++) {
            RadioButton choice = font(new RadioButton(App.instance), 0);
            choice.setText(labels[i]);
            // The code is kept as the tag so getInput answers the code rather than the label.
            choice.setTag(codes[i]);
            group.addView(choice);
            // A selected value of 0, or one beyond the labels, leaves no choice checked.
            if (i + 1 == selected) {
                // The group gives a button without an id a generated id when it is added, so
                // check() must come after addView.
                group.check(choice.getId());
            }
        }
        content.addView(group, at(x, y, width));
        inputs.put(id, group);
        return group;
    }

    /** The text of field id, the checked code of group id, or "" where no such input exists. */
    protected String getInput(int id) {
        View input = inputs.get(id);
        if (input instanceof RadioGroup) {
            // With nothing checked the id is -1, findViewById returns null and the answer is "".
            View checked = input.findViewById(((RadioGroup) input).getCheckedRadioButtonId());
            return checked == null ? "" : (String) checked.getTag();
        }
        // Any other stored input is a text field, read as its current text.
        return input == null ? "" : ((TextView) input).getText().toString();
    }

    protected void clearInput(int id) {
        View input = inputs.get(id);
        // Groups are left unchanged.
        if (input instanceof EditText) {
            ((EditText) input).setText("");
        }
    }
}
