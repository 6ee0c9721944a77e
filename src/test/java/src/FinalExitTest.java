package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The final exit. Level 3, the ship at the pier (trigger type 1, arg0 100, tiles
 * x 9..10, y 1..2): the prompt is text 127 "Sail home to England?"; fire shows the end splash (state 3, text 45),
 * any key (or its timeout) goes back to the main menu.
 */
public class FinalExitTest {
    @Test
    public void theShipHome() throws Exception {
        World.toLevel3();
        World.teleport(10, 5);
        // messageType 1 is the ship's prompt, raised when Robin steps onto the trigger tiles.
        World.walkUntil(Phone.UP, 4000, () -> (Integer) Phone.get("GameCore", "messageType") == 1);
        assertEquals(World.text(127), Phone.get("GameCore", "messageText"));
        Phone.press(Phone.FIRE);
        World.waitCore(3);
        // A short pause so the key press reaches the splash and not the prompt.
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitForState(32);
        assertTrue(Phone.get("GameCore", "instance") == null);
    }
}
