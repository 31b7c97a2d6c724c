/*
 * Loads assets/config.properties as UTF-8 into one static Properties on the first lookup and
 * answers every later lookup from it. Texts, messages and numeric settings all come from the same
 * table.
 */
package core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import waon.app.App;

/**
 * The settings and texts of assets/config.properties, loaded once.
 */
public final class Config
{
    private static Properties values;

    private static Properties load(Context context) {
        // values is set only after a full load, so a failed load leaves it null and the next call
        // tries again.
        if (values == null) {
            Properties loaded = new Properties();
            try (Reader reader = new InputStreamReader(context.getAssets().open("config.properties"), StandardCharsets.UTF_8)) {
                loaded.load(reader);
            } catch (IOException e) {
                // A missing or unreadable file throws instead of giving empty texts.
                throw new IllegalStateException("config.properties", e);
            }
            values = loaded;
        }
        return values;
    }

    /** The text of key, "" when it is absent. */
    public static String getString(Context context, String key) {
        return load(context).getProperty(key, "");
    }

    public static int getInt(Context context, String key) {
        // Trims before parsing. An absent key gives "" and so a NumberFormatException.
        return Integer.parseInt(getString(context, key).trim());
    }

    /** The text of a MSG_ key. */
    public static String getMessage(String key) {
        return getString(App.instance, key);
    }

    public static boolean hasResource(String key) {
        // Unlike getString, this tells an absent key apart from a present key with empty text.
        return load(App.instance).containsKey(key);
    }
}
