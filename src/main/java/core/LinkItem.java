/*
 * A TextView that sends its tap to the given screen's onButtonClick through clickable, with link
 * colour, underline and absolute layout params. The caller adds it to the screen, for instance
 * through BaseScreen.addItem.
 */
package core;

import android.graphics.Paint;
import android.widget.TextView;

import waon.app.App;

/**
 * An underlined link at (x, y) that calls onButtonClick(id) of its screen when tapped.
 */
public class LinkItem extends TextView
{
    public LinkItem(BaseScreen screen, int x, int y, String text, int id, int font) {
        super(App.instance);
        screen.clickable(BaseScreen.font(this, font), id, text);
        setTextColor(0xFF0D47A1);
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setLayoutParams(BaseScreen.at(x, y, 0));
    }
}
