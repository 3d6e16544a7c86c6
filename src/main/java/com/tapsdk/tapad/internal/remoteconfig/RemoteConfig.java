package com.tapsdk.tapad.internal.remoteconfig;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Config values the ad server sends beside its ads; AdRequester keeps the latest.
 */
public class RemoteConfig {
    private static final RemoteConfig instance = new RemoteConfig();
    private final Gson gson = new Gson();
    private volatile JsonObject values = new JsonObject();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public void update(JsonObject values) {
        this.values = values != null ? values : new JsonObject();
    }

    /**
     * The value of key read as type, or defaultValue when no answer has brought it.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        JsonElement value = values.get(key);
        if (value == null || value.isJsonNull()) return defaultValue;
        return gson.fromJson(value, type);
    }
}
