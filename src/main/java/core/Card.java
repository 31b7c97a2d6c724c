/*
 * Reads the chip once per call and keeps its fields in static state that screens, Net and Util
 * read afterwards. keyBytes and saltBytes come from the chip's id and number and are the inputs of
 * Crypto's key. The other fields shown on screens and sent to the server come from the same read.
 */
package core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import chip.Chip;

/**
 * The contents of the card chip, as last read.
 */
public final class Card
{
    public static int balance;
    public static String number;
    public static int[] points = new int[2];
    /** Key material of the model change password cache. */
    public static byte[] keyBytes;
    public static byte[] saltBytes;

    /** Reads the chip: 0 on success, 8001 when it can't be read (MSG_KMMZ03 first when showError). */
    public static int read(boolean showError) {
        try {
            Properties chip = Chip.read();
            number = chip.getProperty("number");
            Util.cardType = chip.getProperty("type");
            // Fields are set one by one. If a later step throws, some fields hold the new read and
            // the rest keep the old one. A NumberFormatException is not caught here.
            balance = Integer.parseInt(chip.getProperty("balance"));
            points = new int[] {Integer.parseInt(chip.getProperty("point1")), Integer.parseInt(chip.getProperty("point2"))};
            keyBytes = chip.getProperty("id").getBytes(StandardCharsets.UTF_8);
            saltBytes = number.getBytes(StandardCharsets.UTF_8);
            return 0;
        } catch (IOException e) {
            if (showError) Util.showMessage("KMMZ03");
            // 8001 is the value callers compare against, as DetailScreen does.
            return 8001;
        }
    }
}
