/*
 * Holds a single static method whose body does nothing.
 */
package unnamed;

public abstract class NoOpUtil {
  public static void noOp() {}
}
