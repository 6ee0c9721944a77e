/*
 * An empty interface that declares no members and extends nothing.
 */
package src;

public interface Renderable {
}
