/*
 * Static method with an empty body; calling it has no effect.
 */
package unnamed;

public abstract class PlaceholderHelper 
{
    public static void doNothing() 
    {
        // Do nothing
    }
}
