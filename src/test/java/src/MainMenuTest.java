/*
 * Turns the main menu ring down through every entry and back up, then opens each entry with FIRE
 * and checks that SOFT_RIGHT returns to the ring with that same entry selected.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    /** Play, Options, Exit, Help, Credits, round again; the disabled "more games" entry never shows. */
    @Test
    public void theRingTurnsBothWaysAndEachEntryOpensAndGoesBack() throws Exception {
        Phone.start();
        Phone.toMenu();
        // Starting from Play (node 2), five DOWN presses visit every entry and come round to Play
        // again.
        int[] down = {110, 43, 53, 0, 2};
        for (int id : down) {
            Phone.menuKey(Phone.DOWN);
            assertEquals(id, Phone.node());
        }
        Phone.menuKey(Phone.UP);
        assertEquals(0, Phone.node());
        // Each pair holds an entry node and the node FIRE selects; -1 marks the entry that is
        // checked by menu state 2 instead.
        int[][] entries = {{0, -1}, {53, 60}, {43, 103}, {110, 138}, {2, 106}};
        for (int[] entry : entries) {
            while (Phone.node() != entry[0]) {
                Phone.menuKey(Phone.UP);
            }
            Phone.menuKey(Phone.FIRE);
            if (entry[1] < 0) {
                assertEquals(2, Phone.menuState());
            } else {
                assertEquals(entry[1], Phone.node());
            }
            Phone.menuKey(Phone.SOFT_RIGHT);
            assertEquals(1, Phone.menuState());
            assertEquals(entry[0], Phone.node());
        }
    }
}
