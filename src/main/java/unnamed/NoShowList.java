/*
 * Builds a list of strings from the "noshowlist" array of a JSON object; a missing key or a value
 * that isn't an array leaves the list empty, and a JSONException partway keeps the entries added
 * before it.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoShowList implements Serializable {

    private ArrayList<String> noShowList = new ArrayList<>();


    public static NoShowList fromJson(JSONObject resultJson) {
        NoShowList result = new NoShowList();
        try {
            JSONArray jsonArray = resultJson.getJSONArray("noshowlist");
            for (int i = 0; i < jsonArray.length(); i++) {
                result.noShowList.add(jsonArray.getString(i));
            }

        } catch (JSONException e) {

        }
        return result;
    }

    public ArrayList<String> getNoShowList() {
        return noShowList;
    }
}
