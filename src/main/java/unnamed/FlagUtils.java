/*
 * Bit helpers on int flags. For example, 45 masked with 7 gives 5, masked with 32 gives 32, and
 * createFlags returns its input unchanged.
 */
package unnamed;

public abstract class FlagUtils 
{
    public static int createFlags(int formatSupport) 
    {
        return combineFlags(formatSupport, 0, 0);
    }

    public static int getFormatMask(int capabilities) 
    {
        return capabilities & 7;
    }

    public static int getAdaptiveFlag(int capabilities) 
    {
        return capabilities & 32;
    }

    public static int combineFlags(int flags1, int flags2, int flags3) 
    {
        return flags1 | flags2 | flags3;
    }
}
