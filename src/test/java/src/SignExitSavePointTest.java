package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A sign shows its message; a level exit prompts and leads to the other level, arriving at its
 * entrance; the save-point NPC (Friar Tuck) saves the game with Robin's position.
 */
public class SignExitSavePointTest {
    private static String message() throws Exception {
        return (String) Phone.get("GameCore", "messageText");
    }

    private static int choice() throws Exception {
        return (Integer) Phone.get("GameCore", "messageType");
    }

    @Test
    public void signExitAndSavePoint() throws Exception {
        World.newGame(World.NORMAL);

        // sign: region tile (9,2) by the signpost; fire shows text 165 as a timed message (type 8)
        World.teleport(9, 2);
        World.fire();
        Phone.waitFor("the sign's message", () -> choice() == 8);
        assertEquals(World.text(165), message());
        // Type 8 clears itself; no key is pressed.
        Phone.waitFor("the message to time out", () -> choice() == -1);

        // Friar Tuck (subType 4) at (12,7): first talk = dialog 168 (2 boxes), second talk = save
        Object tuck = World.actor(1, 4);
        assertEquals(0, World.params(tuck)[16]);
        World.teleport(12, 8);
        World.face(Phone.UP);
        World.fire();
        Phone.waitFor("Tuck's dialog", () -> World.core() >= 129 && World.core() <= 134);
        assertEquals(2, Phone.get("GameCore", "dialogLineCount"));
        World.readDialog();
        // params[15] = 1 marks the first talk as done, so the next fire saves.
        assertEquals(1, World.params(tuck)[15]);
        World.teleportPx(12 * 24 + 6, 8 * 24 + 14);      // a position that is not a tile centre
        World.fire();
        Phone.waitFor("the save", () -> World.params(tuck)[16] == 1);
        short[] slots = (short[]) Phone.get("Actor", "savedPosition");
        // Saved as pixels in shorts: 12 * 24 + 6 = 294, 8 * 24 + 14 = 206.
        assertEquals(12 * 24 + 6, slots[0]);
        assertEquals(8 * 24 + 14, slots[1]);

        // exit: the north gate (x 7..8, y 1..2) prompts "Go to The Burning Sands"; fire -> level 1, arriving at
        // its south gate, the entrance whose arg0 is 0 (the level Robin comes from)
        World.teleport(8, 4);
        World.walkUntil(Phone.UP, 3000, () -> choice() == 1);
        assertEquals("Go to The Burning Sands", message());
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 1", () -> World.level() == 1 && (World.core() == 0 || World.core() == 192));
        assertEquals(0, World.progress()[3]);
        assertEquals(240, World.x());
        assertEquals(768, World.y());
        assertEquals("facing up (arg1 of the entrance)", 0, World.i(World.player(), "facing"));
        World.skipIntro();

        // back through the south gate: level 0, arriving at the north gate (arg0 1)
        World.teleport(10, 29);
        World.walkUntil(Phone.DOWN, 3000, () -> choice() == 1);
        assertEquals("Go to Port of Acre", message());
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 0", () -> World.level() == 0 && World.core() == 0);
        // Centre of the north gate, tiles 7..8 x 1..2: x = 192, y = (1 * 24 + 3 * 24) / 2 = 48.
        assertEquals(192, World.x());
        assertEquals(48, World.y());
        assertEquals("facing down", 2, World.i(World.player(), "facing"));
        // Tuck has saved once: no [Save] any more (the save point is used up, params[16] stays 1)
        assertEquals(1, World.params(World.actor(1, 4))[16]);
    }
}
