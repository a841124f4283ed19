/*
 * A raw ArrayList of strings mirrored to a shared-preferences entry under the given key as a JSON
 * array; every mutating call writes the whole list back with apply(), and the constructor loads
 * the stored array first.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPrefsStringList extends ArrayList {
    private Context context;
    private String key;
    private SharedPreferences prefs;

    public SharedPrefsStringList(Context Context, String str) {
        this.context = Context;
        this.key = str;
        // Mode 0 is private mode; load() reopens the same "cdo_pager" file through the context
        // instead of using this field.
        this.prefs = Context.getSharedPreferences("cdo_pager", 0);
        load();
    }

    private String toJson() {
        return new JSONArray(this).toString();
    }

    private void loadFromJson(String str) {
        // Existing contents are dropped first, and a parse error leaves whatever was inserted
        // before it; each element goes through insertAt, so the preferences are rewritten once per
        // element.
        clear();
        try {
            JSONArray jSONArray = new JSONArray(str);
            for (int i = 0; i < jSONArray.length(); i++) {
                insertAt(size(), (String) jSONArray.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void load() {
        String string = this.context.getSharedPreferences("cdo_pager", 0).getString(this.key, null);
        if (string != null) {
            loadFromJson(string);
        }
    }

    public void add(int i, Object obj) {
        insertAt(i, (String) obj);
    }

    public String remove(int i) {
        String str = (String) super.remove(i);
        save();
        return str;
    }

    public String replaceAt(int i, String str) {
        String str2 = (String) super.set(i, str);
        save();
        return str2;
    }

    public void save() {
        String json = toJson();
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(this.key, json).apply();
    }

    /**
     * Returns a view of the first i elements, capped at size: with 5 elements takeFirst(3) gives
     * indices 0 to 2 and takeFirst(9) all five, while a negative i gives null.
     */
    public List<String> takeFirst(int i) {
        if (i < 0) {
            return null;
        }
        return subList(0, i >= size() ? size() : i);
    }

    public void insertAt(int i, String str) {
        super.add(i, str);
        save();
    }

    public boolean addFirst(String str) {
        insertAt(0, str);
        return true;
    }

    public Object set(int i, Object obj) {
        return replaceAt(i, (String) obj);
    }

    /**
     * Unlike ArrayList.add, this puts the string at index 0, so the newest entry comes first.
     */
    public boolean add(Object obj) {
        return addFirst((String) obj);
    }

    public boolean remove(Object t) {
        boolean remove = super.remove(t);
        save();
        return remove;
    }
}
