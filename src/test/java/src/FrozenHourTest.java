package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 16, "The Frozen Hour", where the world stands still
 * (GameCore.isSpecialMode(): progress[2] == 16). Reached through the shrine of level 3 (trigger type 1, arg0 16,
 * tiles x 17..18, y 1..2). There the HUD shows only text 163, the foes stand frozen (every enemy becomes a
 * standing TROP 0), only Robin moves; the hermit talks; the way back leads to the shrine of level 3.
 */
public class FrozenHourTest {
    @Test
    public void theFrozenHour() throws Exception {
        World.toLevel3();
        World.takeExit(17, 4, Phone.UP, 16);
        World.waitPlaying();
        assertEquals(16, World.level());
        assertTrue((Boolean) Phone.call("GameCore", "isSpecialMode"));
        assertEquals(3, World.progress()[3]);
        // 6 * 24 = 144, 14 * 24 = 336: tile (6,14) of the way back.
        assertEquals("arrival at the way back (5..6, 13..14)", 6 * 24, World.x());
        assertEquals(14 * 24, World.y());
        assertTrue("no HUD sprite", Phone.get("GameCore", "gunSprite") == null);

        // the foes stand still, whatever they were (SCRP and GOLE on the map): standing TROP 0
        Object[] actors = World.actors();
        int foes = 0;
        for (Object a : actors) {
            // Types 2..7 are the foes. Each must have become type 3, subType 0.
            if (World.i(a, "type") >= 2 && World.i(a, "type") <= 7) {
                foes++;
                assertEquals(3, World.i(a, "type"));
                assertEquals(0, World.i(a, "subType"));
            }
        }
        // The map holds one SCRP and one GOLE.
        assertEquals(2, foes);
        Object foe = World.actor(3, 0);
        int fx = World.i(foe, "pixelX"), fy = World.i(foe, "pixelY");

        // Robin walks; nothing else does
        World.walk(Phone.UP, 1000);
        // More than 20 px up shows Robin moves while the foe keeps its exact pixels.
        assertTrue(World.y() < 14 * 24 - 20);
        assertEquals(fx, World.i(foe, "pixelX"));
        assertEquals(fy, World.i(foe, "pixelY"));

        // the hermit (6,5) talks: dialog 189
        World.teleport(6, 6);
        World.face(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the hermit's words", () -> World.core() >= 129 && World.core() <= 134);
        World.waitCore(131);
        World.readDialog();
        // The foe has not moved even during the dialog.
        assertEquals(fx, World.i(foe, "pixelX"));

        // back to the shrine of level 3
        World.takeExit(6, 11, Phone.DOWN, 3);
        World.waitPlaying();
        // progress[3] holds the level just left: 3 on arrival here, 16 after going back.
        assertEquals(16, World.progress()[3]);
        assertEquals("arrival at the shrine", 18 * 24, World.x());
        assertEquals(2 * 24, World.y());
        assertTrue(!(Boolean) Phone.call("GameCore", "isSpecialMode"));
    }
}
