/*
 * Indexes the light-show alerts of a CUEData by trigger id. Returns null rather than an empty map
 * when the list is absent.
 */
package com.selrodor.live.utils.mapping;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.alert.Alert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LightShowMapper {
    public Map<String, Alert> buildLightShowMap(CUEData cueData) {
        List<Alert> alertList = cueData.getLightShows();
        if (alertList == null) {
            return null;
        }
        // Presized to the list length to avoid rehashing while filling.
        Map<String, Alert> triggerMap = new HashMap<String, Alert>(alertList.size());
        for (Alert alert : alertList) {
            // A later alert with the same trigger id replaces an earlier one.
            triggerMap.put(alert.getTriggerId(), alert);
        }
        return triggerMap;
    }
}
