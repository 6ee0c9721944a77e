package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game is saved when it starts and on a level change; Continue resumes it; New asks first. */
public class SaveTest {
    @Test
    public void continueResumesTheSaveOfTheStartAndOfALevelChange() throws Exception {
        World.newGame(World.NORMAL);
        assertEquals("slot 1 is in use", 1, Phone.settings()[4]);
        World.teleport(10, 6);                          // move away from the entrance; quitting does not save
        World.quitToMenu();

        // Continue: the save of the start -> level 0 at the new-game entrance
        World.continueGame();
        assertEquals(0, World.level());
        assertEquals(192, World.x());
        assertEquals(480, World.y());

        // through the north gate (trigger rows 1..2, x 7..8): prompt "Go to The Burning Sands", fire
        World.teleport(8, 4);
        World.walkUntil(Phone.UP, 3000, () -> (Integer) Phone.get("GameCore", "messageType") == 1);
        Phone.press(Phone.FIRE);
        // && binds tighter than ||: the wait ends on level 1 in gameplay, or on the stage-intro
        // screen (core 192).
        Phone.waitFor("level 1", () -> World.level() == 1 && World.core() == 0 || World.core() == 192);
        World.skipIntro();                              // stage-intro screen of the first arrival
        assertEquals(1, World.level());
        // Stage 1 shows the stage-0 arrival script ran after a Continue from the start's save.
        assertEquals("the arrival script ran after Continue from the start's save", 1, World.stage());
        assertEquals("arrival at the south gate of level 1", 240, World.x());
        assertEquals(768, World.y());
        World.teleport(4, 20);                          // quitting does not save this position
        World.quitToMenu();

        World.continueGame();
        assertEquals(1, World.level());
        assertEquals(0, World.progress()[3]);
        // Within 12 px, half a tile, of the gate where the level-change save was made.
        assertTrue(Math.abs(World.x() - 240) <= 12 && Math.abs(World.y() - 768) <= 12);

        // New on the used slot asks before overwriting, then asks for a difficulty
        World.quitToMenu();
        Phone.menuKey(Phone.FIRE);
        Phone.menuKey(Phone.FIRE);
        Phone.menuKey(Phone.DOWN);
        assertEquals(102, Phone.node());
        Phone.menuKey(Phone.FIRE);
        // Node 102 is the question before overwriting; fire on 33 returns to it, and only 34 goes
        // on to the difficulty ring.
        assertEquals(33, Phone.node());
        Phone.menuKey(Phone.FIRE);
        assertEquals(102, Phone.node());
        Phone.menuKey(Phone.FIRE);
        Phone.menuKey(Phone.DOWN);
        assertEquals(34, Phone.node());
        Phone.menuKey(Phone.FIRE);
        assertEquals(World.NORMAL, Phone.node());
    }
}
