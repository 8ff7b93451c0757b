/*
 * Callbacks for a light show starting with a code, ending, or being canceled.
 */
package com.selrodor.live;

import android.support.annotation.Keep;

@Keep
public interface LightShowListener {

    @Keep
    void onLightShowStarted(String code);

    @Keep
    void onLightShowEnded();

    @Keep
    void onLightShowCanceled();
}
