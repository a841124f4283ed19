/*
 * Holds the active app store as shared static state, which stays GOOGLE until init replaces it.
 */
package com.zenrelix.lib.store;

public class AppStoreManager {
    public static AppStore ACTIVE_STORE = AppStore.GOOGLE;

    public static void init(AppStore store) {
        ACTIVE_STORE = store;
    }

    public static AppStore getStore() {
        return ACTIVE_STORE;
    }
}
