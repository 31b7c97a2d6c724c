/*
 * Fetches the member's info with a secure command and keeps it as static key-value pairs parsed
 * from the reply's user_inf field. show sets loaded, which isLoaded reports. get reads the parsed
 * values, answering "" for absent keys.
 */
package core;

import java.util.Hashtable;

/**
 * The member's registered info, loaded from the server.
 */
public final class UserInfo
{
    private static Hashtable<String, String> values = new Hashtable<>();
    private static boolean loaded;

    /** screenId: the screen that asks for the info. */
    public UserInfo(String screenId) {
    }

    /** Loads the info of the card's member with command 10110. */
    public void show() {
        Request request = new Request();
        request.secure = true;
        // && skips parse when the send fails. On failure only loaded turns false, and values keeps
        // what an earlier call parsed.
        loaded = Net.sendWithCard("10110", request) == 0 && parse(Net.response.get("user_inf"));
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** The value of key, "" when it is absent. */
    public static String get(String key) {
        return values.getOrDefault(key, "");
    }

    /** Takes the info from form-encoded KEY=VALUE pairs; false for null or empty text. */
    public static boolean parse(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Replaces the whole table, so keys missing from the new text are gone.
        values = Net.parseForm(text);
        return true;
    }
}
