/*
 * Checks Util's input rules one fault at a time. Each failing call must return false and show MSG_
 * plus its code, and a set of boundary values must all pass. The app is started before each test
 * because the messages and config values are read through the App.
 */
package core;

import static core.Host.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UtilTest
{
    @Before
    public void startApp() throws Exception {
        start();
    }

    /**
     * The id labels both assertions, so a failure names its code.
     */
    static void fault(String id, BooleanSupplier check) {
        assertFalse(id, check.getAsBoolean());
        assertEquals(id, text("MSG_" + id), message());
    }

    @Test
    public void eachInputRuleShowsItsMessage() {
        fault("KMMZ10", () -> Util.checkKanjiSurname(""));
        fault("KMMZ11", () -> Util.checkKanjiName("山".repeat(21)));
        fault("KMMZ12", () -> Util.checkKanaSurname("やまだ"));
        fault("KMMZ13", () -> Util.checkKanaName(""));
        // An impossible day and a seven-digit value both give KMMZ14.
        fault("KMMZ14", () -> Util.checkBirthday("19800230"));
        fault("KMMZ14", () -> Util.checkBirthday("1980012"));
        fault("KMMZ0G", () -> Util.checkTel(""));
        fault("KMMZ0I", () -> Util.checkTel("090-1234"));
        // For phone numbers, empty, dashed and twelve-digit input each have their own code, while
        // eleven digits pass below.
        fault("KMMZ0H", () -> Util.checkTel("090123456789"));
        fault("KMMZ15", () -> Util.checkMail("hanako.example.com"));
        fault("KMMZ25", () -> Util.checkNewPassword("", ""));
        fault("KMMZ6Q", () -> Util.checkNewPassword("new-pass", ""));
        fault("KMMZ6R", () -> Util.checkNewPassword("new1", ""));
        fault("KMMZ27", () -> Util.checkNewPassword("newpass9", ""));
        fault("KMMZ6S", () -> Util.checkNewPassword("newpass9", "new-pass"));
        // KMMZ6T covers a 17-letter confirmation here, as well as a four-character one in
        // AccountFlowTest.
        fault("KMMZ6T", () -> Util.checkNewPassword("newpass9", "n".repeat(17)));
        fault("KMMZ29", () -> Util.checkNewPassword("newpass9", "newpass8"));
        // The values that pass include 20 kanji, where 21 failed above, and February 29 of a leap
        // year.
        assertTrue(Util.checkKanjiSurname("山".repeat(20)) && Util.checkKanaName("ハナコ") && Util.checkBirthday("20000229")
            && Util.checkTel("09012345678") && Util.checkMail("hanako@example.com") && Util.checkNewPassword("newpass9", "newpass9"));
    }

    @Test
    public void ageCountsWholeYears() {
        Calendar day = Calendar.getInstance();
        // A birthday exactly INCHK_AGE_MIN years ago passes. One day later it fails, so the age is
        // counted in whole years to the day.
        day.add(Calendar.YEAR, -Config.getInt(waon.app.App.instance, "INCHK_AGE_MIN"));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        assertTrue(Util.checkAge(format.format(day.getTime())));
        day.add(Calendar.DATE, 1);
        assertFalse(Util.checkAge(format.format(day.getTime())));
    }
}
