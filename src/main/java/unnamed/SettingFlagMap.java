/*
 * HashMap keyed by integer flag id, storing for each id the value from SettingFlag.a(). addFlag
 * and removeFlag treat id -1 as a placeholder that stands in for an empty set of flags. The map
 * converts to and from a JSON array and picks one primary flag by a fixed priority order.
 */
package unnamed;

import com.calldorado.ui.settings.data_models.SettingFlag;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFlagMap extends HashMap<Integer, Object> implements Serializable {

    private static final String TAG = SettingFlagMap.class.getSimpleName();

    public SettingFlagMap() {
        super();
    }

    /**
     * Elements that are not JSON objects are logged and skipped. Each id comes from SettingFlag.e,
     * and its value from SettingFlag.d(id).a(), so duplicate ids collapse into one entry. Entries
     * go in through put, so the placeholder rules of addFlag do not apply here.
     */
    public static SettingFlagMap fromJsonArray(JSONArray jsonArray) {
        SettingFlagMap flagsMap = new SettingFlagMap();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                int id = SettingFlag.e(jsonObject);
                flagsMap.put(id, SettingFlag.d(id).a());
            } else {
                ClogLogger.error(TAG, "getAsList: flag is null");
            }
        }
        return flagsMap;

    }

    // Returns the flag with the highest priority: 2, 1, 0, 3, 4, otherwise -1
    public SettingFlag getPrimaryFlag() {
        if (containsKey(2)) {
            return new SettingFlag(2);
        }
        if (containsKey(1)) {
            return new SettingFlag(1);
        }
        if (containsKey(0)) {
            return new SettingFlag(0);
        }
        if (containsKey(3)) {
            return new SettingFlag(3);
        }
        if (containsKey(4)) {
            return new SettingFlag(4);
        }
        return new SettingFlag(-1);

    }

    public void removeFlag(SettingFlag flag) {
        // flag.c() is the map key.
        remove(flag.c());
        // Removing the last flag restores -1, so this method never leaves the map empty.
        if (isEmpty()) {
            addFlag(new SettingFlag(-1));
        }
    }

    /**
     * Elements follow HashMap key order, not insertion order. Each element is
     * SettingFlag.d(id).b(), so the stored values are not used.
     */
    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        for (int id : keySet()) {
            jsonArray.put(SettingFlag.d(id).b());
        }
        return jsonArray;

    }

    // The default flag (-1) is only kept while no other flag is set
    public void addFlag(SettingFlag flag) {
        // Adding -1 to a non-empty map does nothing.
        if (flag.c() == -1) {
            if (isEmpty()) {
                put(flag.c(), flag.a());
                return;
            }
        } else {
            // A real id drops the placeholder first. Adding an id that is already present
            // overwrites its value.
            remove(-1);
            put(flag.c(), flag.a());
        }
    }

    public void addFlags(SettingFlag... flags) {
        for (SettingFlag flag : flags) {
            addFlag(flag);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Output looks like "SettingFlagsMap { x,y, }", with a comma after every flag, including
        // the last.
        result.append("SettingFlagsMap").append(" {").append(" ");

        for (int id : keySet()) {
            SettingFlag flag = SettingFlag.d(id);
            result.append(flag.toString()).append(",");
        }
        result.append(" }");
        return result.toString();
    }
}
