package com.selrodor.engine.android_wrapper;

public final class R {

    private R() {
    }

}
