/*
 * Declares an abstract class with no members, so it is never instantiated directly.
 */
package wan.util.showtime;

public abstract class EmptyMarker {
}
