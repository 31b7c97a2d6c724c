/*
 * Builds a screen with a header, one tinted section of text and one menu item. Tapping item 0
 * returns to the previous screen.
 */
package app.screen;

import core.BaseScreen;

/**
 * Tells why the age check of the entered birthday failed.
 */
public final class AgeCheckScreen extends BaseScreen
{
    public AgeCheckScreen(String id)
    {
        super(id);
        drawSection(drawHeader("KDFBZ4") + 25, "KDFS08");
        addMenuItem(0, "KDFM0I");
        softKeys = 1;
        setSoftKeys("戻る", "");
    }

    @Override
    public void onButtonClick(int idx) {
        if (idx == 0) back();
    }
}
