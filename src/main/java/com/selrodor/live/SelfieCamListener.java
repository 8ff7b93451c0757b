/*
 * Callbacks for a selfie camera session starting with a code, producing a file URI, and ending.
 */
package com.selrodor.live;

import android.net.Uri;
import android.support.annotation.Keep;

@Keep
public interface SelfieCamListener {

    @Keep
    void onSelfieCamStarted(String code);

    @Keep
    void onSelfieCamResult(Uri fileUri);

    @Keep
    void onSelfieCamEnded();

}
