package unnamed;

import android.content.Context;

import com.calldorado.CalldoradoApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container class for {@link ArrayList ArrayList&lt;NumberEntry&gt;} for holding
 * information about providers.
 * The following list shows the {@link unnamed.ProviderList ProviderList}'s capabilities:
 * <ul>
 * <li>A number of {@link unnamed.NumberEntry NumberEntries}.</li>
 * <li>Ability to create a {@link unnamed.ProviderList ProviderList}'s from a JSON
 * object.</li>
 * <li>Find by provider method</li>
 * </ul>
 *
 */
public class ProviderList extends ArrayList<NumberEntry>
{

    private static final String tag = "EgD";

    /**
     * Load from settings.
     *
     * @param context The application context.
     * @return The loaded {@link unnamed.ProviderList ProviderList}.
     */
    public static ProviderList loadFromSettings(Context context)
    {
        // Always returns a list. It is empty when the config is missing or the stored string is
        // not a JSON array.
        ProviderList pl = new ProviderList();
        if (CalldoradoApplication.f(context) != null && CalldoradoApplication.f(context).D() != null
                && CalldoradoApplication.f(context).D().k().d() != null)
        {

            JSONArray jArr = null;

            try
            {
                jArr = new JSONArray(CalldoradoApplication.f(context).D().k().d());
                Logger.debug(tag, "jsonArray");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (jArr != null)
            {
                for (int i = 0; i < jArr.length(); i++)
                {
                    // A non-object element is skipped and adds no entry.
                    JSONObject jo = null;

                    try
                    {
                        jo = jArr.getJSONObject(i);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        continue;
                    }

                    NumberEntry ne = new NumberEntry();

                    // "matrix" goes to name, "provider" to number, and "continued" to blocked. A
                    // missing key leaves that field unset, and the entry is still added.
                    try
                    {
                        ne.setName(jo.getString("matrix"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        ne.setNumber(jo.getString("provider"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        ne.setBlocked(jo.getBoolean("continued"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    pl.add(ne);
                }
            }
        }
        return pl;
    }

    /**
     * Matches, ignoring case, against getNumber, which holds the "provider" value. The first match
     * wins. A null name or no match returns null.
     */
    public NumberEntry findByProvider(String providerName)
    {
        if (providerName != null)
        {
            for (NumberEntry number : this)
            {
                if (providerName.equalsIgnoreCase(number.getNumber()))
                {
                    return number;
                }
            }
        }
        return null;
    }

}
