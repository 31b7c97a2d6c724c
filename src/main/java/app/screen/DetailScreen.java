/*
 * Reads the card chip while the screen is built and lays out its number and its balance in yen,
 * grouped by commas. For card type 02 it also adds the sum of both point values. A failed read
 * pops the screen before anything is drawn.
 */
package app.screen;

import core.BaseScreen;
import core.Card;
import core.Util;

/**
 * Card detail: the card's number, balance and, for card type 02, its points.
 */
public final class DetailScreen extends BaseScreen
{
    public DetailScreen(String id)
    {
        super(id);
        // 8001 is the failure result of Card.read. back() removes this screen from the stack, so a
        // later show() leaves the view unchanged.
        if (Card.read(true) == 8001) {
            back();
            return;
        }
        int i = drawHeader("KDFBZ4") + 25;
        i += drawText(0, "ｶｰﾄﾞ番号", 0, i);
        i += drawText(0, Card.number, 0, i);
        i += drawText(0, "残高", 0, i);
        i += drawText(0, Util.formatAmount(String.valueOf(Card.balance)).concat("円"), 0, i);
        if ("02".equals(Util.cardType)) {
            int[] points = Util.getPoints();
            i += drawText(0, "ﾎﾟｲﾝﾄ残高", 0, i);
            // The two point values are summed first, so 120 and 30 show as 150 followed by the
            // points suffix.
            drawText(0, Util.formatAmount(String.valueOf(points[0] + points[1])).concat("ﾎﾟｲﾝﾄ"), 0, i);
        }
        addMenuItem(0, "KDFM0I");
        softKeys = 1;
        setSoftKeys("戻る", "");
    }

    @Override
    public void onButtonClick(int idx) {
        if (idx == 0) back();
    }
}
