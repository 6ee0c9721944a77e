package src;

/** Row sizes of the tables read from /av, /de and /ae; the files must match them. */
public interface Layouts {
    /** Projectile table rows of /de and /ae, one per projectile type 0..6; a row holds one entry per subType. */
    int[] tableSizes = {5, 3, 1, 2, 2, 3, 5};
    /** Item tint rows of /av: items 0..6, keys 0..5, inventory[5] 1..4, ranged weapons 5..9. */
    int[] paletteSizes = {7, 6, 4, 5};
    /** Value rows of /av: exit arrow and theme slots, six minimap themes, ten minimap markers, chest/door colours. */
    int[] rowSizes = {4, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 6};
    /** true: the width of /av xBases[i] is the whole screen. */
    boolean[] fullWidthFlags = new boolean[9];
    /** true: the height of /av yBases[i] is the whole screen. */
    boolean[] fullHeightFlags = new boolean[7];
}
