package app.screen;

import static core.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    @Test
    public void startShowsMenu() throws Exception {
        start();
        assertEquals("KMGZ05", screen());
        System.out.println(shown());
    }
}
