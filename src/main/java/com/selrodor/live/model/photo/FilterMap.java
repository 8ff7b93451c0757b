/*
 * Read-only string map whose keys are also kept as a list, so callers can walk the entries in
 * order.
 */
package com.selrodor.live.model.photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class FilterMap {
    private final Map<String, String> map;
    private final List<String> keys;

    public FilterMap(Map<String, String> map) {
        this.map = Collections.unmodifiableMap(map);
        // The keys are copied once here while the map is only wrapped, so later changes to the
        // caller's map show in getValue but not in getKeys.
        this.keys = Collections.unmodifiableList(new ArrayList<>(map.keySet()));
    }

    public String getValue(String key) {
        return map.get(key);
    }

    public List<String> getKeys() {
        return keys;
    }
}
