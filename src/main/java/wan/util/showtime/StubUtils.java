/*
 * An abstract holder for one static method that takes nothing and does nothing.
 */
package wan.util.showtime;

public abstract class StubUtils {
	
	public static void noOp() {}
	
}
