/*
 * Handles intents that carry an identifier shared between apps. c accepts the two actions checked
 * below, stores the intent in a and calls readExtras, which reads the id, caller and sender extras
 * and compares the received id with the value from configs.d().n0(). For its own package it may
 * store a random UUID after a delay. For another package it copies or replaces the id, or reports
 * a conflict through IdConflictNotifier. Other actions are passed on to c.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.receivers.chain.AbstractReceiver;
import com.calldorado.receivers.chain.D_E;
import com.calldorado.receivers.chain.MRx;
import com.calldorado.services.CalldoradoJobSchedulerService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DeviceIdReceiver extends AbstractReceiver
{
	private static final String TAG = "BAD";

	private String calledFrom;
	private String deviceId;
	private String senderPackage;

	public DeviceIdReceiver(Context context)
	{
		super(context);
	}

	@Override
	public void c(Intent intent)
	{
		// The second action is accepted only when Y0() returns true.
		if (intent.getAction().equals("com.calldorado.android.intent.CDOID") || (intent.getAction().equals("WHITELABEL_ID") && CalldoradoApplication.f(b).D().d().Y0() == true))
		{
			ClogLogger.debug(TAG, "Processing intent ..." + intent.getAction());
			this.a = intent;
			readExtras();

		} else
		{
			if (c != null)
			{
				c.c(intent);
			}
		}
	}

	public void readExtras()
	{
		deviceId = a.getStringExtra("CALLDORADO_PACKAGES_EXTRA_4");
		calledFrom = a.getStringExtra("CALLDORADO_PACKAGES_EXTRA_5");
		senderPackage = a.getStringExtra("CALLDORADO_PACKAGES_EXTRA_6");

		// Fall back to the extra keys without the CALLDORADO_ prefix
		if (deviceId == null)
		{
			deviceId = a.getStringExtra("PACKAGES_EXTRA_4");
		}
		if (calledFrom == null)
		{
			calledFrom = a.getStringExtra("PACKAGES_EXTRA_5");
		}
		if (senderPackage == null)
		{
			senderPackage = a.getStringExtra("PACKAGES_EXTRA_6");
		}

		ComponentName component = a.getComponent();
		if (component != null)
		{
			ClogLogger.debug(TAG, "Received component = " + component.toString());
		}

		final Configs configs = CalldoradoApplication.f(b).D();

		// A missing sender extra means nothing further is done.
		if (senderPackage != null)
		{
			if (senderPackage.equals(b.getPackageName()))
			{
				ClogLogger.info(TAG, "From ITSELF... " + calledFrom);

				if (configs.d().n0() == null)
				{
					// The 3-second delay runs on a new Timer thread, and n0 is checked again there
					// so that a value written in the meantime is not replaced by a new UUID.
					new Timer().schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							if (configs.d().n0() == null)
							{
								configs.d().h2(UUID.randomUUID().toString());
								storeDeviceIdDeferred(DeviceIdReceiver.this, "INIT - deviceId ORIGINAL " + configs.d().n0());
							}
						}
					}, 3000);
				} else if (isCalledFromScheduler())
				{
					new Timer().schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							storeDeviceIdDeferred(DeviceIdReceiver.this, "Resuming UPGRADE " + getCalledFrom(DeviceIdReceiver.this));
						}
					}, 3000);
				}
			} else
			{
				ClogLogger.info(TAG, "From OTHER app = " + senderPackage + ", called from = " + calledFrom);

				// Branch order matters here. A scheduler call only compares ids. Other calls copy
				// the received id when n0 is null or replace a different one, and only the copy
				// path calls handleIdRequest.
				if (deviceId == null)
				{
					ClogLogger.debug(TAG, "App with NULL deviceId " + calledFrom);
					new IdConflictNotifier(b, calledFrom, a.getAction());
				} else
				{
					if (isCalledFromScheduler())
					{
						if (!deviceId.equals(configs.d().n0()))
						{
							ClogLogger.debug(TAG, "Apps with DIFFERENT deviceIds " + calledFrom);
							new IdConflictNotifier(b, TAG, a.getAction());
						} else
						{
							ClogLogger.debug(TAG, "Apps with SAME deviceId " + calledFrom);
						}
					} else if (configs.d().n0() == null)
					{
						configs.d().h2(deviceId);
						handleIdRequest("INIT - deviceId COPIED " + deviceId);
					} else if (!deviceId.equals(configs.d().n0()))
					{
						configs.d().h2(deviceId);
						ClogLogger.debug(TAG, "UPGRADE - deviceId REPLACED  " + deviceId);
					}
				}
			}
		}
	}

	/**
	 * calledFrom must be non-null; with both caller extras absent this throws
	 * NullPointerException.
	 */
	public boolean isCalledFromScheduler()
	{
		return calledFrom.equals(MRx.h) || calledFrom.equals(CalldoradoJobSchedulerService.class.getSimpleName());
	}

	private void handleIdRequest(String msg)
	{
		Configs cfg = CalldoradoApplication.f(b).D();

		// Does nothing unless X() returns true; S0(false) is called before choosing between b(b,
		// a) and a().
		if (cfg.d().X())
		{
			ClogLogger.debug(TAG, msg);
			cfg.d().S0(false);

			if (calledFrom.equals(D_E.h))
			{
				b(b, a);
			} else a();
		}
	}

	/**
	 * Called from the TimerTasks above; getCalledFrom below is used there to read calledFrom.
	 */
	static void storeDeviceIdDeferred(DeviceIdReceiver receiver, String msg)
	{
		receiver.handleIdRequest(msg);
	}

	static String getCalledFrom(DeviceIdReceiver receiver)
	{
		return receiver.calledFrom;
	}
}
