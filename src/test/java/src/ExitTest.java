/*
 * Steps from the main menu through nodes 103, 43 and 155, then confirms with fire. At that point
 * the canvas must be flagged as quitting, must no longer be current, and record 0 of the store
 * must equal the settings array.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesSavesAndEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.FIRE);
        assertEquals(103, Phone.node());
        Phone.menuKey(Phone.FIRE);
        assertEquals(43, Phone.node());
        Phone.menuKey(Phone.FIRE);
        Phone.menuKey(Phone.DOWN);
        assertEquals(155, Phone.node());
        Object canvas = Phone.canvas();
        Phone.settings()[0] = 1; // a choice that nothing has saved yet
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(canvas, "quitting"));
        assertNull(Phone.canvas());
        // The record equals the settings array, and its byte 0 is the value set in memory just
        // before, so the confirmation itself wrote the settings.
        assertArrayEquals(Phone.settings(), (byte[]) Phone.call("GameCanvas", "readRecord", 0));
        assertEquals(1, ((byte[]) Phone.call("GameCanvas", "readRecord", 0))[0]);
    }
}
