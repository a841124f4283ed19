/*
 * Static hook taking an a_2.f_2 whose body is empty.
 */
package unnamed;

import com.applovin.exoplayer2.e.a_2;

public abstract class PlayerReleaseHelpers 
{
    public static void release(a_2.f_2 player) 
    {
    }
}
