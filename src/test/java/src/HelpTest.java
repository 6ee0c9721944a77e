/*
 * Walks the five help pages from the main menu: each page opens on FIRE, shows the text its id
 * yields and scrolls it, then SOFT_RIGHT returns to the ring and DOWN moves to the next page.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void eachPageShowsItsTextWhichScrolls() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.menuKey(Phone.UP);
        Phone.menuKey(Phone.UP);
        Phone.menuKey(Phone.FIRE);
        // Each row holds the selected node id, the menu state FIRE enters, and the text id whose
        // getText result must be shown.
        int[][] pages = {{60, 5, 196}, {62, 6, 57}, {59, 7, 55}, {61, 8, 56}, {58, 9, 54}};
        for (int[] page : pages) {
            assertEquals(page[0], Phone.node());
            Phone.menuKey(Phone.FIRE);
            assertEquals(page[1], Phone.menuState());
            assertEquals(Phone.call("GameCanvas", "getText", page[2]), Phone.get("GameCanvas", "lastText"));
            int start = (Integer) Phone.get("GameCanvas", "textScroll");
            Phone.waitFor("the text to scroll", () -> (Integer) Phone.get("GameCanvas", "textScroll") > start + (8 << 10));
            Phone.menuKey(Phone.SOFT_RIGHT);
            assertEquals(1, Phone.menuState());
            Phone.menuKey(Phone.DOWN);
        }
        // After the fifth page, DOWN brings the ring back round to the first page.
        assertTrue(Phone.node() == 60);
    }
}
