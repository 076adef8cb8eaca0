package com.splunk.mint;

import android.app.Application;

import java.util.HashMap;

/**
 * A stand-in for Splunk Mint's crash reporting (not served): keeps the extra data and the user
 * identifier in this process; nothing is sent anywhere.
 */
public final class Mint {

    private static final HashMap<String, Object> extraData = new HashMap<>();
    private static String userIdentifier;

    private Mint() {
    }

    public static synchronized HashMap<String, Object> getExtraData() {
        return new HashMap<>(extraData);
    }

    public static synchronized void addExtraData(String key, String value) {
        extraData.put(key, value);
    }

    public static synchronized void initAndStartSession(Application application, String key) {
        // no crash server to open a session with
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }
}
