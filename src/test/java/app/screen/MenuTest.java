/*
 * Tests the start and the menu: loading the member, the menu items in order, a start without
 * network, the version screen, the reissue rule text and its fetch failure, and which screen back
 * and home lead to.
 */
package app.screen;

import static core.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.BaseScreen;
import core.UserInfo;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    @Test
    public void startLoadsTheMemberAndShowsTheMenu() throws Exception {
        start();
        assertEquals("KMGZ05", screen());
        assertEquals("ハナコ", UserInfo.get("SBSCRBR_KNA_NAME"));
        StringBuilder items = new StringBuilder();
        // These are the menu item texts by key, in menu order. Because contains matches them as
        // one block, they must appear consecutively, one per line.
        for (String key : new String[] {"KDFMg1", "KDFMg2", "KDFMg3", "KDFMg4", "KDFMg5", "KDFMg6", "KDFMg7", "KDFMfU", "KDFMfV", "KDFM00"}) {
            items.append(text(key)).append('\n');
        }
        assertTrue(shown().contains(items));
    }

    @Test
    public void withoutNetworkTheStartShowsKMMZ01AndCloses() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the start show MSG_KMMZ01 and finish the Activity.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertTrue(start().isFinishing());
        assertEquals(text("MSG_KMMZ01"), message());
    }

    @Test
    public void versionUnderTheCardTypeTitleThenHome() throws Exception {
        start();
        click(8);
        assertEquals("KMGE00", screen());
        // The version line follows its label line.
        assertTrue(shown().contains("ﾊﾞｰｼﾞｮﾝ\nx02.27.05\n"));
        click(0);
        assertEquals("KMGZ05", screen());
    }

    @Test
    public void reissueRuleTextInquiryAndFetchError() throws Exception {
        start();
        click(5);
        click(3);
        assertEquals("rule", screen());
        assertTrue(shown().startsWith("再発行規約\n"));
        BaseScreen.back();
        assertEquals("KMG700", screen());
        click(4);
        assertEquals(text("INQUIRY_TEL_URL"), opened());
        // Once the server is stopped the rule fetch fails. The screen stays KMG700 and the message
        // carries -1.
        Server.http.stop(0);
        click(3);
        assertEquals("KMG700", screen());
        assertEquals(text("MSG_KMMZ04") + "(-1)", message());
    }

    @Test
    public void backAndHomeReturnToTheRightScreen() throws Exception {
        start();
        click(5);
        click(1);
        assertEquals("KMG710", screen());
        // Button 0 goes back one screen, from KMG710 to KMG700.
        click(0);
        assertEquals("KMG700", screen());
        click(1);
        // A completion screen goes home while it is built, so it is never shown.
        Flow.open("KMG712");
        assertEquals("KMGZ05", screen());
        // Only the menu remains on the stack after the jump home.
        assertEquals(1, BaseScreen.stack.size());
        assertEquals(text("KMG712"), message());
    }
}
