/*
 * A Handler bound to the creating thread's Looper that also carries a ValueCallback.
 */
package unnamed;

import android.os.Handler;

public class OwnerHandler extends Handler
{
    private ValueCallback owner;

    public OwnerHandler(ValueCallback owner)
    {
        super();

        this.owner = owner;
    }

    public ValueCallback getOwner()
    {
        return owner;
    }
}
