/*
 * Holds a fuid string and a list of ActionListModel screens, reads and writes them as JSON, and
 * picks the screen for a given type. fromJson tolerates a missing key and keeps its default.
 * toJson converts each screen with ActionListModel.toJson. getScreen returns the first stored
 * screen that matches the type and has at least one action; otherwise it returns a default list
 * that ActionListModel builds for that type.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuidScreenList implements Serializable
{
    private static final String tag = ActionListModel.class.getSimpleName();
    private String fuid = "";
    private ArrayList<ActionListModel> screens = new ArrayList();

    public FuidScreenList()
    {
        screens = new ArrayList<>();
    }

    public static FuidScreenList fromJson(JSONObject o)
    {

        {
            FuidScreenList fl = new FuidScreenList();
            try
            {
                fl.fuid = o.getString("fuid");
            }
            catch (JSONException e)
            {
            }
            try
            {
                JSONArray screens = o.getJSONArray("screens");
                // A non-object element stops the loop at that index but keeps the earlier items. A
                // missing "screens" key leaves the list empty.
                for (int i = 0; i < screens.length(); i++)
                {
                    fl.getScreens().add(ActionListModel.fromJson(screens.getJSONObject(i)));
                }
            }
            catch (JSONException e)
            {
            }
            return fl;

        }

    }

    public static JSONObject toJson(FuidScreenList fl)
    {

        {
            // A null input returns null rather than an empty object.
            if (fl == null)
            {
                return null;
            }
            JSONObject o = new JSONObject();
            try
            {
                o.put("fuid", fl.getFuid());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            JSONArray screensArray = new JSONArray();
            for (ActionListModel a : fl.getScreens())
            {
                screensArray.put(ActionListModel.toJson(a));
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

    public String getFuid()
    {
        return fuid;
    }

    public ArrayList<ActionListModel> getScreens()
    {
        return screens;
    }

    public ActionListModel getScreen(int type) {
        for (ActionListModel list : screens) {
            // The int type is compared through its name from ActionListModel.getTypeName. A match
            // with an empty action list is passed over, so a later screen of the same type can
            // still be returned.
            if (list.getType().equals(ActionListModel .getTypeName(type)) && !list.getActions().isEmpty()) {
                return list;
            }
        }

        // Reached when no stored screen qualifies, including when the list is empty. Each such
        // call builds a new default list.
        return ActionListModel.createDefaultList(ActionListModel.getTypeName(type));
    }
}
