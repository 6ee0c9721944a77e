/*
 * Opens the credits from the main menu, checks that their text carries the version line, waits for
 * the scroll offset to grow, then leaves with the right soft key back to menu state 1 at node 0.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void creditsScrollWithTheMidletVersionAndEndInTheMenu() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.menuKey(Phone.UP);
        Phone.menuKey(Phone.FIRE);
        assertEquals(2, Phone.menuState());
        assertTrue(((String) Phone.get("GameCanvas", "lastText")).contains("\nv1.0.0\n"));
        int start = (Integer) Phone.get("GameCanvas", "textScroll");
        // The offset must rise past its first value plus 8 << 10, that is 8192, before the test
        // goes on.
        Phone.waitFor("the credits to scroll", () -> (Integer) Phone.get("GameCanvas", "textScroll") > start + (8 << 10));
        Phone.menuKey(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.menuState());
        assertEquals(0, Phone.node());
    }
}
