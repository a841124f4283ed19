/*
 * Holds a named list of ActionItem entries and converts it to and from JSON shaped as an object
 * with a name string and an actions array. toJson and fromJson hand each element to ActionItem's
 * own converters. createDefaultList builds a list for a given type name and seeds placeholder
 * items only for the alternatives type. getTypeName maps numeric codes to the same type strings.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionListModel implements Serializable {

    /**
     * Defaults to search, and fromJson keeps this value when the name key is absent.
     */
    private String type = "search";
    private ArrayList<ActionItem> actions = new ArrayList<>();

    public ActionListModel() {
    }


    /**
     * Codes 1 to 8 each map to one type name; any other value, such as 0 or 9, yields default.
     */
    public static String getTypeName(int type) {
        switch (type) {
            case 1:
                return "search";
            case 2:
                return "completed";
            case 3:
                return "missed";
            case 4:
                return "redial";
            case 5:
                return "autosuggest";
            case 6:
                return "unknown";
            case 7:
                return "alternatives";
            case 8:
                return "spam";
            default:
                return "default";
        }
    }

    /**
     * Returns null for null input; a failed put is only printed, so the result can lack name or
     * actions.
     */
    public static JSONObject toJson(ActionListModel actionListModel) {
        if (actionListModel == null) {
            return null;
        }
        JSONObject result = new JSONObject();

        try {
            result.put("name", actionListModel.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray array = new JSONArray();
        for (ActionItem actionItem : actionListModel.getActions()) {
            JSONObject item = ActionItem.toJson(actionItem);
            array.put(item);
        }

        try {
            result.put("actions", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * If the actions array is missing or any element fails to parse, no items are kept, because
     * setActions runs only after the whole loop; the model then holds its empty default list.
     */
    protected static ActionListModel fromJson(JSONObject object) {
        ActionListModel actionListModel = new ActionListModel();

        try {
            actionListModel.setType(object.getString("name"));
        } catch (JSONException ignored) {

        }

        try {
            JSONArray array = object.getJSONArray("actions");
            ArrayList<ActionItem> actions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject actionJson = array.getJSONObject(i);
                ActionItem action = ActionItem.fromJson(actionJson);
                actions.add(action);
            }
            actionListModel.setActions(actions);
        } catch (JSONException ignored) {

        }

        return actionListModel;
    }

    public static ActionListModel createDefaultList(String defaultType) {
        ClogLogger.debug(ActionListModel.class.getSimpleName(), "Default List AND type = " + defaultType);
        ActionListModel actionListModel = new ActionListModel();
        actionListModel.setType(defaultType);

        // Only alternatives gets three identical placeholder items; every other type keeps an
        // empty list.
        if (defaultType.equals("alternatives")) {
            actionListModel.getActions().add(new ActionItem("action", "abentry", ""));
            actionListModel.getActions().add(new ActionItem("action", "abentry", ""));
            actionListModel.getActions().add(new ActionItem("action", "abentry", ""));
        }


        return actionListModel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the live list, so callers such as createDefaultList add to the model directly.
     */
    public ArrayList<ActionItem> getActions() {
        return actions;
    }

    public void setActions(ArrayList<ActionItem> actions) {
        this.actions = actions;
    }


}
