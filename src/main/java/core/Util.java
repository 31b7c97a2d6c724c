/*
 * Each check passes a condition to check, which shows the message MSG_ plus the given id when the
 * condition fails. Checks chained with && stop at the first failure, so only one message shows.
 * Limits are integer config settings read on each call. Other helpers read shared state: the card
 * type set by Card.read, the session in Net and Crypto's cache file.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import waon.app.App;

/**
 * Checks and helpers shared by the screens. Each check* shows its own message and returns false
 * on the first fault.
 */
public final class Util
{
    /** Type of the card last read, "02" or "03". */
    public static String cardType;

    /** True, after MSG_KMMZ01, when no network is available. */
    public static boolean isUnavailable() {
        NetworkInfo network = ((ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The message shows only when no connected network is found, and the result is the negated
        // check.
        return !check(network != null && network.isConnected(), "KMMZ01");
    }

    /** False while the model change password cache exists: the change was already asked here. */
    public static boolean canChangeModel() {
        // Only the file's existence counts; its contents are not read.
        return !App.instance.getFileStreamPath(Crypto.CACHE_FILE).exists();
    }

    public static void showMessage(String id) {
        // Ids get the MSG_ prefix, so KMMZ02 reads MSG_KMMZ02.
        new Dialog(0, Config.getMessage("MSG_" + id)).show();
    }

    public static void error() {
        showMessage("KMMZ02");
    }

    public static void openUrl(String url) {
        App.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean hasSession() {
        return Net.session != null;
    }

    public static boolean hasInput(String text) {
        return text != null && text.length() > 0;
    }

    public static boolean isNumeric(String text) {
        // Needs at least one digit, so the empty text is false. A null text throws.
        return text.matches("[0-9]+");
    }

    public static boolean isLength(int length, String text) {
        return text.length() == length;
    }

    public static boolean isLengthInRange(int min, int max, String text) {
        return text.length() >= min && text.length() <= max;
    }

    /** Half-width letters and digits only. */
    public static boolean isValidChars(String text) {
        // Unlike isNumeric, this accepts the empty text.
        return text.matches("[0-9A-Za-z]*");
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static boolean check(boolean ok, String id) {
        if (!ok) showMessage(id);
        return ok;
    }

    private static int setting(String key) {
        return Config.getInt(App.instance, key);
    }

    // A name is present and at most half its configured maximum long; a kana name is katakana.
    private static boolean checkName(String name, String maxKey, boolean kana, String id) {
        // hasInput runs first, so a null name never reaches length(). The limit is half the
        // setting: a setting of 40 allows 20 characters. A kana name must be one or more
        // full-width katakana or long vowel marks.
        return check(hasInput(name) && name.length() <= setting(maxKey) / 2 && (!kana || name.matches("[ァ-ヶー]+")), id);
    }

    public static boolean checkKanjiSurname(String name) {
        return checkName(name, "INCHK_KNJSNAME_DIGIT_MAX", false, "KMMZ10");
    }

    public static boolean checkKanjiName(String name) {
        return checkName(name, "INCHK_KNJNAME_DIGIT_MAX", false, "KMMZ11");
    }

    public static boolean checkKanaSurname(String name) {
        return checkName(name, "INCHK_KANASNAME_DIGIT_MAX", true, "KMMZ12");
    }

    public static boolean checkKanaName(String name) {
        return checkName(name, "INCHK_KANANAME_DIGIT_MAX", true, "KMMZ13");
    }

    /** 8 digits of a real yyyyMMdd date. */
    public static boolean checkBirthday(String birthday) {
        // Exactly 8 ASCII digits are required before parsing.
        boolean ok = birthday != null && birthday.matches("[0-9]{8}");
        if (ok) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
            // Strict parsing rejects impossible values such as month 13 or day 32 instead of
            // rolling them over.
            format.setLenient(false);
            try {
                format.parse(birthday);
            } catch (ParseException e) {
                ok = false;
            }
        }
        return check(ok, "KMMZ14");
    }

    public static boolean checkTel(String tel) {
        // Checked in the order presence, digits and then length, each with its own message. The
        // length range starts at 1.
        return check(hasInput(tel), "KMMZ0G") && check(isNumeric(tel), "KMMZ0I") && check(isLengthInRange(1, setting("INCHK_TELNO_DIGIT_MAX"), tel), "KMMZ0H");
    }

    public static boolean checkMail(String mail) {
        // The pattern needs one '@', a dot somewhere after it, and no whitespace.
        return check(hasInput(mail) && mail.length() <= setting("INCHK_MAILADR_DIGIT_MAX") && mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "KMMZ15");
    }

    /** False when the yyyyMMdd birthday is under INCHK_AGE_MIN years ago. */
    public static boolean checkAge(String birthday) {
        Calendar latest = Calendar.getInstance();
        // Goes back INCHK_AGE_MIN years from today. Eight-digit yyyyMMdd strings compare like the
        // dates they hold, so a birthday on or before that day passes. Unlike the check* methods,
        // this shows no message. The birthday should have passed checkBirthday first.
        latest.add(Calendar.YEAR, -setting("INCHK_AGE_MIN"));
        return birthday.compareTo(new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(latest.getTime())) <= 0;
    }

    /** The rules of a new password and its confirmation. */
    public static boolean checkNewPassword(String password, String confirmation) {
        // The confirmation's own rules are checked before the match, so the mismatch message shows
        // only when both texts are valid.
        return checkPassword(password, "KMMZ25", "KMMZ6Q", "KMMZ6R") && checkPassword(confirmation, "KMMZ27", "KMMZ6S", "KMMZ6T") && check(password.equals(confirmation), "KMMZ29");
    }

    private static boolean checkPassword(String password, String missing, String chars, String length) {
        // Length must lie between INCHK_PWD_DIGIT_MIN and INCHK_PWD_DIGIT_MAX2, both inclusive.
        return check(hasInput(password), missing) && check(isValidChars(password), chars) && check(isLengthInRange(setting("INCHK_PWD_DIGIT_MIN"), setting("INCHK_PWD_DIGIT_MAX2"), password), length);
    }

    /** SHA-256 of the password in lower-case hex. */
    public static String encodePassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                // Two hex digits per byte give 64 characters. %02x keeps the leading zero, so 0x0a
                // becomes "0a", and a negative byte such as -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The digits of amount grouped by commas. */
    public static String formatAmount(String amount) {
        // Parses as a long and groups thousands, so "1234567" gives "1,234,567". Non-digit text
        // throws NumberFormatException.
        return String.format(Locale.JAPAN, "%,d", Long.parseLong(amount));
    }

    /** The card's two point values. */
    public static int[] getPoints() {
        // Returns Card's own array, so writing to it changes Card.points.
        return Card.points;
    }
}
