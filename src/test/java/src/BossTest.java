package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss. Level 3, the Salamander (boss type 7, subType 4, SALA sprite, 30 health, script id 9,
 * present in stage 1 only) at tile (10,15). When it comes into view it locks the arena (camera bounds = its
 * home +-6 x +-7 tiles, joined with the view of that moment) and the boss bar shows; it walks at Robin and strikes
 * the ground around it (attack 39: 3 damage + stun). Dead, it drops a heart container, the camera is freed, and
 * the scripts end the chapter: scroll text 198, then the stage-intro screen of stage 2 (sound CHAPTER_END).
 */
public class BossTest {
    @Test
    public void theSalamanderFightAndTheChapterEnd() throws Exception {
        World.toLevel3();
        assertEquals(1, World.stage());
        Object boss = World.actor(7, 4);
        assertEquals(30, World.i(boss, "health"));
        assertEquals(9, World.params(boss)[1]);
        assertTrue(Phone.get("Actor", "bossActor") == null);

        // it sees Robin: the arena
        assertEquals(0, Phone.get("GameCore", "scrollMinY"));
        // Six rows below the boss, inside its ± 7 row arena, so it comes into view.
        World.teleport(10, 21);
        Phone.waitFor("the boss fight", () -> Phone.get("Actor", "bossActor") == boss);
        // Arena = boss tile centre ± 6 tiles by ± 7 tiles. X: 10 * 24 + 12 = 252, so 252 - 144 =
        // 108 and 252 + 144 = 396. Y: 15 * 24 + 12 = 372, so 204 and 540.
        assertEquals(10 * 24 + 12 - 144, Phone.get("GameCore", "scrollMinX"));
        assertEquals(15 * 24 + 12 - 168, Phone.get("GameCore", "scrollMinY"));
        assertEquals(10 * 24 + 12 + 144, Phone.get("GameCore", "scrollMaxX"));
        assertEquals(15 * 24 + 12 + 168, Phone.get("GameCore", "scrollMaxY"));
        assertEquals(108, Phone.get("GameCore", "cameraMinX"));
        assertEquals(156, Phone.get("GameCore", "cameraMaxX"));
        assertEquals(204, Phone.get("GameCore", "cameraMinY"));
        Thread.sleep(800);

        // first Robin waits: it walks at him and strikes the ground (attack 39: 3 half hearts and a stun)
        int hp = World.health();
        int inventoryHearts = World.inventory()[0];
        int jumpMid = (Integer) Phone.get("Actor", "jumpMid");
        int jumpEnd = (Integer) Phone.get("Actor", "jumpEnd");
        boolean slam = false;
        long end = System.currentTimeMillis() + 20000;
        // Sample until Robin loses health or 20 s pass. slam keeps any sighting of action 59,
        // because the strike may be over by the time the damage shows.
        while (World.health() >= hp && System.currentTimeMillis() < end) {
            slam |= World.i(boss, "action") == 59;
            Thread.sleep(5);
        }
        assertTrue("the Salamander strikes the ground", slam);
        assertEquals("3 half hearts", hp - 3, World.health());
        int st0 = World.i(World.player(), "state");
        // A stun is a player state in (jumpMid, jumpEnd].
        assertTrue("and stuns Robin", st0 > jumpMid && st0 <= jumpEnd);

        // the fight (Robin's health is topped up by the test; every sword hit takes 1 and knocks it back)
        end = System.currentTimeMillis() + 90000;
        int bossHp = 30;
        int strikes = 0;
        while (!World.dead(boss) && System.currentTimeMillis() < end) {
            World.keepAlive();
            int st = World.i(World.player(), "state");
            if (st > 0) {
                Phone.press(Phone.FIRE);                 // stunned / frozen: shake it off
            } else if (World.i(boss, "state") >= 0) {
                World.strikeAt(boss);
                if (World.i(boss, "health") < bossHp) {
                    bossHp = World.i(boss, "health");
                    strikes = 0;
                } else if (++strikes >= 6) {
                    World.teleportPx(World.i(boss, "pixelX"), World.i(boss, "pixelY") + 30);
                    strikes = 0;
                }
            } else {
                Thread.sleep(50);                         // dying: death animation
            }
        }
        assertTrue("the Salamander is dead", World.dead(boss));
        assertTrue("no boss bar", Phone.get("Actor", "bossActor") == null);
        // 20 * 24 = 480: the scroll limit is no longer the arena's 396.
        assertEquals("camera free again", 20 * 24, Phone.get("GameCore", "scrollMaxX"));

        // chapter end: scroll text 198 (title 150), then stage-intro screen (117) and stage 2
        Phone.waitFor("the chronicle", () -> World.core() == 4);
        assertEquals(World.text(198), Phone.get("GameCanvas", "lastText"));
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(192);
        assertEquals(117, Phone.get("GameCore", "hintTextId"));
        assertEquals(2, World.stage());
        Phone.press(Phone.FIRE);
        World.waitPlaying();

        // its drop: a heart container (item 6) -> one more heart
        Object heart = World.drop(boss);
        assertEquals(6, World.i(heart, "subType"));
        // Only a state 0 heart still lies on the ground; otherwise it was already taken.
        if (World.i(heart, "state") == 0) {
            World.teleportPx(World.i(heart, "pixelX"), World.i(heart, "pixelY"));
        }
        Phone.waitFor("the heart taken", () -> World.inventory()[0] == inventoryHearts + 1);

        // in stage 2 the Salamander stays away (stage filter 1): back from level 2 the arena is empty
        World.takeExit(10, 31, Phone.DOWN, 2);
        World.skipIntro();
        World.takeExit(14, 3, Phone.UP, 3);
        World.skipIntro();
        // The stage filter keeps the boss dead after leaving and re-entering level 3.
        assertTrue(World.dead(World.actor(7, 4)));
        World.teleport(10, 21);
        Thread.sleep(1000);
        assertTrue(Phone.get("Actor", "bossActor") == null);
    }
}
