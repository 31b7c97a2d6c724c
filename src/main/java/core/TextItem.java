/*
 * A TextView in font 0 placed at (x, y) with a width of the screen width less x, so its text wraps
 * at the right edge.
 */
package core;

import android.widget.TextView;

import waon.app.App;

/**
 * A text at (x, y), wrapped at the screen width.
 */
public class TextItem extends TextView
{
    public TextItem(int x, int y, String text, BaseScreen screen) {
        super(App.instance);
        BaseScreen.font(this, 0).setText(text);
        setLayoutParams(BaseScreen.at(x, y, screen.screenWidth() - x));
    }
}
