/*
 * Converts a JSON response with string fields ret, version and data to and from an object.
 * fromJson reads each field in its own try block, so a missing field keeps its default (null, or
 * an empty list) without stopping the others. toJson reverses the process and joins the flat data
 * list back into a ";"-separated key=value string.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse implements Serializable
{
    private String ret = null;
    private String version = null;
    /**
     * Holds keys and values alternately. fromJson always adds them in pairs, which keeps the size
     * even; toJson's loop relies on that because it reads two items at a time.
     */
    private List<String> data = new ArrayList<>();

    public static ApiResponse fromJson(JSONObject jsonObject)
    {

        {
            ApiResponse ret1 = new ApiResponse();
            try
            {
                ret1.ret = jsonObject.getString("ret");
            }
            catch (JSONException ignored)
            {

            }
            try
            {
                ret1.version = jsonObject.getString("version");
            }
            catch (JSONException ignored)
            {

            }
            try
            {
                // "data" is a ";"-separated list of key=value pairs, stored flat. For example,
                // "a=1;b=2" becomes [a, 1, b, 2]. An entry without "=" is skipped.
                String[] parts = jsonObject.getString("data").split(";");
                for (String s : parts)
                {
                    // The -1 limit keeps a trailing empty value, so "a=" yields [a, ""] and is
                    // kept. For "a=b=c", only a and b are stored.
                    String[] entry = s.split("=", -1);
                    if (entry.length < 2)
                    {
                        continue;
                    }
                    ret1.data.add(entry[0]);
                    ret1.data.add(entry[1]);
                }

            }
            catch (JSONException ignored)
            {

            }
            return ret1;
        }
    }


    public static JSONObject toJson(ApiResponse r)
    {
        {
            // A null input gives null rather than an empty object.
            if (r == null)
            {
                return null;
            }
            JSONObject o = new JSONObject();
            try
            {
                // When ret is null, org.json removes the key instead of storing a null, so
                // fromJson reads it back as null.
                o.put("ret", r.getRet());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            try
            {
                o.put("version", r.getVersion());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Rebuilds the string from the pairs: [a, 1, b, 2] becomes "a=1;b=2". An empty list
            // gives "", which is still written under "data".
            String string = "";
            List s = r.getData();
            for (int i = 0; i <= s.size() - 1; i += 2)
            {
                if (i != 0)
                {
                    string += ";";
                }
                string += (String) s.get(i) + "=" + (String) s.get(i + 1);
            }
            try
            {
                o.put("data", string);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return o;

        }

    }

    public String getVersion()
    {
        return version;
    }

    public String getRet()
    {
        return ret;
    }

    public List getData()
    {
        // Returns the live list, not a copy, so changes made by callers appear in the next toJson.
        return data;
    }
}
