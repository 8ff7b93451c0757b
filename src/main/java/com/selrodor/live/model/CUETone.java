/*
 * Immutable record of one tone: its trigger string, an int type from the TONE_TYPE_ID constants,
 * an optional CUEToneModel payload, and the wall-clock time at which the object was built.
 */
package com.selrodor.live.model;

import android.support.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class CUETone {

    @Keep public static final int TONE_TYPE_ID_UNKNOWN = 0;
    @Keep public static final int TONE_TYPE_ID_DEMO = 1;

    @Keep public static final int TONE_TYPE_ID_LIGHTSHOW = 2;
    @Keep public static final int TONE_TYPE_ID_SELFIECAM = 3;
    public static final int TONE_TYPE_ID_TRIVIA = 4;

    @Keep
    public static final String EMPTY_TONE = "";

    private final int mType;
    private final String mTone;
    private final CUEToneModel mModel;
    private final long mTimestamp;

    @Keep
    @Retention(RetentionPolicy.SOURCE)
    @interface ToneType { }

    public CUETone(final String tone, final int type, final CUEToneModel model) {
        mTone = tone;
        mType = type;
        mModel = model;
        // The timestamp is taken in milliseconds at construction rather than passed in, so it
        // records when this object was created.
        mTimestamp = System.currentTimeMillis();
    }

    @Keep
    public String getTrigger() {
        return mTone;
    }

    @Keep
    @ToneType
    public int getType() {
        return mType;
    }

    public CUEToneModel getModel() {
        return mModel;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        return "CUETone{tone='" + mTone + '\'' + ", type=" + mType + ", timestamp=" + mTimestamp + '}';
    }

}
