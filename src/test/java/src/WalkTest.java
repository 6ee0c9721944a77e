package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking in four directions, the camera follows, walls stop Robin. */
public class WalkTest {
    private static int camX() throws Exception {
        return (Integer) Phone.get("GameCore", "cameraX");
    }

    private static int camY() throws Exception {
        return (Integer) Phone.get("GameCore", "cameraY");
    }

    private static void cameraFollows() throws Exception {
        // The camera centres Robin and stays inside the map. The map is 16 tiles (384 px) wide and
        // the screen 240, so camX is 0..144. For example, x = 200 gives 80.
        int wantX = Math.max(0, Math.min(16 * 24 - 240, World.x() - 120));
        // The map is 22 tiles (528 px) high and the screen 320, so camY is 0..208 and centres at y
        // - 160.
        int wantY = Math.max(0, Math.min(22 * 24 - 320, World.y() - 160));
        assertEquals(wantX, camX());
        assertEquals(wantY, camY());
    }

    @Test
    public void robinWalksTheFourWaysTheCameraFollowsAndWallsStopHim() throws Exception {
        World.newGame(World.NORMAL);
        int x0 = World.x(), y0 = World.y();

        // up the pier: x stays, y goes down, the camera scrolls with him
        World.walk(Phone.UP, 700);
        assertEquals(x0, World.x());
        // He moved at least 30 px up but stays below row 16 (y 384).
        assertTrue(World.y() < y0 - 30 && World.y() > 16 * 24);
        // Facing is 0 up, 1 right, 2 down, 3 left, as the asserts below show.
        assertEquals(0, World.i(World.player(), "facing"));
        cameraFollows();

        // the pier is 2 tiles wide (x 168..215) between water: left and right stop at the water
        World.walk(Phone.LEFT, 1500);
        assertEquals(3, World.i(World.player(), "facing"));
        assertTrue("stopped by the water on the left", World.x() >= 168 && World.x() < x0);
        World.walk(Phone.RIGHT, 2000);
        assertEquals(1, World.i(World.player(), "facing"));
        assertTrue("stopped by the water on the right", World.x() > x0 && World.x() < 216);

        // down to the end of the pier: the wall row 21 (y >= 504) stops him
        World.walk(Phone.DOWN, 3000);
        assertEquals(2, World.i(World.player(), "facing"));
        // 504 is the top of wall row 21 (21 * 24).
        assertTrue(World.y() > y0 && World.y() < 504);
        cameraFollows();

        // in the town: the camera follows sideways, the wall of the west house (row 5) stops him going up
        World.teleport(3, 8);
        World.walk(Phone.UP, 2000);
        // Stopped between the house wall and the start row 8.
        assertTrue("house wall", World.y() >= 6 * 24 && World.y() < 8 * 24);
        World.teleport(8, 10);
        World.walk(Phone.RIGHT, 4000);
        assertTrue("outer wall on the right", World.x() > 12 * 24 && World.x() < 15 * 24);
        cameraFollows();
        int right = camX();
        World.walk(Phone.LEFT, 5000);
        assertTrue("outer wall on the left", World.x() >= 24 && World.x() < 4 * 24);
        cameraFollows();
        // Walking left must have scrolled the camera left.
        assertTrue(camX() < right);
    }
}
