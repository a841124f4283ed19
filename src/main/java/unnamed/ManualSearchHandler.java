/*
 * Singleton that relays the outcome of a manual number search. Callers set the number, listener
 * and bypass flag, and the search then reports back through onSearchSuccess, onSearchFailed or
 * onSearchCanceled. Each result goes to the listener, and with bypass on it can also open
 * CallerIdActivity for searchNumber.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.search.manual_search.CDOSearchProcessListener;
import com.calldorado.ui.aftercall.CallerIdActivity;

public class ManualSearchHandler
{
	private static final String TAG = "BIH";
	private static ManualSearchHandler instance;
	private Context context;

	/**
	 * Defaults to true, so unless setBypassEnabled(false) is called, a result delivered with a
	 * listener set opens the activity.
	 */
	private boolean bypassEnabled = true;
	private String searchNumber;
	private CDOSearchProcessListener listener;
	private Configs configs;

	private ManualSearchHandler(Context context)
	{
		this.context = context;
		configs = CalldoradoApplication.f(context).D();
	}

	private void startCallerIdActivity()
	{
		ClogLogger.info(TAG, "Starting activity after manual search");
		Intent activityI = new Intent(context, CallerIdActivity.class);
		activityI.putExtra("from", "SearchManager");
		activityI.putExtra("manualSearch", true);
		activityI.putExtra("searchNumber", searchNumber);
		activityI.putExtra("triggerAcFromHost", true);
		activityI.setFlags(343932932);

		// The activity starts only when x().r() returns 0; otherwise the call is just logged.
		if (CalldoradoApplication.f(context.getApplicationContext()).x().r() == 0)
		{
			try
			{
				ClogLogger.debug(TAG, "Starting calleridactivity");
				context.startActivity(activityI);
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}

		} else
		{
			ClogLogger.debug(TAG, "Skipping start of activity");
		}
	}

	/**
	 * The first context passed is kept for the handler's lifetime.
	 */
	public static ManualSearchHandler getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (ManualSearchHandler.class)
			{
				if (instance == null)
				{
					instance = new ManualSearchHandler(context);
				}
			}
		}
		return instance;
	}

	public void setSearchNumber(String searchNumber)
	{
		this.searchNumber = searchNumber;
	}

	public void setBypassEnabled(boolean bypassEnabled)
	{
		this.bypassEnabled = bypassEnabled;
	}

	public void onSearchCanceled()
	{
		if (listener != null)
		{
			listener.c0();
			// Reached only with a listener set; P is called unless k().c() returns 3.
			if (CalldoradoApplication.f(context).D().k().c() != 3)
			{
				CalldoradoApplication.P(context, "SEARCH_INTENT");
			}
		}
	}

	public void setSearchProcessListener(CDOSearchProcessListener processListener)
	{
		this.listener = processListener;
	}

	public void onSearchFailed(String reason)
	{
		if (listener != null)
		{
			listener.d0(reason);
			// A failure opens the activity only for "ERROR_SERVER_NO_RESULT"; reason must not be
			// null when a listener is set.
			if (reason.equals("ERROR_SERVER_NO_RESULT"))
			{
				if (bypassEnabled == true)
				{
					startCallerIdActivity();
				}
			}
		}
		// Runs even without a listener, so m1(false) follows every success or failure.
		configs.d().m1(false);
		ClogLogger.error(TAG, "onSearchFailed - bypassing set to false " + reason);
	}

	public void onSearchSuccess(boolean fromServer)
	{
		if (listener != null)
		{
			listener.k(fromServer);

			if (bypassEnabled == true)
			{
				startCallerIdActivity();
			}
		}
		configs.d().m1(false);
		ClogLogger.debug(TAG, "onSearchSuccess - bypassing set to false");
	}
}
