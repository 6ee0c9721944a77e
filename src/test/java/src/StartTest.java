/*
 * Starts the emulated MIDlet and checks that its canvas is the displayed, shown screen, points
 * back to the running MIDlet, is in canvas state 66 and has a live thread of its own.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void theMidletShowsTheCanvasOnTheLanguageScreen() throws Exception {
        Phone.start();
        Object canvas = Phone.canvas();
        assertSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertTrue(((Canvas) canvas).isShown());
        // Phone.get reads the canvas's own midlet field by name.
        assertSame(MIDletBridge.getCurrentMIDlet(), Phone.get(canvas, "midlet"));
        assertEquals(66, Phone.state());
        assertTrue(((Thread) Phone.get(canvas, "thread")).isAlive());
    }
}
