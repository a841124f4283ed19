/*
 * Identifies an app store by a numeric id and a lowercase name, with a lookup from the id back to
 * the constant.
 */
package com.zenrelix.lib.store;

public enum AppStore {
    GOOGLE(1, "google"),
    AMAZON(2,"amazon");

    private int id;
    private String name;


    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private AppStore(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Any id other than 1 or 2 returns null.
     */
    public static AppStore getStore(int id) {
        AppStore out = null;
        switch (id) {
            case 1:
                out = GOOGLE;
                break;
            case 2:
                out = AMAZON;
        }

        return out;
    }
}
