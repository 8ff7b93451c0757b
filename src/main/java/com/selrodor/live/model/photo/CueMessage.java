/*
 * Cue message whose fields carry their JSON keys through SerializedName: a trigger string, display
 * text, image and forwarding links, share text, a filter flag and a FilterMap of filters. The
 * getters return these values unchanged. The exceptions are duration and delay, which are stored
 * as fractional seconds and returned as whole milliseconds.
 */
package com.selrodor.live.model.photo;

import com.selrodor.live.model.CUEToneModel;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CueMessage implements CUEToneModel {
    @SerializedName(value = "cueTrigger")
    private String cueTrigger;
    @SerializedName(value = "titleText")
    private String titleText;
    @SerializedName(value = "duration")
    private float duration;
    @SerializedName(value = "delay")
    private float delay;
    @SerializedName(value = "bottomImageURL")
    private String bottomImageUrl;
    // Read from the filtersJSON key; FilterMap gives read-only lookup of each filter by its key.
    @SerializedName(value = "filtersJSON")
    private FilterMap filters;
    @SerializedName(value = "shareText")
    private String shareText;
    @SerializedName(value = "hasNoFilterOption")
    private boolean hasNoFilterOption;
    @SerializedName(value = "forwardingURL")
    private String forwardingUrl;
    @SerializedName(value = "forwardingTitle")
    private String forwardingTitle;
    @SerializedName(value = "forwardingBody")
    private String forwardingBody;


    public String getTitleText() {
        return titleText;
    }

    // Converts seconds to milliseconds with truncation, e.g. 3.5 gives 3500.
    public long getDurationMillis() {
        return (long) (duration * 1000);
    }

    // Uses the same conversion as the duration, e.g. a delay of 0.25 gives 250.
    public long getDelayMillis() {
        return (long) (delay * 1000);
    }

    public String getBottomImageUrl() {
        return bottomImageUrl;
    }

    public FilterMap getFilters() {
        return filters;
    }

    public String getShareText() {
        return shareText;
    }

    public boolean hasNoFilterOption() {
        return hasNoFilterOption;
    }

    public String getCueTrigger() {
        return cueTrigger;
    }

    public String getForwardingUrl() {
        return forwardingUrl;
    }

    public String getForwardingTitle() {
        return forwardingTitle;
    }

    public String getForwardingBody() {
        return forwardingBody;
    }
}
