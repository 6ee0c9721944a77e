package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue puts Robin where the save-point NPC saved the game. */
public class SavePointContinueTest {
    /** The position saved by Friar Tuck is where Continue puts Robin. */
    @Test
    public void continueStartsWhereTuckSaved() throws Exception {
        World.newGame(World.NORMAL);
        Object tuck = World.actor(1, 4);
        World.teleport(12, 8);
        World.fire();
        Phone.waitFor("Tuck's dialog", () -> World.core() >= 129 && World.core() <= 134);
        World.readDialog();
        // An off-centre pixel position, so Continue must restore the exact pixels, not a tile
        // centre.
        World.teleportPx(12 * 24 + 6, 8 * 24 + 14);
        World.fire();
        Phone.waitFor("the save", () -> World.params(tuck)[16] == 1);
        // Moves away before quitting: Continue must use the saved position, not the one at quit.
        World.teleport(3, 11);
        World.quitToMenu();
        World.continueGame();
        assertEquals(0, World.level());
        assertEquals(12 * 24 + 6, World.x());
        assertEquals(8 * 24 + 14, World.y());
        // The actor is looked up anew after Continue; its used-up flag must survive the reload.
        assertTrue(World.params(World.actor(1, 4))[16] == 1);
    }
}
