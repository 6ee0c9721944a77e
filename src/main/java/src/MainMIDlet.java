package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class that the phone calls: it shows the game canvas. */
public final class MainMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
