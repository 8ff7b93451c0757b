/*
 * Indexes the selfie-cam cue messages of a CUEData by their cue trigger. Returns null rather than
 * an empty map when the list is absent.
 */
package com.selrodor.live.utils.mapping;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.photo.CueMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelfieCamMapper {
    public Map<String, CueMessage> buildSelfieCamMap(CUEData cueData) {
        List<CueMessage> cueMessageList = cueData.getSelfieCams();
        if (cueMessageList == null) {
            return null;
        }
        // Presized to the list length, so filling the map needs no rehash.
        Map<String, CueMessage> triggerMap = new HashMap<String, CueMessage>(cueMessageList.size());
        for (CueMessage cueMessage : cueMessageList) {
            // On a duplicate cue trigger, the last message in the list is the one kept.
            triggerMap.put(cueMessage.getCueTrigger(), cueMessage);
        }
        return triggerMap;
    }
}
