/*
 * Builds a list of CardItem screens, tagged with a caid string, from JSON, and turns it back into
 * JSON. fromJson tolerates a missing caid or screens key and leaves an empty string or empty list
 * in its place. toJson writes both keys and converts each item with CardItem.toJson.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardList implements Serializable
{
    private String caid = "";
    private ArrayList<CardItem> screens = new ArrayList();

    public CardList()
    {
        screens = new ArrayList<>();
    }

    public static CardList fromJson(JSONObject o)
    {

        {
            CardList fl = new CardList();
            try
            {
                fl.caid = o.getString("caid");
            }
            catch (JSONException ignored)
            {
            }
            try
            {
                JSONArray screens = o.getJSONArray("screens");
                // Each screen is logged before it is parsed. A non-object element throws in the
                // logging call, which ends the loop at that index but keeps the items already
                // added.
                for (int i = 0; i < screens.length(); i++)
                {
                    Logger.debug("CardList",screens.getJSONObject(i).toString());
                    fl.getScreens().add(CardItem.fromJson(screens.getJSONObject(i)));
                }
            }
            catch (JSONException ignored)
            {
            }
            return fl;

        }

    }

    public static JSONObject toJson(CardList fl)
    {

        {
            // A null input returns null instead of an empty object.
            if (fl == null)
            {
                return null;
            }
            JSONObject o = new JSONObject();
            try
            {
                o.put("caid", fl.getCaid());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            JSONArray screensArray = new JSONArray();
            for (CardItem a : fl.getScreens())
            {
                screensArray.put(CardItem.toJson(a));
            }
            try
            {
                o.put("screens", screensArray);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return o;

        }

    }

    public String getCaid()
    {
        return caid;
    }

    /**
     * Returns the live list; fromJson adds the parsed items through this getter.
     */
    public ArrayList<CardItem> getScreens()
    {
        return screens;
    }
}
