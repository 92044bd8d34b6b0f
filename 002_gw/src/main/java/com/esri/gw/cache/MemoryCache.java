/*
 * Holds keyed values in a ConcurrentHashMap, so clear may run while other threads access the map.
 */
package com.esri.gw.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of values by key, held in memory until cleared.
 */
public class MemoryCache {

    private final Map<String, Object> entries = new ConcurrentHashMap<String, Object>();

    public void clear() {
        entries.clear();
    }
}
