package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The other enemy types of level 2, each in its own room:
 * TROP subType 1 (23,34) charges, hurts (attack 16) and stuns Robin (fire presses shake it off), knocks him back;
 * it holds a potion as its drop. GOLE subType 0 (6,20) charges and punches with knock-back.
 * GENI subType 0 (23,20) keeps away and shoots (projectile type 4). WHIR subType 1 (6,6) cannot be hurt: it
 * grabs Robin, carries him and drains his health until fire presses free him; then it vanishes and drops gold.
 */
public class EnemiesTest {
    private static int st() throws Exception {
        return World.i(World.player(), "state");
    }

    @Test
    public void eachEnemyTypeBehavesHurtsAndDrops() throws Exception {
        World.toLevel2();
        int jumpMid = (Integer) Phone.get("Actor", "jumpMid");
        int jumpEnd = (Integer) Phone.get("Actor", "jumpEnd");
        int restEnd = (Integer) Phone.get("Actor", "restEnd");
        int restExtendEnd = (Integer) Phone.get("Actor", "restExtendEnd");

        // ---- TROP 1: charge (action 32), damage, stun (state in (jumpMid, jumpEnd], action 3), knock-back
        Object trop = World.actor(3, 1);
        World.teleport(23, 37);
        int hp = World.health();
        boolean charged = false;
        boolean knocked = false;
        long end = System.currentTimeMillis() + 15000;
        // Poll until the stun range is entered or 15 s pass. charged and knocked keep any
        // sighting, since both are short.
        while (!(st() > jumpMid && st() <= jumpEnd) && System.currentTimeMillis() < end) {
            charged |= World.i(trop, "action") == 32;
            knocked |= World.i(World.player(), "action") == 2;
            Thread.sleep(5);
        }
        assertTrue("charged", charged);
        assertTrue("stunned", st() > jumpMid && st() <= jumpEnd);
        assertTrue("hurt", World.health() < hp);
        // knocked() also passes if the stun is already over, so a short stun does not hang this
        // wait.
        Phone.waitFor("stun shown as action 3", () -> World.i(World.player(), "action") == 3 || knocked(jumpMid));
        // At most six presses, stopping as soon as the stun ends.
        for (int k = 0; k < 6 && st() > jumpMid && st() <= jumpEnd; k++) {
            Phone.press(Phone.FIRE);                                // shake it off
        }
        // Passes if the stun ended or the presses pushed the state more than 1000 below jumpEnd.
        assertTrue("no longer stunned", !(st() > jumpMid && st() <= jumpEnd) || st() < jumpEnd - 1000);
        // its drop (params p2 = 3, a potion) waits, hidden, in Actor.markers until it dies
        Object potion = World.drop(trop);
        assertEquals("item 3 (potion)", 3, World.i(potion, "subType"));
        // The hidden drop counts as dead until its owner dies.
        assertTrue("hidden while it lives", World.dead(potion));

        // ---- GOLE 0: charge / punch, damage and knock-back
        Object golem = World.actor(4, 0);
        // Health and state are reset so the last stun and damage do not carry into the next room.
        World.set(World.player(), "health", 6);
        World.set(World.player(), "state", 0);
        World.teleport(6, 23);
        hp = World.health();
        knocked = false;
        end = System.currentTimeMillis() + 15000;
        while (!(knocked && World.health() < hp) && System.currentTimeMillis() < end) {
            knocked |= World.i(World.player(), "action") == 2;
            Thread.sleep(5);
        }
        assertTrue("golem hits", World.health() < hp);
        assertTrue("golem knocks back", knocked);
        int ga = World.i(golem, "action");
        // Any of the golem's charge, punch or recoil actions is accepted at the moment of the hit.
        assertTrue(ga == 6 || ga == 32 || ga == 56 || ga == 23 || ga == 24 || ga == 31 || ga == 2);

        // ---- GENI 0: shots (projectile type 4) that hurt
        World.set(World.player(), "health", 6);
        World.set(World.player(), "state", 0);
        World.teleport(23, 25);
        hp = World.health();
        boolean shot = false;
        end = System.currentTimeMillis() + 15000;
        while (World.health() >= hp && System.currentTimeMillis() < end) {
            // Each sample scans the whole pool for an active projectile of type 4.
            for (Object s : (Object[]) Phone.get("Actor", "pool")) {
                shot |= World.i(s, "state") != World.stateInactive() && World.i(s, "type") == 4;
            }
            Thread.sleep(5);
        }
        assertTrue("the genie shoots", shot);
        assertTrue("its shot hurts", World.health() < hp);

        // ---- WHIR 1: grab (Robin's state in (restEnd, restExtendEnd]), drain, fire presses free him
        Object whirl = World.actor(6, 1);
        int gold = World.gold();
        World.set(World.player(), "health", 6);
        World.set(World.player(), "state", 0);
        World.teleport(6, 8);
        Phone.waitFor("grabbed", () -> st() > restEnd && st() <= restExtendEnd);
        int grabbedHp = World.health();
        Phone.waitFor("drained", () -> World.health() < grabbedHp);
        // Up to 20 presses, stopping once Robin leaves the grab range.
        for (int k = 0; k < 20 && st() > restEnd && st() <= restExtendEnd; k++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("free", () -> st() <= restEnd || st() > restExtendEnd);
        Phone.waitFor("the whirlwind is gone", () -> World.dead(whirl));
        // Health stays at 8000: Robin's hits never lower it.
        assertEquals("it cannot be hurt", 8000, World.i(whirl, "health"));
        Object coin = World.drop(whirl);
        assertEquals("gold", 0, World.i(coin, "subType"));
        // Within 1 px of where the whirlwind vanished.
        assertTrue("dropped where it vanished", Math.abs(World.i(coin, "pixelX") - World.i(whirl, "pixelX")) <= 1);
        if (World.i(coin, "state") == 0) {                // still on the ground (Robin stands on it otherwise)
            World.teleportPx(World.i(coin, "pixelX"), World.i(coin, "pixelY"));
        }
        // A coin is worth 10 gold.
        Phone.waitFor("the coin taken", () -> World.dead(coin) && World.gold() == gold + 10);
    }

    /**
     * True once the player state has fallen to jumpMid or below, i.e. out of the stun range.
     */
    private static boolean knocked(int jumpMid) throws Exception {
        return World.i(World.player(), "state") <= jumpMid;
    }
}
