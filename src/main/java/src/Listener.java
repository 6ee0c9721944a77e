package src;

/** Explosion rows of /ae: start and end size, colours, duration. */
public interface Listener {
    int[] gradientSizes = {4, 6, 1};
}
