/*
 * Pairs a trigger id with an offset that is stored as fractional seconds and returned as whole
 * milliseconds.
 */
package com.selrodor.live.model.trivia;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TriggerOffset {
    @SerializedName(value = "triggerId")
    private String triggerId;
    @SerializedName(value = "offset")
    private float offset;

    public String getTriggerId() {
        return triggerId;
    }

    // Truncates toward zero, e.g. an offset of 1.5 gives 1500.
    public long getOffsetMillis() {
        return (long) (offset * 1000);
    }
}
