package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed from and written to JSON with the same keys, so toJson output can be read back by
 * fromJson.
 */
public class ClientPackageConfig implements Serializable {
    ArrayList<String> packages = new ArrayList<>();
    int cclid = 0;

    /**
     * Return a ClientPackageConfig from the json provided
     *
     * @param obj, the json containing the cclid and the packages
     * @return a ClientPackageConfig with all the values from the json
     */
    public static ClientPackageConfig fromJson(JSONObject obj) {
        // Each key is parsed in its own try, so a missing "cclid" leaves it 0 while packages still
        // load, and vice versa.
        ClientPackageConfig pkgConfig = new ClientPackageConfig();

        try {
            pkgConfig.setCclid(obj.getInt("cclid"));
        } catch (JSONException e) {

        }

        try {
            JSONArray jsonArray = obj.getJSONArray("package");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each array element must be an object with a "packet" string; the first bad
                // element stops parsing, keeping earlier packages.
                pkgConfig.getPackages().add(jsonObject.getString("packet"));
            }

        } catch (JSONException e) {

        }

        return pkgConfig;
    }

    /**
     * Take a ClientPackageConfig object and returns a json version of it.
     *
     * @param scenario to parse into json
     * @return the json version of the clientpackageconfig
     */
    public static JSONObject toJson(ClientPackageConfig scenario) {
        if (scenario == null) {
            return null;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("cclid", scenario.getCclid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject pkgObj;

            for (String s : scenario.getPackages()) {
                pkgObj = new JSONObject();
                pkgObj.put("packet", s);
                jsonArray.put(pkgObj);
            }
            obj.put("package", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public ArrayList<String> getPackages() {
        return packages;
    }

    public int getCclid() {
        return cclid;
    }

    public void setCclid(int cclid) {
        this.cclid = cclid;
    }

    public void setPackages(ArrayList<String> packages) {
        this.packages = packages;
    }
}
