package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Items in level 1. Ground pickups on row 15 (potion (2,15), heart piece (3,15), bronze sword
 * (5,15), gold (6,15)); the blue key (colour 1) at the end of the trap corridor (16,7); the chest (4,10) locked
 * with colour 1 holding the red key (colour 0), arrows (bow +10) and gold; the red door (colour 0) at (9,5).
 */
public class ItemsTest {
    private static int choice() throws Exception {
        return (Integer) Phone.get("GameCore", "messageType");
    }

    @Test
    public void pickupsChestWithItsKeyAndTheLockedDoor() throws Exception {
        World.toLevel1();
        int gold = World.gold();

        // ground pickups: walking over them
        World.teleport(1, 15);
        // Gold at (6,15) is the last pickup on the row, so gold + 10 means Robin has crossed all
        // four.
        World.walkUntil(Phone.RIGHT, 5000, () -> World.gold() == gold + 10);
        assertEquals("potion", 1, World.counters()[13]);
        assertEquals("heart piece", 1, World.counters()[12]);
        assertEquals("bronze sword owned", 0, World.counters()[1]);

        // the chest needs the blue key: without it "Locked. You need a key." (type 16 + colour)
        Object chest = World.actor(8, 1);
        World.teleport(4, 11);
        // The chest stops Robin 11 px below it, so 500 ms of walking puts him against it.
        World.walk(Phone.UP, 500);                      // up to the chest (it stops him 11 px below it)
        World.fire();
        // Message type 16 + key colour: 17 for the blue key (colour 1).
        Phone.waitFor("the locked message", () -> choice() == 17);
        assertEquals(World.text(161), Phone.get("GameCore", "messageText"));
        Phone.waitFor("the message to go", () -> choice() == -1);
        // Non-null params: the chest is still closed.
        assertTrue(World.params(chest) != null);

        // the red door without its key
        Object door = World.actor(9, 0);
        World.teleport(9, 7);
        World.walk(Phone.UP, 1500);
        assertTrue("the door stops Robin", World.y() > 5 * 24 + 12);
        World.fire();
        // 16 + colour 0 for the red door.
        Phone.waitFor("the locked message", () -> choice() == 16);
        Phone.waitFor("the message to go", () -> choice() == -1);
        // An action other than -1 means the door is still shut.
        assertNotEquals(-1, World.i(door, "action"));

        // the blue key at the end of the trap corridor (traps are off: Robin does not cross the switch)
        World.teleport(16, 9);
        World.walkUntil(Phone.UP, 3000, () -> World.keys()[1] == 1);

        // open the chest: the key is used, the three items go into the inventory one after the other
        World.teleport(4, 11);
        World.walk(Phone.UP, 500);
        int arrows = World.counters()[5];
        int g = World.gold();
        World.fire();
        Phone.waitFor("the chest opens", () -> World.params(chest) == null);
        Phone.waitFor("the items", () -> World.keys()[0] == 1 && World.gold() == g + 10);
        assertEquals("the blue key was used", 0, World.keys()[1]);
        // -1 means Robin had no bow yet, so the chest leaves exactly 10 arrows.
        assertEquals("the bow with 10 arrows", arrows == -1 ? 10 : arrows + 10, World.counters()[5]);
        // The chest's hand-over keeps Robin busy; walking before it ends would be ignored.
        Phone.waitFor("Robin free again", () -> !World.busy());

        // open the red door and walk through it
        World.teleport(9, 7);
        World.walk(Phone.UP, 600);
        World.fire();
        // Action -1 is the opened door.
        Phone.waitFor("the door opens", () -> World.i(door, "action") == -1);
        assertEquals(0, World.keys()[0]);
        World.walk(Phone.UP, 2000);
        assertTrue("through the door", World.y() < 5 * 24);
    }
}
