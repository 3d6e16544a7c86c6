package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.record.AdRecordStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the library's shared stores.
 */
public class TapADManager {
    private static final TapADManager instance = new TapADManager();
    private final Map<String, AdRecordStore> recordStores = new HashMap<>();

    public static TapADManager getInstance() {
        return instance;
    }

    /**
     * The one store of that name, made on first use.
     */
    public synchronized AdRecordStore getRecordStore(String name) {
        AdRecordStore store = recordStores.get(name);
        if (store == null) {
            store = new AdRecordStore();
            recordStores.put(name, store);
        }
        return store;
    }
}
