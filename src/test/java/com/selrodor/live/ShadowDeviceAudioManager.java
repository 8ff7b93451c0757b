package com.selrodor.live;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host answers null for the output sample rate, which a device reports and Wrapper parses.
 */
@Implements(AudioManager.class)
public class ShadowDeviceAudioManager extends ShadowAudioManager {

    @Implementation
    protected String getProperty(String key) {
        return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : null;
    }
}
