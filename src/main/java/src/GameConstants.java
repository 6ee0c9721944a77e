/*
 * Declares an empty public interface in package src, holding no members.
 */
package src;

public interface GameConstants {
}
