package com.selrodor.live.fragments;

/**
 * Implemented by fragments that may consume a back press.
 */
public interface BackPressListener {

    /**
     * @return true if the back press was handled
     */
    boolean onBackPressed();
}
