package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Talking to an NPC. Little John (level 0, tile (10,13), "!" over his head) tells dialog 164:
 * speakers <C> Little John (right side) and <A> Robin (left side), 3 boxes, the first one longer than a page,
 * typed letter by letter.
 */
public class DialogTest {
    @Test
    public void littleJohnTellsAStoryInSeveralBoxesAndPages() throws Exception {
        World.newGame(World.NORMAL);
        Object john = World.actor(1, 2);
        assertEquals(1, World.params(john)[14]);          // shows "!"
        assertEquals(0, World.params(john)[15]);          // not talked to yet
        World.teleport(10, 14);                            // just below him
        World.face(Phone.UP);
        Phone.press(Phone.FIRE);
        // Core states 129..134 are the dialog; 131 is the typing one.
        Phone.waitFor("the dialog", () -> World.core() >= 129 && World.core() <= 134);
        assertEquals(3, Phone.get("GameCore", "dialogLineCount"));
        int[] icons = (int[]) Phone.get("GameCore", "dialogIcons");
        // Only the first three icons belong to this dialog; the rest of the array is not checked.
        assertArrayEquals(new int[] {2, 2, 0}, java.util.Arrays.copyOf(icons, 3));   // <C>, <C>, <A>
        World.waitCore(131);
        // typewriter: the shown part of the text grows
        int first = (Integer) Phone.get("GameCanvas", "scrollPos");
        // 300 ms is long enough for more letters to appear.
        Thread.sleep(300);
        int later = (Integer) Phone.get("GameCanvas", "scrollPos");
        assertTrue("the text is typed (" + first + " -> " + later + ")", later > first);
        assertTrue(((String) Phone.get("GameCanvas", "lastText")).startsWith("Robin! Over here"));
        // fire: completes the page, then next page / next box; more presses than boxes = more than one page
        int pages = 0;
        int box = 0;
        int lastPage = 0;
        while (World.core() != 0) {
            Phone.press(Phone.FIRE);
            Thread.sleep(150);
            int b = (Integer) Phone.get("GameCore", "dialogIndex");
            int p = (Integer) Phone.get("GameCanvas", "pageIndex");
            // Keep the highest page index reached while still in box 0.
            if (b == 0 && p > lastPage) {
                pages = p;
            }
            box = Math.max(box, b);
            lastPage = p;
            // Guards against a dialog that never closes.
            assertTrue(box < 10);
        }
        assertTrue("the first box has a second page", pages >= 1);
        assertTrue("all three boxes were shown", box >= 2);
        assertEquals("lastScene = dialog 0 (text 164)", 0, Phone.get("GameCore", "lastScene"));
        // Talking sets params[15] and clears the "!" flag in params[14].
        assertEquals(1, World.params(john)[15]);
        assertEquals("the ! is gone", 0, World.params(john)[14]);
    }
}
