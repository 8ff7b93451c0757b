package com.selrodor.live.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.media.SelfieCam;

/**
 * Turns selfie-cam captures into photo files off the main thread. Each call returns its own
 * LiveData, which gets one value.
 */
public class MediaUriRepository {

    private static final long NAME_DELAY_MILLIS = 1000;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediaUriRepository(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Posts the Uri of the saved JPEG, or null if it could not be saved.
     */
    public LiveData<Uri> loadMediaUri(final CaptureData input) {
        final MutableLiveData<Uri> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                result.postValue(SelfieCam.saveJpegBytes(appContext, input.data, input.rotation));
            }
        });
        return result;
    }

    /**
     * Posts the request type with the Uri of the 4:5 photo the filter was drawn on.
     */
    public LiveData<Pair<String, Uri>> loadFilteredPhotoUri(final FilterRequest input) {
        final MutableLiveData<Pair<String, Uri>> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getDiskIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = SelfieCam.createFilteredPhoto(appContext, input.photo, input.filter, 4, 5);
                result.postValue(new Pair<>(input.type, uri));
            }
        });
        return result;
    }

    /**
     * Sets name on the main thread after NAME_DELAY_MILLIS.
     */
    public LiveData<String> loadAfterDelay(final String name) {
        final MutableLiveData<String> result = new MutableLiveData<>();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                result.setValue(name);
            }
        }, NAME_DELAY_MILLIS);
        return result;
    }

    /**
     * Captured JPEG bytes and the rotation to apply to them.
     */
    public static class CaptureData {
        final byte[] data;
        final int rotation;

        public CaptureData(byte[] data, int rotation) {
            this.data = data;
            this.rotation = rotation;
        }
    }

    /**
     * A photo to filter, the filter resource, and the type the result is tagged with.
     */
    public static class FilterRequest {
        final String type;
        final Uri photo;
        final String filter;

        public FilterRequest(String type, Uri photo, String filter) {
            this.type = type;
            this.photo = photo;
            this.filter = filter;
        }
    }
}
