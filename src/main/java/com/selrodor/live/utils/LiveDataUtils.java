/*
 * Helpers for registering LiveData observers.
 */
package com.selrodor.live.utils;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public class LiveDataUtils {
    @Keep
    public static <T> void reObserve(LiveData<T> ld, LifecycleOwner owner, Observer<T> observer) {
        // Removing first lets the observer move to a new owner, because LiveData.observe rejects
        // an observer already bound to a different owner.
        ld.removeObserver(observer);
        ld.observe(owner, observer);
    }

    @Keep
    public static <T> Observer<T> createDumbObserver() {
        return new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // dummy observer
            }
        };
    }

}
