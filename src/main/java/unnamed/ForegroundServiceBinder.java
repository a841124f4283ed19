/*
 * Binder handing out its ForegroundService through a WeakReference so the binder does not keep the
 * service alive. getService returns null before setService or once the service is collected.
 */
package unnamed;

import android.os.Binder;

import com.calldorado.receivers.ForegroundService;

import java.lang.ref.WeakReference;

public class ForegroundServiceBinder extends Binder
{
	private WeakReference<ForegroundService> serviceRef;

	public ForegroundServiceBinder()
	{}

	public void setService(ForegroundService service)
	{
		serviceRef = new WeakReference<>(service);
	}

	public ForegroundService getService()
	{
		return serviceRef == null ? null : serviceRef.get();
	}
}
