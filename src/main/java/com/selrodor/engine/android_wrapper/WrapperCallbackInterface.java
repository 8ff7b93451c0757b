package com.selrodor.engine.android_wrapper;

/**
 * Receives each trigger the engine decodes.
 */
public interface WrapperCallbackInterface {

    void gotTrigger(String trigger);
}
