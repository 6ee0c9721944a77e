package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Timed traps switched by trigger regions (type 3). Level 1, trap corridor x 15..18, y 6..16:
 * spikes (16,11), square spikes (17,13) and a shooter on the east wall (18,9) shooting left, all link 1, off.
 * Region (15..18, 17) switches link 1 on, region (15..18, 6..7) switches it off.
 */
public class TrapsTest {
    private static int[][] events() throws Exception {
        return (int[][]) Phone.get("Actor", "timedEvents");
    }

    @Test
    public void switchesTurnTheTrapsOnAndOffAndTheyHurt() throws Exception {
        World.toLevel1();
        // Level 1 has exactly three timed events, one per trap.
        assertEquals(3, events().length);
        for (int[] e : events()) {
            // e[10] is the event state (-1 off) and e[4] its link.
            assertEquals("off", -1, e[10]);
            assertEquals("link 1", 1, e[4]);
        }
        // entering the corridor: the switch turns them on (state 0 waiting, then 1 active / 2 pause)
        World.teleport(16, 19);
        // Walking up from row 19 enters the switch region at row 17. Only event 0 is watched,
        // since all three share link 1.
        World.walkUntil(Phone.UP, 3000, () -> events()[0][10] != -1);
        for (int[] e : events()) {
            assertTrue(e[10] >= 0);
        }
        Phone.waitFor("a spike active", () -> events()[0][10] == 1);

        // stand on the spikes until they hurt (1 damage each active phase)
        int hp = World.health();
        World.teleport(16, 11);
        // hp is read before the teleport, so any damage from the spikes counts.
        Phone.waitFor("the spikes hurt", () -> World.health() < hp);
        // the shooter fires shots of projectile type 6 from the wall
        Phone.waitFor("a trap shot", () -> {
            for (Object shot : (Object[]) Phone.get("Actor", "pool")) {
                // A live shot has a state other than inactive, and type 6 marks it as a trap shot.
                if (World.i(shot, "state") != World.stateInactive() && World.i(shot, "type") == 6) {
                    return true;
                }
            }
            return false;
        });

        // the far end switches them off again
        World.teleport(16, 9);
        // Walking up from row 9 reaches the off region at rows 6..7.
        World.walkUntil(Phone.UP, 3000, () -> events()[0][10] == -1);
        for (int[] e : events()) {
            assertEquals(-1, e[10]);
        }
        int hp2 = World.health();
        World.teleport(16, 11);
        // Three seconds spans several would-be active phases, so unchanged health shows the spikes
        // are really off.
        Thread.sleep(3000);
        assertEquals("switched off: no harm", hp2, World.health());
    }
}
