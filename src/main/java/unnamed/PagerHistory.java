/*
 * Keeps a list of TitleCard entries mirrored as a JSON string in the cdo_pager shared preferences,
 * under the key given to the constructor, which also reloads the stored list. Each override of
 * set, add and remove goes through replaceAt, insertAt or super.remove and then calls save, which
 * rewrites the whole string. add(card) prepends rather than appends, so the newest card sits at
 * index 0.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagerHistory extends ArrayList<TitleCard> {

    private static final String TAG = "ab9";

    private String key;

    private Context context;
    private SharedPreferences prefs;

    @Override
    public TitleCard set(int index, TitleCard element) {
        return replaceAt(index, element);
    }

    @Override
    public boolean add(TitleCard titleCard) {
        return addFirst(titleCard);
    }

    @Override
    public TitleCard remove(int index) {
        // An index at or past the end returns null and saves nothing, instead of throwing. A
        // negative index still throws from ArrayList.
        if (index >= size()) {
            return null;
        }
        TitleCard result = super.remove(index);
        save();
        return result;
    }

    @Override
    public boolean remove(Object o) {
        boolean result = super.remove(o);
        save();
        return result;
    }

    @Override
    public void add(int index, TitleCard element) {
        insertAt(index, element);
    }

    public TitleCard replaceAt(int index, TitleCard replacement) {
        TitleCard result = super.set(index, replacement);
        save();
        return result;
    }

    public void insertAt(int i, TitleCard titleCard) {
        super.add(i, titleCard);
        save();
    }

    public boolean addFirst(TitleCard card) {
        insertAt(0, card);
        return true;
    }

    public PagerHistory(Context context, String key) {
        this.context = context;
        this.key = key;
        // prefs must be set before loadFromPrefs runs, because restoring calls addFirst, which
        // saves through prefs.
        prefs = context.getSharedPreferences("cdo_pager", Context.MODE_PRIVATE);
        loadFromPrefs();
    }

    public void save() {
        String jsonString = toJson();
        // apply writes in the background, so each mutation costs one full serialization without
        // blocking the caller.
        prefs.edit().putString(key, jsonString).apply();

    }

    private String toJson() {
        JSONArray cardsArray = new JSONArray(this);
        for (TitleCard titleCard : this) {
            JSONObject cardInfo = new JSONObject();
            try {
                // A JSONException here skips this card's remaining fields, and the partial object
                // is still added to the array.
                cardInfo.put("color", titleCard.getColor());
                cardInfo.put("title", titleCard.getTitle());
                cardInfo.put("date", titleCard.getDate());
                cardInfo.put("id", titleCard.getVariant());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cardsArray.put(cardInfo);
        }

        ClogLogger.debug(TAG, "toJsonString: " + cardsArray.toString());

        return cardsArray.toString();
    }

    private void loadFromPrefs() {
        SharedPreferences preferences = context.getSharedPreferences("cdo_pager", Context.MODE_PRIVATE);

        String jsonString = preferences.getString(key, null);

        if (jsonString == null) {
            return;
        }

        restoreFromJson(jsonString);

    }

    /**
     * Entries are prepended from last to first, so a stored [A, B, C] comes back as [A, B, C].
     * Every prepend also saves.
     */
    private void restoreFromJson(String json) {
        clear();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            // JSON that cannot be parsed leaves the list empty.
            return;
        }

        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An entry with a missing or mistyped field is skipped. Every restored TitleCard
                // is built with false as its last argument.
                TitleCard titleCard = new TitleCard(jsonObject.getString("title"), jsonObject.getLong("date"), jsonObject.getInt("color"), jsonObject.getInt("id"), false);
                addFirst(titleCard);
            } catch (JSONException ignored) {
            }
        }
    }


}
