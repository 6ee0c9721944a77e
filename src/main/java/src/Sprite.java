package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: one PNG sheet cut into frames, and animations made of frames.
 * The frame and animation table is read from "/NAME.spr" (big-endian):
 * u16 frameCount, then per frame s16 x, y, w, h, offsetX, offsetY and u8 flags (bit 1: turned 90 degrees);
 * u16 animCount, then per animation u16 steps, then per step u16 frame and u16 ms.
 * A sheet without a table (a tileset) is cut into 24x24 cells, frame n being cell n.
 */
public final class Sprite {
    private Image image;
    private int[] frameX;
    private int[] frameY;
    public int[] widths;
    public int[] heights;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] offsetX;
    public int[] offsetY;
    public int[] flags;
    /** Total ms of each animation. */
    public int[] durations;
    public int[] frameDurations;
    private int[][] animFrames;
    private int[][] animTimes;

    public static void initSprites() {
    }

    public Sprite(String name, Image image) {
        this.image = image;
        try {
            InputStream is = "".getClass().getResourceAsStream("/" + name + ".spr");
            if (is != null) {
                DataInputStream in = new DataInputStream(is);
                setFrameCount(in.readUnsignedShort());
                for (int i = 0; i < widths.length; i++) {
                    frameX[i] = in.readShort();
                    frameY[i] = in.readShort();
                    widths[i] = in.readShort();
                    heights[i] = in.readShort();
                    offsetX[i] = in.readShort();
                    offsetY[i] = in.readShort();
                    flags[i] = in.readUnsignedByte();
                }
                int anims = in.readUnsignedShort();
                animFrames = new int[anims][];
                animTimes = new int[anims][];
                durations = new int[anims];
                for (int a = 0; a < anims; a++) {
                    int steps = in.readUnsignedShort();
                    animFrames[a] = new int[steps];
                    animTimes[a] = new int[steps];
                    for (int s = 0; s < steps; s++) {
                        animFrames[a][s] = in.readUnsignedShort();
                        animTimes[a][s] = in.readUnsignedShort();
                        durations[a] += animTimes[a][s];
                    }
                }
                in.close();
            } else {
                int columns = image == null ? 1 : Math.max(1, image.getWidth() / 24);
                setFrameCount(image == null ? 256 : Math.max(256, columns * (image.getHeight() / 24)));
                for (int i = 0; i < widths.length; i++) {
                    frameX[i] = i % columns * 24;
                    frameY[i] = i / columns * 24;
                    widths[i] = 24;
                    heights[i] = 24;
                }
                animFrames = new int[0][];
                durations = new int[0];
            }
        } catch (Exception ex) {
            System.out.println("sprite " + name + ": " + ex);
        }
        frameWidths = new int[widths.length];
        frameHeights = new int[widths.length];
        for (int i = 0; i < widths.length; i++) {
            boolean turned = (flags[i] & 2) != 0;
            frameWidths[i] = turned ? heights[i] : widths[i];
            frameHeights[i] = turned ? widths[i] : heights[i];
        }
        frameDurations = durations;
    }

    private void setFrameCount(int count) {
        frameX = new int[count];
        frameY = new int[count];
        widths = new int[count];
        heights = new int[count];
        offsetX = new int[count];
        offsetY = new int[count];
        flags = new int[count];
    }

    /** Step of the animation shown timeMs after it started; animations loop. */
    public int frameIndex(int anim, int timeMs) {
        if (durations[anim] <= 0) {
            return 0;
        }
        int t = timeMs % durations[anim];
        int step = 0;
        while (step < animTimes[anim].length - 1 && t >= animTimes[anim][step]) {
            t -= animTimes[anim][step++];
        }
        return step;
    }

    public int frameAt(int anim, int timeMs) {
        return frameIndex(anim, timeMs);
    }

    /** Draws a step of an animation with its anchor at (x, y). */
    public void drawFrame(Graphics g, int x, int y, int anim, int step) {
        drawFrameMirrored(g, x, y, anim, step, false);
    }

    public void draw(Graphics g, int x, int y, int anim, int step) {
        drawFrameMirrored(g, x, y, anim, step, false);
    }

    public void drawFrameMirrored(Graphics g, int x, int y, int anim, int step, boolean mirrored) {
        int frame = animFrames[anim][step];
        if (mirrored) {
            drawRegion(g, x + offsetX[frame] - frameWidths[frame], y - offsetY[frame], frame, true);
        } else {
            drawRegion(g, x - offsetX[frame], y - offsetY[frame], frame, false);
        }
    }

    /** Draws a frame with its anchor at (x, y). */
    public void draw(Graphics g, int x, int y, int frame) {
        drawRegion(g, x - offsetX[frame], y - offsetY[frame], frame, false);
    }

    public void drawAnim(Graphics g, int x, int y, int frame) {
        draw(g, x, y, frame);
    }

    /** Draws a frame with its top left corner at (left, top); the clip is left on the frame. */
    public void drawContent(Graphics g, int left, int top, int frame) {
        drawRegion(g, left, top, frame, false);
    }

    public void drawAnchored(Graphics g, int left, int top, int frame) {
        drawRegion(g, left, top, frame, false);
    }

    private void drawRegion(Graphics g, int left, int top, int frame, boolean mirrored) {
        if (image == null || widths[frame] <= 0) {
            return;
        }
        // 5 = TRANS_ROT90, 2 = TRANS_MIRROR, 7 = both
        int transform = ((flags[frame] & 2) != 0 ? 5 : 0) ^ (mirrored ? 2 : 0);
        g.setClip(left, top, frameWidths[frame], frameHeights[frame]);
        g.drawRegion(image, frameX[frame], frameY[frame], widths[frame], heights[frame], transform, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
