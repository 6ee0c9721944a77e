package src;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A sprite sets its own clip: Robin, drawn after Little John and the "!" text over John's head,
 * is on the screen (the text leaves the clip on its last glyph). The test looks for Robin's green.
 */
public class SpriteClipTest {
    /** Robin's green pixels at his place, read until more than 20 show (a read can catch a frame half drawn). */
    private static int robinPixels() throws Exception {
        // Gives the game time to redraw after the teleport before the first read.
        Thread.sleep(400);
        int[] n = {0};
        Phone.waitFor("Robin's green at his place", () -> (n[0] = greenPixels()) > 20);
        return n[0];
    }

    private static int greenPixels() throws Exception {
        BufferedImage s = World.screen();
        // Robin's place on screen is his world pixel minus the camera offset.
        int sx = World.x() - (Integer) Phone.get("GameCore", "cameraX");
        int sy = World.y() - (Integer) Phone.get("GameCore", "cameraY");
        int n = 0;
        // Window from 26 px above to 2 px below his pixel y, and 10 px to each side, clamped to
        // the 240x320 screen. For example, sy = 5 reads rows 0..6.
        for (int y = Math.max(0, sy - 26); y < Math.min(320, sy + 2); y++) {
            for (int x = Math.max(0, sx - 10); x < Math.min(240, sx + 10); x++) {
                int c = s.getRGB(x, y);
                int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                // A pixel counts as Robin's green if each channel is within 29 of (60, 170, 70).
                if (Math.abs(r - 60) < 30 && Math.abs(g - 170) < 30 && Math.abs(b - 70) < 30) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void robinIsDrawnBelowAnNpcWithAMarker() throws Exception {
        World.newGame(World.NORMAL);
        World.teleport(10, 12);                       // above Little John (10,13): drawn before him
        assertTrue("Robin above John is drawn", robinPixels() > 20);
        World.teleport(10, 14);                       // below him: drawn after John's "!"
        int n = robinPixels();
        assertTrue("Robin below John is drawn (" + n + " green pixels)", n > 20);
    }
}
