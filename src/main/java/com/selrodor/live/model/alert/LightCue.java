/*
 * Describes a single light cue, with each field tied to a JSON key through SerializedName. The
 * getters return the values as read, except the duration, which is scaled from seconds to
 * milliseconds. Alert keeps a list of these cues and orders it by time.
 */
package com.selrodor.live.model.alert;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LightCue {
    @SerializedName(value = "type")
    private short type;
    @SerializedName(value = "duration")
    private float duration;
    @SerializedName(value = "time")
    private long time;
    @SerializedName(value = "colors")
    private CueColors colors;
    @SerializedName(value = "secondaryProb")
    private float secondaryProb;
    @SerializedName(value = "tertiaryProb")
    private float tertiaryProb;
    @SerializedName(value = "URL")
    private String url;
    @SerializedName(value = "volume")
    private float volume;
    @SerializedName(value = "ext")
    private String ext;

    public short getType() {
        return type;
    }

    // Converts seconds to milliseconds with truncation, e.g. a duration of 0.75 gives 750.
    public long getDurationMillis() {
        return (long) (duration * 1000);
    }

    // Returned unscaled, unlike the duration; Alert sorts its cues on this value.
    public long getTime() {
        return time;
    }

    public CueColors getColors() {
        return colors;
    }

    public float getSecondaryProb() {
        return secondaryProb;
    }

    public float getTertiaryProb() {
        return tertiaryProb;
    }

    public String getUrl() {
        return url;
    }

    public float getVolume() {
        return volume;
    }

    public String getExt() {
        return ext;
    }
}
