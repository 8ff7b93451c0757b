/*
 * Callbacks for a trivia game starting with a code, ending with whether feedback was shown, or
 * being canceled.
 */
package com.selrodor.live;

import android.support.annotation.Keep;

@Keep
public interface TriviaGameListener {

    @Keep
    void onTriviaGameStarted(String code);

    @Keep
    void onTriviaGameEnded(boolean feedbackDisplayed);

    @Keep
    void onTriviaGameCanceled();

}
