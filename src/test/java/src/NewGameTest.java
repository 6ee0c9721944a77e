package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play -> difficulty -> loading bar -> level 0 (Port of Acre) with its HUD. */
public class NewGameTest {
    @Test
    public void playChoosesADifficultyLoadsLevel0AndShowsTheHud() throws Exception {
        Phone.start();
        Phone.toMenu();
        // The ring wraps: three DOWN presses go Normal, Hard, Easy and back to Normal.
        Phone.menuKey(Phone.FIRE);                       // Play: no saved game yet -> the difficulty ring
        assertEquals(World.NORMAL, Phone.node());
        Phone.menuKey(Phone.DOWN);
        assertEquals(World.HARD, Phone.node());
        Phone.menuKey(Phone.DOWN);
        assertEquals(World.EASY, Phone.node());
        Phone.menuKey(Phone.DOWN);
        assertEquals(World.NORMAL, Phone.node());
        Phone.press(Phone.FIRE);

        // the loading screen: GameCore states 1024..1041 with a growing bar, then gameplay
        Phone.waitFor("the game canvas", () -> Phone.state() == 16 && Phone.get("GameCore", "instance") != null);
        // Starts at -1 so that the first percent read, even 0, passes the check that the bar never
        // shrinks.
        int lastPercent = -1;
        boolean sawLoading = false;
        long end = System.currentTimeMillis() + 15000;
        // Samples every 5 ms until the core state is back to 0 (gameplay), so even short loading
        // states are seen; the 15 s limit keeps a stuck load from hanging the test.
        while (World.core() != 0 && System.currentTimeMillis() < end) {
            int s = World.core();
            if (s >= 1024 && s <= 1041) {
                sawLoading = true;
                int p = (Integer) Phone.get("GameCore", "loadPercent");
                assertTrue(p >= lastPercent);
                lastPercent = p;
            }
            Thread.sleep(5);
        }
        World.waitPlaying();
        assertTrue("the loading states were shown", sawLoading);

        byte[] progress = World.progress();
        assertEquals("level 0", 0, progress[2]);
        assertEquals("Normal", 0, progress[1]);
        assertEquals("stage 0", 0, World.stage());
        assertEquals("Port of Acre: 16 x 22 tiles", 16, Phone.get("GameCore", "mapWidth"));
        assertEquals(22, Phone.get("GameCore", "mapHeight"));
        assertEquals("desert tileset", "BKPL", Phone.get("GameCore", "mapName"));
        // the new-game entrance (trigger type 1, arg0 -1) on the pier: tiles 7..8 x 19..20, centre (192, 480)
        assertEquals(192, World.x());
        assertEquals(480, World.y());
        assertEquals("facing up (the entrance's arg1)", 0, World.i(World.player(), "facing"));

        // HUD: 3 hearts (Normal) full, 0 gold, the sword slot, no keys; the HUD sprite GUNP and keys sprite KCNP
        assertEquals(3, World.inventory()[0]);
        // Three full hearts give health 6, two points a heart.
        assertEquals(6, World.health());
        assertEquals(0, World.gold());
        assertEquals("the sword (melee weapon 0) is owned", 0, World.counters()[0]);
        assertEquals("no bow yet", -1, World.counters()[5]);
        for (byte k : World.keys()) {
            assertEquals(0, k);
        }
        assertNotNull(Phone.get("GameCore", "gunSprite"));
        assertNotNull(((Object[]) Phone.get("GameCore", "sprites"))[10]);
        assertTrue("HUD layout computed", (Integer) Phone.get("GameCore", "bossBarTop") > 0);
        // the camera shows the bottom of the map with Robin on the pier
        assertEquals(72, Phone.get("GameCore", "cameraX"));
        // 22 rows of 24 px are 528 px; less the 320 px screen gives 208, the lowest camera
        // position.
        assertEquals(22 * 24 - 320, Phone.get("GameCore", "cameraY"));
    }
}
