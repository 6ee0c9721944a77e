package src;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the MIDI resource "/NAME.mid" through javax.microedition.media; it never throws. */
public final class SoundPlayer {
    private String name;
    private Player player;

    public void setSource(String name) {
        close();
        this.name = name;
    }

    /** Plays the sound from its start, once or looped. */
    public void play(boolean loop) {
        close();
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable ex) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable ex) {
        }
    }

    public void close() {
        try {
            player.close();
        } catch (Throwable ex) {
        }
        player = null;
    }
}
