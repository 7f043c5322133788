// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served here).
// It holds the config values of this build and answers Firebase's default for any other key.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, Long> longValues = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        Long value = longValues.get(key);
        return value != null ? value : 0L;
    }
}
