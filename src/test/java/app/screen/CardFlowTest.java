/*
 * Tests the card screens reached from the menu: model change, card detail, reissue, moving balance
 * and points from an old card, and the balance limit change. Each test runs against the server's
 * members and the chip file that start sets.
 */
package app.screen;

import static core.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chip.Chip;
import core.BaseScreen;
import core.Card;
import core.Crypto;
import core.UserInfo;
import core.Util;
import server.Server;
import waon.app.App;

@RunWith(RobolectricTestRunner.class)
public class CardFlowTest
{
    static final String CARD = "6900000000000001";

    @Test
    public void modelChangeKeepsThePasswordUntilItIsDeleted() throws Exception {
        start();
        click(3);
        assertEquals("KMG410", screen());
        click(3);
        assertEquals("KMG413", screen());
        click(0);
        click(2);
        // Button 2 shows the rule text screen. BaseScreen.back leaves it, since that screen is
        // closed here without a tagged button.
        assertTrue(shown().startsWith("機種変更規約\n"));
        BaseScreen.back();
        click(1);
        assertEquals("KMG411", screen());
        assertTrue(shown().contains("12,000\n"));
        assertTrue(shown().contains("ﾎﾟｲﾝﾄ残高\n500ﾎﾟｲﾝﾄ\n"));
        assertTrue(shown().contains("ヤマダ　ハナコ\n"));
        click(1);
        assertEquals("KMG412", screen());
        // The password is made fresh by the server on each request, so the test reads it back from
        // the member. The screen shows it split 3-3-rest with dashes, so 012345678 appears as
        // 012-345-678.
        String password = Server.members.get(CARD).get("model_chng_pwd");
        assertTrue(shown().contains(password.substring(0, 3) + "-" + password.substring(3, 6) + "-" + password.substring(6) + "\n"));
        click(0);
        // Button 0 of KMG412 finishes the App, and from then on Util.canChangeModel is false.
        assertTrue(App.instance.isFinishing());
        assertFalse(Util.canChangeModel());
        // After a fresh start, the model change entry is refused with MSG_KMMZ42 while the earlier
        // password is still kept, and the flow stays on the menu.
        start();
        click(3);
        assertEquals(text("MSG_KMMZ42"), message());
        assertEquals("KMGZ05", screen());
        // Opening KMG412 directly and taking button 1 also finishes the App, and afterwards
        // canChangeModel is true again.
        Flow.open("KMG412");
        click(1);
        assertTrue(App.instance.isFinishing());
        assertTrue(Util.canChangeModel());
    }

    @Test
    public void modelChangeStopsWithoutKanaNameOrChip() throws Exception {
        start();
        // With an empty kana surname, button 1 of KMG410 stops with MSG_KMMZ80 and stays on
        // KMG410.
        Server.members.get(CARD).put("SBSCRBR_KNA_SNAME", "");
        click(3);
        click(1);
        assertEquals(text("MSG_KMMZ80"), message());
        assertEquals("KMG410", screen());
        click(0);
        // The next Chip.read opens this other file, and the model change entry then answers
        // MSG_KMMZ03 and stays on the menu.
        Chip.file = "stubs/none.properties";
        click(3);
        assertEquals(text("MSG_KMMZ03"), message());
        assertEquals("KMGZ05", screen());
    }

    @Test
    public void cacheOfAnotherCardShowsKMMZ3K() throws Exception {
        start();
        // The cache is written with content that is not this card's. KMG412 answers MSG_KMMZ3K and
        // finishes the App.
        Crypto.writeCache(Crypto.encrypt("123456789", "another card".getBytes(), Card.saltBytes));
        Flow.open("KMG412");
        assertEquals(text("MSG_KMMZ3K"), message());
        assertTrue(App.instance.isFinishing());
    }

    @Test
    public void cardDetail() throws Exception {
        start();
        click(4);
        assertEquals("KMGD00", screen());
        // The detail shows the card number, the balance with a thousands comma and yen sign, and
        // the points, in that order.
        assertTrue(shown().contains(CARD + "\n残高\n12,000円\nﾎﾟｲﾝﾄ残高\n500ﾎﾟｲﾝﾄ\n"));
        click(0);
        assertEquals("KMGZ05", screen());
    }

    /**
     * Fills the reissue form for an old card: input 2 takes the number, 5 and 6 the kana surname
     * and name, 7 the birthday, and button 1 submits.
     */
    static void enterOldCard(String number, String birthday) {
        type(2, number);
        type(5, "スズキ");
        type(6, "イチロウ");
        type(7, birthday);
        click(1);
    }

    @Test
    public void reissue() throws Exception {
        start();
        click(5);
        click(1);
        enterOldCard("6900000000000002", "19751231");
        assertEquals("KMG711", screen());
        assertTrue(shown().contains("スズキ　イチロウ\n生年月日:\n1975/12/31\n"));
        click(1);
        assertEquals(text("KMG712"), message());
        assertEquals("KMGZ05", screen());
        // The server marks the found member with the lower-case key reissue, which stays out of
        // the member info it sends back.
        assertEquals("1", Server.members.get("6900000000000002").get("reissue"));
    }

    @Test
    public void reissueChecksAndUnknownData() throws Exception {
        start();
        click(5);
        click(1);
        // The rows are the card number and its expected code: empty, non-digits, and too short.
        String[][] faults = {{"", "KMMZ2E"}, {"69000000000000AB", "KMMZ2G"}, {"6900", "KMMZ2F"}};
        for (String[] fault : faults) {
            enterOldCard(fault[0], "19751231");
            assertEquals(text("MSG_" + fault[1]), message());
        }
        // A birthday one day off is well-formed, so KMG711 is still reached. The server's match on
        // number, kana name and birthday then fails at its button 1.
        enterOldCard("6900000000000002", "19751230");
        click(1);
        assertEquals("ご入力の内容に一致する会員が見つかりません。", message());
        assertEquals("KMG711", screen());
    }

    @Test
    public void pointTransfer() throws Exception {
        start();
        click(5);
        click(2);
        assertEquals("KMG720", screen());
        // KMG720 shows the balance waiting on the old card with a comma, and the points.
        assertTrue(shown().contains("1,500\n"));
        assertTrue(shown().contains("ﾎﾟｲﾝﾄ残高\n500ﾎﾟｲﾝﾄ\n"));
        click(1);
        assertEquals(text("KMG721"), message());
        assertEquals("KMGZ05", screen());
        click(5);
        click(2);
        // The first move removes the waiting keys on the server, so a second attempt is refused
        // and stays on KMG700.
        assertEquals("移行できる残高とﾎﾟｲﾝﾄはありません。", message());
        assertEquals("KMG700", screen());
    }

    @Test
    public void pointTransferLimits() throws Exception {
        start();
        click(5);
        click(2);
        // The first value is one below the 12,000 balance plus 1,500 to be moved, and it gives
        // MSG_KMMZ40. The second value equals 13,500 and passes that check.
        UserInfo.parse("REM_VAL_LMT=13499");
        click(1);
        assertEquals(text("MSG_KMMZ40"), message());
        UserInfo.parse("REM_VAL_LMT=13500");
        ((WaonScreen) top()).chargeAmounts[1] = 8000000 - 500 + 1;
        click(1);
        assertEquals(text("MSG_KMMZ1P"), message());
        assertEquals("KMG720", screen());
    }

    @Test
    public void balanceLimit() throws Exception {
        start();
        click(6);
        assertEquals("KMGL00", screen());
        click(3);
        // Buttons 3 and 4 of KMGL00 open the two rule URLs, and button 2 returns to the menu.
        assertEquals(text("WEB_BALANCE_MAX_CHNG_RULE_URL1"), opened());
        click(4);
        assertEquals(text("WEB_BALANCE_MAX_CHNG_RULE_URL2"), opened());
        click(2);
        assertEquals("KMGZ05", screen());
        click(6);
        click(1);
        assertEquals("KMGL01", screen());
        String limits = shown();
        assertTrue(limits.contains("50,000円\n") && limits.contains("100,000円\n") && limits.contains("49,000円\n"));
        click(1);
        assertEquals(text("KMGL02"), message());
        assertEquals("KMGZ05", screen());
        // After confirming, the client's REM_VAL_LMT holds the new limit that the server returned.
        assertEquals("100000", UserInfo.get("REM_VAL_LMT"));
    }
}
