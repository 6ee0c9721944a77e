/*
 * Runs a first start: state 66 picks list entry 5 into settings[3], and state 65 picks a second
 * entry into settings[1], with settings[7] left at 0. Record 0 already holds these when state 64
 * appears. A key at state 32 then opens menu state 1 at node 2.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void asksLanguageThenSoundThenShowsLogoAndPressAnyKey() throws Exception {
        Phone.start();
        assertEquals(66, Phone.state());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.get("GameCanvas", "menuIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(65);
        assertEquals(5, Phone.settings()[3]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(64);
        assertEquals(1, Phone.settings()[1]);
        assertEquals(0, Phone.settings()[7]);
        assertArrayEquals(Phone.settings(), (byte[]) Phone.call("GameCanvas", "readRecord", 0));
        // Record 0 is compared while state 64 still shows, before state 32 starts.
        Phone.waitForState(32);
        assertEquals(0, Phone.menuState());
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the menu ring", () -> Phone.menuState() == 1);
        assertEquals(2, Phone.node());
    }
}
