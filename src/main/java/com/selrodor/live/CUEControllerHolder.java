package com.selrodor.live;

/**
 * Lets child screens pause and resume the host's tone listening.
 */
public interface CUEControllerHolder {

    void startToneListening();

    void stopToneListening();
}
