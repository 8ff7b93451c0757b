/*
 * Model for one alert whose fields carry the JSON keys Gson maps them to through SerializedName.
 * The getters return the stored values, except that the start time is converted from fractional
 * seconds to milliseconds and the light cues are ordered before being handed out. The cue list is
 * shared state: getSortedLightShows reorders it in place, so the sorted order stays in the object
 * after the call.
 */
package com.selrodor.live.model.alert;

import com.selrodor.live.model.CUEToneModel;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Alert implements CUEToneModel {
    @SerializedName(value = "ID")
    private String alertId;
    @SerializedName(value = "startTime")
    private float startTime;
    @SerializedName(value = "triggerID")
    private String triggerId;
    @SerializedName(value = "alertTitle")
    private String alertTitle;
    @SerializedName(value = "alertBody")
    private String alertBody;
    @SerializedName(value = "alertButtonTitle")
    private String alertButtonTitle;
    @SerializedName(value = "lightShowJSON")
    private List<LightCue> lightShows;
    @SerializedName(value = "winnerMessage")
    private String winnerMessage;

    public String getAlertId() {
        return alertId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    // Multiplies seconds by 1000 and truncates toward zero, e.g. 2.25 gives 2250 and 0.0004 gives
    // 0.
    public long getStartTimeMillis() {
        return (long) (startTime * 1000);
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public String getAlertButtonTitle() {
        return alertButtonTitle;
    }

    // Sorts the stored list itself by ascending cue time, then returns a read-only view of it; the
    // lightShowJSON key must be present, since sorting a null list throws.
    public List<LightCue> getSortedLightShows() {
        Collections.sort(lightShows, new Comparator<LightCue>() {
            @Override
            public int compare(LightCue o1, LightCue o2) {
                return compareByStartTime(o1, o2);
            }

            // Gives a negative, zero or positive result as o1's time is before, equal to or after
            // o2's; e.g. times 500 and 200 give 300, so the second cue goes first.
            public int compareByStartTime(LightCue o1, LightCue o2) {
                return (int) (o1.getTime() - o2.getTime());
            }
        });
        return Collections.unmodifiableList(lightShows);
    }

    public String getWinnerMessage() {
        return winnerMessage;
    }
}
