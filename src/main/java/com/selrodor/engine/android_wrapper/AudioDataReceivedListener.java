package com.selrodor.engine.android_wrapper;

/**
 * Receives each block of recorded samples; only the first buflen entries of data are valid.
 */
public interface AudioDataReceivedListener {

    void onAudioDataReceived(short[] data, int buflen, int sampleRate);
}
