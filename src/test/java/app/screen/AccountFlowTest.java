/*
 * Drives the member account screens through Host against the in-process server. Each test calls
 * start, moves by clicking tagged ids and typing into numbered inputs, then checks the shown
 * screen id, the last dialog message and the data stored on the server or in UserInfo. A fault
 * case expects the screen to stay where it was. A success ends on the menu KMGZ05 with a
 * completion message.
 */
package app.screen;

import static core.Host.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import core.BaseScreen;
import core.UserInfo;
import core.Util;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest
{
    /**
     * This is the card number under which the server keeps the member these flows act on, so the
     * tests read and change Server.members by it.
     */
    static final String CARD = "6900000000000001";

    /**
     * Fills the password change form: input 1 takes the current password, 2 the new one and 3 the
     * confirmation, and button 4 submits.
     */
    static void changePassword(String current, String next, String confirmation) {
        type(1, current);
        type(2, next);
        type(3, confirmation);
        click(4);
    }

    @Test
    public void passwordChange() throws Exception {
        start();
        click(1);
        assertEquals("KMGB01", screen());
        // Typing nothing returns the field so its masking can be checked. Choice 1 of group 5
        // clears the transformation method, which shows plain text, and choice 0 sets one again.
        EditText current = type(1, "");
        choose(5, 1);
        assertNull(current.getTransformationMethod());
        choose(5, 0);
        assertNotNull(current.getTransformationMethod());
        changePassword("wrong999", "newpass9", "newpass9");
        assertEquals("現在のﾊﾟｽﾜｰﾄﾞが正しくありません。", message());
        assertEquals("KMGB01", screen());
        // A refused current password also empties that field, although the test typed into it.
        assertEquals("", current.getText().toString());
        changePassword("pass1234", "newpass9", "newpass9");
        assertEquals(text("KMGB02"), message());
        assertEquals("KMGZ05", screen());
        // The server holds the password as Util.encodePassword gives it, so the test compares
        // against that encoding rather than the typed text.
        assertEquals(Util.encodePassword("newpass9"), Server.members.get(CARD).get("pwd"));
    }

    @Test
    public void passwordChangeChecksInTheCodesOrder() throws Exception {
        start();
        click(1);
        // Each row holds the current, new and confirmation values and then the expected code.
        // Every row keeps the fields before its fault valid, so only the first check it breaks
        // speaks. For example, pass1234 three times passes every format check and fails only
        // because the new password equals the current one, giving KMMZ2A before the mismatch check
        // KMMZ29.
        String[][] faults = {{"", "", "", "KMMZ23"}, {"pass-123", "", "", "KMMZ6O"}, {"pass1", "", "", "KMMZ6P"},
            {"pass1234", "", "", "KMMZ25"}, {"pass1234", "new-pass", "", "KMMZ6Q"}, {"pass1234", "new1", "", "KMMZ6R"},
            {"pass1234", "newpass9", "", "KMMZ27"}, {"pass1234", "newpass9", "new-pass", "KMMZ6S"}, {"pass1234", "newpass9", "new1", "KMMZ6T"},
            {"pass1234", "pass1234", "pass1234", "KMMZ2A"}, {"pass1234", "newpass9", "newpass8", "KMMZ29"}};
        for (String[] fault : faults) {
            changePassword(fault[0], fault[1], fault[2]);
            // The code is also the assertion label, so a failure names its row.
            assertEquals(fault[3], text("MSG_" + fault[3]), message());
            assertEquals("KMGB01", screen());
        }
    }

    @Test
    public void customerDataChange() throws Exception {
        start();
        click(2);
        assertEquals("KMGB10", screen());
        // The form opens filled from the member. Input 2 is the field whose emptiness gives
        // KMMZ10, and group 9 starts at value 1.
        assertEquals("山田", value(2));
        assertEquals("1", value(9));
        type(8, "hanako@example.jp");
        choose(9, 1);
        click(1);
        assertEquals("KMGB11", screen());
        // The confirm screen shows the birthday with slashes and, for choice 1, the
        // MAIL_PERMITNG_STR text.
        assertTrue(shown().contains("1980/01/02\n"));
        assertTrue(shown().contains(text("MAIL_PERMITNG_STR")));
        click(1);
        assertEquals(text("KMGB12"), message());
        assertEquals("KMGZ05", screen());
        assertEquals("hanako@example.jp", UserInfo.get("MAIL_ADD_MOBILE"));
        // Choice 1 of group 9 ends up as 00 in MAIL_PERMIT_DIV. The server stores that key from
        // the request and returns it in the member info.
        assertEquals("00", UserInfo.get("MAIL_PERMIT_DIV"));
    }

    @Test
    public void customerDataStopsAtItsChecks() throws Exception {
        start();
        click(2);
        type(2, "");
        click(1);
        assertEquals(text("MSG_KMMZ10"), message());
        assertEquals("KMGB10", screen());
        type(2, "山田");
        // A well-formed birthday of today's date sends the flow to KMG008 instead of the confirm
        // screen, and button 0 there returns to the form.
        type(6, new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(new Date()));
        click(1);
        assertEquals("KMG008", screen());
        click(0);
        assertEquals("KMGB10", screen());
    }

    @Test
    public void passwordResetGivesTheCurrentPassword() throws Exception {
        start();
        // KMGC00 is opened directly, so a caller has to be set first. The reset flow returns to
        // that screen when it is done.
        BaseScreen.callerScreen = "KMGZ05";
        Flow.open("KMGC00");
        assertEquals("KMGC00", screen());
        type(2, "19800102");
        String[][] faults = {{"", "KMMZ0G"}, {"090-1234", "KMMZ0I"}};
        for (String[] fault : faults) {
            type(3, fault[0]);
            click(1);
            assertEquals(text("MSG_" + fault[1]), message());
        }
        // A well-formed phone number that no member has gets past the input checks. The server's
        // match on birthday and phone then fails with its own message.
        type(3, "09099999999");
        click(1);
        assertEquals("ご入力の内容に一致する会員が見つかりません。", message());
        assertEquals("KMGC00", screen());
        type(3, "09012345678");
        click(1);
        assertEquals("KMGC01", screen());
        type(1, "reset777");
        type(2, "reset777");
        click(3);
        assertEquals(text("KMGC02"), message());
        assertEquals("KMGZ05", screen());
        // Changing the password from reset777 proves that the reset stored it as the current
        // password.
        click(1);
        changePassword("reset777", "other888", "other888");
        assertEquals(text("KMGB02"), message());
    }

    @Test
    public void withdrawal() throws Exception {
        start();
        click(9);
        assertEquals("KMG102", screen());
        click(1);
        assertEquals("KMG100", screen());
        click(1);
        assertEquals(text("KMG101"), message());
        assertEquals("KMGZ05", screen());
        // Withdrawal removes the member from the server.
        assertFalse(Server.members.containsKey(CARD));
    }

    @Test
    public void unregisteredCardGetsTheLeaveScreen() throws Exception {
        start();
        click(9);
        click(1);
        // Removing the member between the two clicks makes the final withdrawal request find no
        // card, which leads to KMGZ08.
        Server.members.remove(CARD);
        click(1);
        assertEquals("KMGZ08", screen());
        click(0);
        // On KMGZ08, link 0 opens the inquiry URL and button 1 returns to KMG102.
        assertEquals(text("INQUIRY_TEL_URL"), opened());
        click(1);
        assertEquals("KMG102", screen());
        assertTrue(shown().contains(text("KDFS13")));
    }
}
