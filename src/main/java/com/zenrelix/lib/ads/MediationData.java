/*
 * Holds an ad provider index and a space-separated keyword string, built either directly or from a
 * JSON object. getKeywords splits the string into a set of non-empty tokens, or returns null when
 * there are none.
 */
package com.zenrelix.lib.ads;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationData {
    private static final String PROVIDER_ID = "pi";
    private static final String KEYWORDS = "kw";

    public int provider;
    public String keywords;

    public MediationData(int provider, String keywords) {
        this.provider = provider;
        this.keywords = keywords;
    }

    /**
     * This throws JSONException if the text is not a JSON object, if either "pi" or "kw" is
     * missing, or if "pi" can't be read as an int.
     */
    public MediationData(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        this.provider = jo.getInt(PROVIDER_ID);
        this.keywords = jo.getString(KEYWORDS);
    }

    public Set<String> getKeywords() {
        if (keywords == null || keywords.length() == 0) {
            return null;
        }

        Set<String> keySet = new HashSet<String>();
        // Splitting on a single space leaves empty tokens for runs of spaces, and these are
        // skipped below; for example "a  b" gives ["a", "", "b"], which becomes {a, b}.
        String[] tokens = keywords.split(" ");
        int tokensNum = tokens.length;

        for(int i = 0; i < tokensNum; i++) {
            String token = tokens[i].trim();

            if (token.length() != 0) {
                keySet.add(token);
            }
        }

        if (keySet.size() == 0) {
            keySet = null;
        }

        return keySet;
    }
}
