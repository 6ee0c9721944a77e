/*
 * Shows a Form over the game canvas so the game pauses, then shows the canvas again. It checks
 * that the game stays paused until a key is pressed, and that this key does not turn the menu
 * ring.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void hidingTheCanvasPausesUntilAKeyIsPressed() throws Exception {
        Phone.start();
        Phone.toMenu();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> (Boolean) Phone.get(Phone.canvas(), "paused"));
        display.setCurrent((Displayable) Phone.canvas());
        Phone.waitFor("the canvas", () -> ((Displayable) Phone.canvas()).isShown());
        // Half a second on screen without a key must not end the pause.
        Thread.sleep(500);
        assertTrue((Boolean) Phone.get(Phone.canvas(), "paused"));
        Phone.press(Phone.DOWN);
        assertFalse((Boolean) Phone.get(Phone.canvas(), "paused"));
        assertEquals(1, Phone.menuState());
        // Node 2 is Play, where toMenu left the ring, so the DOWN that ended the pause did not
        // move it.
        assertEquals(2, Phone.node());
    }
}
