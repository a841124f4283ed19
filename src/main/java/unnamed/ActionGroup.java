/*
 * Converts a named list of actions to and from org.json objects. fromJson reads "name" and hands
 * each element of the "actions" array to ActionJsonMapper, and toJson writes both keys back. A key
 * missing from the input leaves the fixed default name or the empty list in place.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionGroup {

    protected static ActionGroup fromJson(JSONObject jsonObject) {
        ActionGroup actionGroup = new ActionGroup();
        try {
            actionGroup.setName(jsonObject.getString("name"));
        } catch (JSONException ignored) {}

        // If any element is not an object or fails to map, the exception skips setActions, so the
        // group keeps its empty default list and never a partial one.
        try {
            JSONArray actions = jsonObject.getJSONArray("actions");
            ArrayList actionsArray = new ArrayList();
            for (int a = 0; a < actions.length(); a++) {
                JSONObject action = actions.getJSONObject(a);
                actionsArray.add(ActionJsonMapper.fromJson(action));
            }
            actionGroup.setActions(actionsArray);
        } catch (JSONException e) {

        }
        return actionGroup;
    }

    public static JSONObject toJson(ActionGroup actionGroup) {

        // A null group maps to null, not to an empty object.
        if (actionGroup == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("name", actionGroup.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray actionsArray = new JSONArray();
        // The list must not be null; a group given null through setActions throws in this loop.
        ArrayList<ActionJsonMapper> actions = actionGroup.getActions();
        for (ActionJsonMapper action : actions) {
            actionsArray.put(ActionJsonMapper.toJson(action));
        }
        try {
            json.put("actions", actionsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private String name = "vp-wic-mute";
    private ArrayList actions = new ArrayList();

    public String getName() {
        return name;
    }

    public ArrayList getActions() {
        return actions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActions(ArrayList actions) {
        this.actions = actions;
    }
}
