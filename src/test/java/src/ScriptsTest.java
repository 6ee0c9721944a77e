package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scripts (/SKME). The first arrival in level 1 (stage 0 script) shows the stage-intro screen
 * and sets stage 1 with its quest text; the old stone (region 3) shows a scroll text (action 8); in region 1 the
 * sheriff's soldier (TROP 0, script id 5, script mode 0) walks to region 2 (action 14, condition 11), speaks
 * (action 7, dialog 170) and then attacks (action 10, mode -1), which a save keeps.
 */
public class ScriptsTest {
    @Test
    public void stageIntroScrollTextAndTheSoldiersWalk() throws Exception {
        World.newGame(World.NORMAL);
        World.teleport(3, 13);                                         // pick up the old map on the way
        // counters[10] = 1 once the old map is picked up; the quest text 145 checked below needs
        // it.
        World.walkUntil(Phone.RIGHT, 3000, () -> World.counters()[10] == 1);
        assertEquals(0, World.stage());
        World.takeExit(8, 4, Phone.UP, 1);

        // stage-intro screen: "New Quest" + "(" text 116 ")"; stage 1 is set (and saved) at once
        World.waitCore(192);
        assertEquals(116, Phone.get("GameCore", "hintTextId"));
        assertEquals(1, World.stage());
        Phone.press(Phone.FIRE);
        World.waitPlaying();
        // quest text in the pause menu: stage 1 with the old map = text 145
        Phone.press(Phone.SOFT_RIGHT);
        // Pause menu (33), the quest screen (34), back to the pause menu and to gameplay.
        World.waitCore(33);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        World.waitCore(34);
        Phone.press(Phone.FIRE);
        World.waitCore(33);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(0);

        // the old stone: walking into region 3 (x 8..11, y 26..27) -> scroll text 197 with title 150
        World.walkUntil(Phone.UP, 5000, () -> World.core() == 21 || World.core() == 4);
        World.waitCore(4);
        assertEquals(World.text(197), Phone.get("GameCanvas", "lastText"));
        assertEquals(150, Phone.get("GameCore", "titleId"));
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(0);

        // the soldier waits in script mode 0 at (10,7)
        Object soldier = World.actor(3, 0);
        int[] p = World.params(soldier);
        assertEquals(5, p[1]);
        assertEquals(0, p[2]);
        // Start height, to show below that he has walked more than a tile (24 px) south.
        int sy = World.i(soldier, "pixelY");
        // Robin walks north into region 1 (x 8..11, y 20..21)
        World.teleport(10, 23);
        // params[2] becomes 2 once Robin enters region 1.
        World.walkUntil(Phone.UP, 4000, () -> World.params(soldier)[2] == 2);
        assertEquals("walking to region 2", 2, World.params(soldier)[2]);
        Phone.waitFor("the soldier walks", () -> World.i(soldier, "pixelY") > sy + 24);
        // he arrives at the centre of region 2 (240, 396) and speaks: dialog 170, <H> then <A>
        Phone.waitFor("the soldier's dialog", () -> World.core() >= 129 && World.core() <= 134);
        assertEquals(0, World.params(soldier)[3]);                     // his move is over (condition 11)
        // Within 6 px of the centre of region 2.
        assertTrue(Math.abs(World.i(soldier, "pixelX") - 240) < 6 && Math.abs(World.i(soldier, "pixelY") - 396) < 6);
        int[] icons = (int[]) Phone.get("GameCore", "dialogIcons");
        assertEquals(7, icons[0]);
        assertEquals(0, icons[1]);
        World.waitCore(131);
        World.readDialog();
        // then he fights: script mode -1 (his own AI)
        Phone.waitFor("the soldier attacks", () -> World.params(soldier)[2] == -1);

        // a save with position (what a save point does, while paused) keeps his script's end over a Continue
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(33);
        // The save a save point makes, run while paused: the level state with position, then the
        // game.
        Phone.call("GameCore", "saveLevelState", true);
        Phone.call("GameCanvas", "saveGame", false);
        Phone.press(Phone.SOFT_RIGHT);
        World.waitCore(0);
        World.quitToMenu();
        World.continueGame();
        // Looked up anew: Continue reloads the level and its actors.
        assertEquals("still fighting, not waiting for Robin", -1, World.params(World.actor(3, 0))[2]);
    }
}
