/*
 * Reads and sets a stream's volume through AudioManager. Each method returns -1 when the audio
 * service is unavailable.
 */
package com.selrodor.live.utils.media;

import android.content.Context;
import android.media.AudioManager;

public class VolumeControl {

    @SuppressWarnings("SameParameterValue")
    public static int getVolume(Context context, int audioStreamType) {
        int result = -1;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) return result;
        result = audioManager.getStreamVolume(audioStreamType);
        return result;
    }

    @SuppressWarnings({"SameParameterValue", "unused"})
    public static int setToMediumVolume(Context context, int audioStreamType) {
        int result = -1;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) return result;
        int maxVolume = audioManager.getStreamMaxVolume(audioStreamType);
        // Sets 60% of the maximum, truncated: a maximum of 15 gives 9. Returns the volume from
        // before the change.
        int newVolume = (int) (maxVolume * 0.6f);
        result = setVolumeAndGetPrevious(context, audioStreamType, newVolume);
        return result;
    }

    @SuppressWarnings("SameParameterValue")
    public static int setVolumeAndGetPrevious(Context context, int streamType, int newVolume) {
        int result = -1;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) return result;
        int currentVolume = audioManager.getStreamVolume(streamType);
        audioManager.setStreamVolume(streamType, newVolume, 0);
        return currentVolume;
    }
}
