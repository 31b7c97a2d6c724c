// Stand-in for the card chip, a device this project can't reach: it gives the chip's contents
// from stubs/chip.properties and fails, as an unreadable chip does, when that file is missing.
package chip;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Chip
{
    /** The file that holds the chip's contents. */
    public static String file = "stubs/chip.properties";

    public static Properties read() throws IOException {
        Properties contents = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            contents.load(in);
        }
        return contents;
    }
}
