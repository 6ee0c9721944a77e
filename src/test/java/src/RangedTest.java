package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bow lies in level 0 (tile (11,11), item 17: ranged weapon 0 + 10 arrows).
 * Auto aim: in level 2 Robin stands 5 tiles from the genie (GENI subType 0, tile (23,20), 3 health), the aim
 * ring locks on (targetMode 2), fire shoots an arrow (one arrow less) that hurts it; it dies and drops arrows.
 * Manual aim (Options -> Controls): key 0 switches between the sword and the bow; fire shoots straight ahead.
 */
public class RangedTest {
    private static boolean arrowFlying() throws Exception {
        for (Object shot : (Object[]) Phone.get("Actor", "pool")) {
            // Only type 0 shots count as arrows; inactive entries stay in the pool and are
            // skipped.
            if (World.i(shot, "state") != World.stateInactive() && World.i(shot, "type") == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theBowItsArrowsAndKeyZero() throws Exception {
        World.newGame(World.NORMAL);
        World.teleport(11, 13);
        // From (11,13) Robin walks up onto the bow at (11,11); picking it up gives 10 arrows.
        World.walkUntil(Phone.UP, 3000, () -> World.counters()[5] == 10);
        assertEquals("the bow is the ranged weapon", 5, World.inventory()[6]);
        // Through level 1 to level 2, each first arrival with its stage-intro screen.
        World.takeExit(8, 4, Phone.UP, 1);
        World.skipIntro();
        World.takeExit(9, 3, Phone.UP, 2);
        World.skipIntro();

        // auto aim (default): the genie keeps away and shoots; Robin aims at it and shoots arrows
        Object genie = World.actor(5, 0);
        // Five tiles south of the genie at (23,20).
        World.teleport(23, 25);
        Phone.waitFor("the aim ring on the genie", () -> (Integer) Phone.get("Actor", "targetMode") == 2);
        int arrows = World.counters()[5];
        Phone.press(Phone.FIRE);
        Phone.waitFor("an arrow", () -> arrowFlying());
        assertEquals(arrows - 1, World.counters()[5]);
        // 30 s limit: the genie keeps moving, so each pass checks the lock and the distance anew.
        long end = System.currentTimeMillis() + 30000;
        while (!World.dead(genie) && System.currentTimeMillis() < end) {
            World.keepAlive();
            // Fires only while locked on and the genie is still alive (state >= 0).
            if ((Integer) Phone.get("Actor", "targetMode") == 2 && World.i(genie, "state") >= 0) {
                Phone.press(Phone.FIRE);
                Thread.sleep(500);
            } else if (World.i(genie, "state") >= 0 && Math.abs(World.i(genie, "pixelX") - World.x())
                    + Math.abs(World.i(genie, "pixelY") - World.y()) < 48) {
                World.strikeAt(genie);                        // too close for the bow: the sword
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue("the genie is dead", World.dead(genie));
        // At least one arrow beyond the first was shot before the genie died.
        assertTrue("arrows were used", World.counters()[5] < arrows - 1);
        Object quiver = World.drop(genie);
        assertEquals(0, World.i(quiver, "state"));
        assertEquals("ranged weapon 0 (item 17)", 3, World.i(quiver, "type"));
        int left = World.counters()[5];
        // Stands 20 px below the quiver and walks up into it; the pick-up adds 10 arrows.
        World.teleportPx(World.i(quiver, "pixelX"), World.i(quiver, "pixelY") + 20);
        World.walkUntil(Phone.UP, 2000, () -> World.counters()[5] == left + 10);

        // manual aim: Options -> Controls -> Manual aim
        Phone.press(Phone.SOFT_RIGHT);
        // Pause menu (core 33), then 35 and the controls screen 36, where the second entry sets
        // manual aim (settings[0] = 1).
        World.waitCore(33);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        World.waitCore(35);
        Phone.press(Phone.FIRE);
        World.waitCore(36);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.settings()[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        // Three backs lead out of the pause menu to gameplay (core 0).
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(0);

        // key 0: the bow is the weapon in hand (inventory[4] = 5); fire shoots straight ahead
        assertEquals(0, World.inventory()[4]);
        World.teleport(14, 30);                               // on the path, facing up
        World.face(Phone.UP);
        Phone.press(Phone.ZERO);
        Thread.sleep(200);
        assertEquals(5, World.inventory()[4]);
        int before = World.counters()[5];
        Phone.press(Phone.FIRE);
        Phone.waitFor("an arrow", () -> arrowFlying());
        assertEquals(before - 1, World.counters()[5]);
        // key 0 again: back to the sword
        Thread.sleep(500);
        Phone.press(Phone.ZERO);
        Thread.sleep(200);
        assertEquals(0, World.inventory()[4]);
        Phone.press(Phone.FIRE);
        // Action 56 is the sword stroke.
        Phone.waitFor("a sword stroke", () -> World.i(World.player(), "action") == 56);
        assertEquals("no arrow for the sword", before - 1, World.counters()[5]);
    }
}
