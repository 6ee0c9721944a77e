/*
 * Changes settings through the Options menu and checks that each takes effect at once. It then
 * restarts the game on the same record store and checks that the chosen values are still in
 * settings.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class OptionsTest {
    /**
     * Turns DOWN to the entry, opens its choices with FIRE, turns to the option and picks it, then
     * leaves with SOFT_RIGHT so the entry stays selected.
     */
    private static void choose(int entry, int option) throws Exception {
        while (Phone.node() != entry) {
            Phone.menuKey(Phone.DOWN);
        }
        Phone.menuKey(Phone.FIRE);
        while (Phone.node() != option) {
            Phone.menuKey(Phone.DOWN);
        }
        Phone.menuKey(Phone.FIRE);
        Phone.menuKey(Phone.SOFT_RIGHT);
    }

    @Test
    public void eachChoiceIsKeptAndInForceAtTheNextStart() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.FIRE);
        choose(6, 1);
        assertEquals(1, Phone.settings()[0]);
        choose(138, 140);
        Phone.waitFor("the menu music", () -> (Integer) Phone.get("GameCanvas", "playingSound") == 6);
        choose(138, 139);
        assertEquals(-1, Phone.get("GameCanvas", "playingSound"));
        choose(151, 152);
        assertEquals(0, Phone.settings()[2]);
        // Kept so it can be shown that choosing option 68 makes the canvas hold a different
        // strings object.
        Object strings = Phone.get("GameCanvas", "strings");
        choose(71, 68);
        assertEquals(3, Phone.settings()[3]);
        assertNotSame(strings, Phone.get("GameCanvas", "strings"));
        assertEquals(71, Phone.node());

        Phone.restart();
        // After the restart the canvas reaches state 65, the state toMenu waits for after its
        // first FIRE.
        assertEquals(65, Phone.state());
        byte[] settings = Phone.settings();
        assertEquals(1, settings[0]);
        assertEquals(0, settings[1]);
        assertEquals(0, settings[2]);
        assertEquals(3, settings[3]);
    }
}
