package src;

/** Icon frame of each item id 0..21 in its sprite (keys 7..12 in KCNP, the rest in GUNP). */
public interface Hud {
    int[] itemFrames = {18, 19, 20, 21, 22, 23, 24, 6, 6, 6, 6, 6, 6, 9, 10, 11, 12, 13, 14, 15, 16, 17};
}
