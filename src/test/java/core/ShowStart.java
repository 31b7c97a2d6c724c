/*
 * Starts the app with Host.start and prints the screen id, its texts and the last dialog message,
 * for looking at the start by hand. It asserts nothing.
 */
package core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric against the stub server and the chip stand-in and
 * prints what the shown screen holds (README: mvn -q test -Dtest=ShowStart).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowStart
{
    @Test
    public void show() throws Exception {
        Host.start();
        System.out.println("screen " + Host.screen() + ":\n" + Host.shown() + Host.message());
    }
}
