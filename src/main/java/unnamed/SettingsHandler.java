/*
 * Singleton front end over a SettingsList of named entries, each with an enabled state and a flag.
 * On first creation it loads the list from storage and seeds nine defaults when the list is empty.
 * Each setter changes one entry and then saves the whole list. refreshPermissionSettings maps the
 * current Android permission grants onto the flags of the call, contact and location entries. The
 * query methods combine the entries' enabled states and flag codes.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.calldorado.ui.settings.data_models.SettingFlag;

public class SettingsHandler
{
	private static SettingsHandler instance;
	private SettingsList settingsList;
	private Context context;

	private SettingsHandler(Context context)
	{
		if (context == null)
		{
			return;
		}

		// The first context given is kept for all later loads and saves.
		this.context = context;

		settingsList = SettingsList.load(context);

		if (settingsList.isEmpty())
		{
			initDefaultSettings();
		} else
		{
			// A non-empty list without DarkMode gets it added disabled and saved; no other missing
			// key is filled in here.
			if (!settingsList.hasSetting("DarkMode"))
			{
				settingsList.add(new SettingEntry(new SettingKey("DarkMode"), false, new SettingFlag(-1), false));
				saveToPreferences();
			}
		}

	}

	/**
	 * Used when READ_PHONE_STATE is granted. Each call entry first gets flag 1 through its flag
	 * holder, then its flags are reset to -1; both steps need the entry to exist.
	 */
	private void applyPhoneStatePermissionSettings()
	{
		setSettingFlag(new SettingKey("MissedCalls"), new SettingFlag(1));
		setSettingFlag(new SettingKey("CompletedCalls"), new SettingFlag(1));
		setSettingFlag(new SettingKey("DismissedCalls"), new SettingFlag(1));
		setSettingFlag(new SettingKey("UnknownCalls"), new SettingFlag(1));

		settingsList.getSetting(new SettingKey("MissedCalls")).setFlags(new SettingFlag(-1));
		settingsList.getSetting(new SettingKey("CompletedCalls")).setFlags(new SettingFlag(-1));
		settingsList.getSetting(new SettingKey("DismissedCalls")).setFlags(new SettingFlag(-1));
		settingsList.getSetting(new SettingKey("UnknownCalls")).setFlags(new SettingFlag(-1));
	}

	/**
	 * A null context never creates the instance, so the call then returns the existing instance or
	 * null.
	 */
	public static SettingsHandler getInstance(Context context)
	{
		if (instance == null && context != null)
		{
			synchronized (SettingsHandler.class)
			{
				if (instance == null)
				{
					instance = new SettingsHandler(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The denied helpers only set flags to 1 and do not save; refreshPermissionSettings saves once
	 * after all of them.
	 */
	private void applyContactsWriteDenied()
	{
		settingsList.getSetting(new SettingKey("Contacts")).setFlags(new SettingFlag(1));
	}

	private void applyLocationGranted()
	{
		setSettingFlag(new SettingKey("YourLocation"), new SettingFlag(1));
		settingsList.getSetting(new SettingKey("YourLocation")).setFlags(new SettingFlag(-1));
	}

	private void applyContactsWriteGranted()
	{
		setSettingFlag(new SettingKey("Contacts"), new SettingFlag(1));
		settingsList.getSetting(new SettingKey("Contacts")).setFlags(new SettingFlag(-1));
	}

	private void applyPhoneStateDenied()
	{
		settingsList.getSetting(new SettingKey("MissedCalls")).setFlags(new SettingFlag(1));
		settingsList.getSetting(new SettingKey("CompletedCalls")).setFlags(new SettingFlag(1));
		settingsList.getSetting(new SettingKey("DismissedCalls")).setFlags(new SettingFlag(1));
		settingsList.getSetting(new SettingKey("UnknownCalls")).setFlags(new SettingFlag(1));
	}

	private void applyLocationDenied()
	{
		settingsList.getSetting(new SettingKey("YourLocation")).setFlags(new SettingFlag(1));
	}

	/**
	 * Seeds the four call entries plus Contacts, YourLocation, ShowReminder, tutorials and
	 * DarkMode. All but DarkMode are created with both boolean arguments true, and every flag
	 * starts at -1.
	 */
	private void initDefaultSettings()
	{
		settingsList.add(new SettingEntry(new SettingKey("MissedCalls"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("CompletedCalls"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("DismissedCalls"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("UnknownCalls"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("Contacts"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("YourLocation"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("ShowReminder"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("tutorials"), true, new SettingFlag(-1), true));
		settingsList.add(new SettingEntry(new SettingKey("DarkMode"), false, new SettingFlag(-1), false));
		saveToPreferences();
	}

	/**
	 * True if at least one of the four call entries is disabled; isAllCallSettingsDisabled needs
	 * all four.
	 */
	public boolean isAnyCallSettingDisabled()
	{
		return !isDismissedCallsEnabled() || !isMissedCallsEnabled() || !isCompletedCallsEnabled() || !isUnknownCallsEnabled();
	}

	public boolean isShowReminderEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("ShowReminder"));
		// A missing entry counts as enabled, as in every is...Enabled query here.
		return entry == null || entry.isEnabled();
	}

	/**
	 * True unless the flag is -1, the value every entry is seeded with and the granted helpers
	 * reset to; after applyPhoneStateDenied it is 1, so this returns true. Unlike the enabled
	 * queries, it dereferences the entry directly, so the key must be present.
	 */
	public boolean hasCompletedCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("CompletedCalls")).getFlag().c() != -1;
	}

	public SettingFlag getYourLocationFlag()
	{
		return settingsList.getSetting(new SettingKey("YourLocation")).getFlag();
	}

	public boolean hasShowReminderFlag()
	{
		return settingsList.getSetting(new SettingKey("ShowReminder")).getFlag().c() != -1;
	}

	public SettingFlag getUnknownCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("UnknownCalls")).getFlag();
	}

	public boolean isMissedCallsEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("MissedCalls"));
		return entry == null || entry.isEnabled();
	}

	public SettingFlag getMissedCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("MissedCalls")).getFlag();
	}

	/**
	 * Each setter saves on its own, so this writes the list four times.
	 */
	public void enableCallSettings()
	{
		setMissedCalls(true);
		setCompletedCalls(true);
		setDismissedCalls(true);
		setUnknownCalls(true);
	}

	public void setShowReminder(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("ShowReminder"));
		// An absent entry is skipped, but the list is still saved.
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public SettingFlag getShowReminderFlag()
	{
		return settingsList.getSetting(new SettingKey("ShowReminder")).getFlag();
	}

	public boolean isAllCallSettingsDisabled()
	{
		return !isDismissedCallsEnabled() && !isMissedCallsEnabled() && !isCompletedCallsEnabled() && !isUnknownCallsEnabled();
	}

	public boolean isDarkModeEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("DarkMode"));
		// With no DarkMode entry this returns true, while a seeded entry starts false.
		return entry == null || entry.isEnabled();
	}

	public SettingFlag getDismissedCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("DismissedCalls")).getFlag();
	}

	public void setUnknownCalls(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("UnknownCalls"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public boolean isContactsGranted()
	{
		return settingsList.getSetting(new SettingKey("Contacts")).isGranted();
	}

	public SettingFlag getContactsFlag()
	{
		return settingsList.getSetting(new SettingKey("Contacts")).getFlag();
	}

	public void setTutorials(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("tutorials"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public void setMissedCalls(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("MissedCalls"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public String getFlagText(SettingFlag settingFlag)
	{
		return SettingFlag.f(context, settingFlag);
	}

	public void refreshPermissionSettings()
	{
		// Phone state and contacts go through PermissionChecker, and location goes directly
		// through ContextCompat, where either coarse or fine access counts as granted.
		if (PermissionChecker.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
		{
			applyPhoneStatePermissionSettings();
		} else
		{
			applyPhoneStateDenied();
		}

		if (PermissionChecker.hasPermission(context, Manifest.permission.WRITE_CONTACTS))
		{
			applyContactsWriteGranted();
		} else
		{
			applyContactsWriteDenied();
		}

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			applyLocationGranted();
		} else
		{
			applyLocationDenied();
		}
		// Only this final save persists the flag changes made by the helper methods above.
		saveToPreferences();
	}

	public void setSettingFlag(SettingKey key, SettingFlag val)
	{
		// Writes through the entry's flag holder, unlike addFlags and the apply helpers, which
		// call setFlags on the entry; neither path saves, and the key must exist.
		settingsList.getSetting(key).getFlagHolder().setFlag(val);
	}

	/**
	 * Replaces the entry's flags with the given varargs without saving.
	 */
	public void addFlags(SettingKey key, SettingFlag... flags)
	{
		settingsList.getSetting(key).setFlags(flags);
	}

	public void setCompletedCalls(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("CompletedCalls"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public boolean isTutorialsEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("tutorials"));
		return entry == null || entry.isEnabled();
	}

	/**
	 * Like isAllCallSettingsDisabled, but Contacts must also be disabled; YourLocation is not
	 * considered.
	 */
	public boolean isEveryOptionDisabled()
	{
		return !isDismissedCallsEnabled() && !isContactsEnabled() && !isMissedCallsEnabled() && !isCompletedCallsEnabled() && !isUnknownCallsEnabled();
	}

	public boolean hasContactsFlag()
	{
		return settingsList.getSetting(new SettingKey("Contacts")).getFlag().c() != -1;
	}

	public boolean isCompletedCallsEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("CompletedCalls"));
		return entry == null || entry.isEnabled();
	}

	/**
	 * Delegates to settingsList.commit and does not call SettingsList.save.
	 */
	public void commit()
	{
		settingsList.commit();
	}

	/**
	 * Stores the whole list through SettingsList.save with the context captured at construction.
	 */
	public void saveToPreferences()
	{
		SettingsList.save(context, settingsList);
	}

	public void setYourLocation(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("YourLocation"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public void setDarkMode(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("DarkMode"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public boolean hasMissedCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("MissedCalls")).getFlag().c() != -1;
	}

	public boolean needsSettingsUpdate()
	{
		// When all four call flags equal 4, no update is needed; otherwise the result is true if
		// any call entry is enabled. Example: MissedCalls flag 4, the others -1 and only
		// CompletedCalls enabled gives true.
		if (getMissedCallsFlag().c() == 4
				&& getCompletedCallsFlag().c() == 4
				&& getDismissedCallsFlag().c() == 4
				&& getUnknownCallsFlag().c() == 4)
		{
			return false;
		}

		boolean missed = isMissedCallsEnabled();
		boolean completed = isCompletedCallsEnabled();
		boolean dismissed = isDismissedCallsEnabled();
		boolean unknown = isUnknownCallsEnabled();

		return missed | completed | dismissed | unknown;
	}

	public SettingFlag getCompletedCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("CompletedCalls")).getFlag();
	}

	public void setContacts(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("Contacts"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	public boolean hasRevokedPermission()
	{
		// True when some call entry is disabled while its flag equals 4, for example MissedCalls
		// disabled with flag 4 even if the others are enabled.
		return (!isDismissedCallsEnabled() && getDismissedCallsFlag().c() == 4)
				|| (!isMissedCallsEnabled() && getMissedCallsFlag().c() == 4)
				|| (!isCompletedCallsEnabled() && getCompletedCallsFlag().c() == 4)
				|| (!isUnknownCallsEnabled() && getUnknownCallsFlag().c() == 4);
	}

	public boolean hasUnknownCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("UnknownCalls")).getFlag().c() != -1;
	}

	public boolean isDismissedCallsEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("DismissedCalls"));
		return entry == null || entry.isEnabled();
	}

	public boolean hasYourLocationFlag()
	{
		return settingsList.getSetting(new SettingKey("YourLocation")).getFlag().c() != -1;
	}

	public boolean isUnknownCallsEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("UnknownCalls"));
		return entry == null || entry.isEnabled();
	}

	/**
	 * Four separate saves, as in enableCallSettings.
	 */
	public void disableCallSettings()
	{
		setMissedCalls(false);
		setCompletedCalls(false);
		setDismissedCalls(false);
		setUnknownCalls(false);
	}

	public void setDismissedCalls(boolean enabled)
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("DismissedCalls"));
		if (entry != null)
		{
			entry.setEnabled(enabled);
		}
		saveToPreferences();
	}

	@Override
	public String toString()
	{
		// Wraps the list's own toString in braces on separate lines.
		StringBuilder sb = new StringBuilder();
		sb.append("\nSettingsHandler {\n");
		sb.append("  ").append(settingsList.toString());
		sb.append("\n}");
		return sb.toString();
	}

	public boolean isYourLocationEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("YourLocation"));
		return entry == null || entry.isEnabled();
	}

	public boolean hasDismissedCallsFlag()
	{
		return settingsList.getSetting(new SettingKey("DismissedCalls")).getFlag().c() != -1;
	}

	public boolean isContactsEnabled()
	{
		SettingEntry entry = settingsList.getSetting(new SettingKey("Contacts"));
		return entry == null || entry.isEnabled();
	}

	/**
	 * Delegates to settingsList.clearSettings without calling saveToPreferences.
	 */
	public void clearSettings()
	{
		settingsList.clearSettings();
	}
}
