package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 2, the scorpion (SCRP subType 2, tile (6,34), 4 health) bites (attack 12:
 * 2 half hearts + poison) and knocks Robin back; Robin's sword (attack 0, 1 damage) knocks it back; it dies
 * and drops its item (params p2 = gold), which Robin picks up.
 */
public class MeleeTest {
    @Test
    public void theScorpionPoisonsRobinAndDiesUnderHisSword() throws Exception {
        World.toLevel2();
        Object scorpion = World.actor(2, 2);
        assertEquals(4, World.i(scorpion, "health"));
        // Poison is a player state in (pullMid, pullEnd].
        int pullMid = (Integer) Phone.get("Actor", "pullMid");
        int pullEnd = (Integer) Phone.get("Actor", "pullEnd");

        // let it come and bite: damage, knock-back (action 2), poison (state in (pullMid, pullEnd])
        World.teleport(6, 37);
        int hp = World.health();
        boolean knocked = false;
        boolean poisoned = false;
        long end = System.currentTimeMillis() + 10000;
        // Samples every 10 ms for up to 10 s, since knock-back and poison may each show only
        // briefly.
        while (!(knocked && poisoned && World.health() < hp) && System.currentTimeMillis() < end) {
            int st = World.i(World.player(), "state");
            poisoned |= st > pullMid && st <= pullEnd;
            knocked |= World.i(World.player(), "action") == 2;
            Thread.sleep(10);
        }
        assertTrue("bitten", World.health() < hp);
        assertTrue("knocked back", knocked);
        assertTrue("poisoned", poisoned);

        int gold = World.gold();
        // fight back: each hit takes 1 health and knocks it back
        boolean enemyKnocked = false;
        // seen tracks the last health so that each new hit is caught once.
        int seen = 4;
        end = System.currentTimeMillis() + 40000;
        while (!World.dead(scorpion) && System.currentTimeMillis() < end) {
            World.keepAlive();
            if (World.i(scorpion, "state") >= 0) {
                World.strikeAt(scorpion);
            }
            int h = World.i(scorpion, "health");
            if (h < seen) {
                seen = h;
                // Knock-back shows either as action 2 or as a negative state.
                enemyKnocked |= World.i(scorpion, "action") == 2 || World.i(scorpion, "state") < 0;
            }
            Thread.sleep(50);
        }
        assertTrue("the scorpion is dead", World.dead(scorpion));
        assertTrue("hits knock it back", enemyKnocked);

        // its drop: the gold coin appears where it died; Robin takes it
        Object coin = World.drop(scorpion);
        assertEquals("gold (item 0)", 0, World.i(coin, "type"));
        assertEquals(0, World.i(coin, "subType"));
        assertTrue("dropped where it died", Math.abs(World.i(coin, "pixelX") - World.i(scorpion, "pixelX")) <= 1);
        if (World.i(coin, "state") == 0) {              // on the ground (unless Robin stood right on it)
            // Set 20 px below the coin, then walk up onto it.
            World.teleportPx(World.i(coin, "pixelX"), World.i(coin, "pixelY") + 20);
            World.walkUntil(Phone.UP, 2000, () -> World.dead(coin));
        }
        // One coin is 10 gold.
        assertEquals(gold + 10, World.gold());
    }
}
