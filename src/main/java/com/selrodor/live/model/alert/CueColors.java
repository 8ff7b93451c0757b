/*
 * Holds one cue's three colours as plain ints, set once in the constructor and read through
 * getters; nothing changes them afterwards.
 */
package com.selrodor.live.model.alert;

/**
 * Up to three ARGB colours of a cue; a missing colour is 0.
 */
public class CueColors {

    /**
     * In ARGB, 0 is also fully transparent black, so a missing colour and a transparent one carry
     * the same value.
     */
    private final int primaryColor;
    private final int secondaryColor;
    private final int tertiaryColor;

    public CueColors(int primaryColor, int secondaryColor, int tertiaryColor) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.tertiaryColor = tertiaryColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getTertiaryColor() {
        return tertiaryColor;
    }
}
