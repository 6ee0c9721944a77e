package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Robin's death. In level 1 he stands on the switched-on spikes (16,11) until his hearts are gone:
 * death animation, camera (state 256), game-over screen with the countdown "Continue?" 10..0 (state 257).
 * Fire: the game goes on from the last save (stage 1 was saved on the first arrival, at the south gate).
 * The second time the right soft key gives up: the end splash (state 3), then the main menu.
 */
public class DeathTest {
    private static void dieOnTheSpikes() throws Exception {
        World.teleport(16, 19);
        // Robin must cross the switch first. timedEvents[0][10] leaves -1 once the spikes are on.
        World.walkUntil(Phone.UP, 3000, () -> ((int[][]) Phone.get("Actor", "timedEvents"))[0][10] != -1);
        World.teleport(16, 11);
        // Either condition, since the death screen may already be up when this is polled.
        Phone.waitFor("death", () -> World.health() <= 0 || World.core() == 256);
    }

    @Test
    public void gameOverCountdownContinueAndQuit() throws Exception {
        World.toLevel1();
        assertEquals(1, World.stage());
        byte hearts = World.inventory()[0];

        dieOnTheSpikes();
        World.waitCore(256);
        World.waitCore(257);
        assertEquals(10, Phone.get("GameCore", "endCounter"));
        Phone.waitFor("the countdown", () -> (Integer) Phone.get("GameCore", "endCounter") < 10);
        Phone.press(Phone.FIRE);                          // continue from the save
        World.waitPlaying();
        assertEquals(1, World.level());
        assertEquals(1, World.stage());
        // 240 = 10 * 24 and 768 = 32 * 24: tile (10,32).
        assertEquals("back where stage 1 was saved", 240, World.x());
        assertEquals(768, World.y());
        // Health counts half hearts, so each inventory heart is 2.
        assertEquals("health of the save", hearts * 2, World.health());

        dieOnTheSpikes();
        World.waitCore(257);
        Phone.press(Phone.SOFT_RIGHT);                    // give up: the end splash
        World.waitCore(3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(32);
        // Leaving for the main menu clears the game instance.
        assertTrue(Phone.get("GameCore", "instance") == null);
    }
}
