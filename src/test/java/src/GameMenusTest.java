package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The in-game menus. Left soft key: inventory (with the old map: the overview map).
 * Right soft key: pause menu with Resume, Quest, Options, Help, Quit (with a confirmation).
 */
public class GameMenusTest {
    @Test
    public void bothSoftKeysOpenTheirMenus() throws Exception {
        World.newGame(World.NORMAL);

        // the old map lies on tile (5,13): Robin walks onto it from the left
        World.teleport(3, 13);
        // counters[10] becomes 1 once the map is picked up.
        World.walkUntil(Phone.RIGHT, 3000, () -> World.counters()[10] == 1);

        // left soft key: inventory grid (state 1); the map is cell 10 -> overview map (state 2)
        Phone.press(Phone.SOFT_LEFT);
        World.waitCore(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(10, Phone.get("GameCore", "cursorIndex"));
        Phone.press(Phone.FIRE);
        World.waitCore(2);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(0);

        // inventory closes with the right soft key
        Phone.press(Phone.SOFT_LEFT);
        World.waitCore(1);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(0);

        // right soft key: pause menu 33: Resume
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(33);
        Phone.press(Phone.FIRE);
        World.waitCore(0);

        // Quest: the text of stage 0 (115)
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(33);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        World.waitCore(34);
        Phone.press(Phone.FIRE);
        World.waitCore(33);

        // Options -> Controls -> Manual aim (the cursor is back on Resume each time the list opens)
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        World.waitCore(35);
        Phone.press(Phone.FIRE);
        World.waitCore(36);
        // The second entry sets settings[0] to 1 (manual aim); the first sets it back to 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.settings()[0]);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.settings()[0]);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(35);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(33);

        // Help -> first page (The Story) -> back
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        World.waitCore(37);
        Phone.press(Phone.FIRE);
        World.waitCore(38);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(37);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(33);

        // Quit -> No keeps the game, Quit -> Yes goes back to the main menu
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        World.waitCore(43);
        // Fire on the confirmation's first choice keeps the game; down then fire is the choice
        // that quits.
        Phone.press(Phone.FIRE);
        World.waitCore(33);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        World.waitCore(43);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(32);
    }
}
