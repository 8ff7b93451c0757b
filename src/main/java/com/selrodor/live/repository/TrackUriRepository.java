/*
 * Resolves a demo track URI and a product track URI, each to a cached file, a fresh download or a
 * fallback, and delivers both together as TrackUris. getTracks starts two resolveUri lookups: one
 * falls back to a bundled raw resource and the other to a client-specific template URI. Both feed
 * a TrackMediator, which emits once both have arrived. The lookups run on the network executor,
 * and a file already in the cache skips the download.
 */
package com.selrodor.live.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selrodor.live.CUEResources.RawRes;
import com.selrodor.live.CUEResources.StringRes;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.IoUtils;
import com.selrodor.live.utils.media.ClientInfo;
import com.selrodor.live.utils.media.LightShow;

import java.io.File;
import java.util.Objects;

public class TrackUriRepository {

    /**
     * The application context is kept, so the repository holds no Activity.
     */
    private final Context appContext;
    private final Uri templateUri;
    private final Uri demoUri;

    public TrackUriRepository(Context context) {
        this.appContext = context.getApplicationContext();
        // The template string resource is formatted with the client id to build the product
        // fallback.
        this.templateUri = Uri.parse(appContext.getString(StringRes.cue_demo_track_template, ClientInfo.getClientId(appContext)));
        // Points at the raw demo_trigger resource inside this app's package.
        this.demoUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + RawRes.demo_trigger);
    }

    public LiveData<TrackUris> getTracks(String demoTrackName, String productTrackUrl) {
        TrackMediator mediator = new TrackMediator();
        // Example: an empty demo name and a product URL whose file is already cached yield the raw
        // demo URI and that file's URI.
        mediator.addDemoSource(resolveUri(demoTrackName, demoUri));
        mediator.addTrackSource(resolveUri(productTrackUrl, templateUri));
        return mediator;
    }

    private LiveData<Uri> resolveUri(final String name, final Uri fallback) {
        final MutableLiveData<Uri> result = new MutableLiveData<>();
        // An empty or null name resolves at once to the fallback, without using the executor.
        if (TextUtils.isEmpty(name)) {
            result.postValue(fallback);
            return result;
        }

        ExecutorProvider.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String cachePath = LightShow.getCachePath(appContext, name);
                File audioFile = new File(cachePath);
                Uri fileUri = Uri.fromFile(audioFile);

                // A file already at the cache path is used as it is, with no download.
                if (audioFile.exists()) {
                    result.postValue(fileUri);
                    return;
                }
                // A failed download posts the fallback, so every path posts exactly one URI.
                if (IoUtils.downloadToFile(name, audioFile)) {
                    result.postValue(fileUri);
                } else {
                    result.postValue(fallback);
                }
            }
        });

        return result;
    }

    /**
     * Builds TrackUris once both URIs are set; each source is removed after its first non-null
     * value.
     */
    private static class TrackMediator extends MediatorLiveData<TrackUris> {
        private Uri demoUri;
        private Uri trackUri;

        public void addDemoSource(final LiveData<Uri> source) {
            addSource(source, new Observer<Uri>() {
                @Override
                public void onChanged(Uri uri) {
                    if (uri != null) {
                        demoUri = uri;
                        // Removing the source here ignores any later values, so each URI is taken
                        // once.
                        removeSource(source);
                        emitIfReady();
                    }
                }
            });
        }

        public void addTrackSource(final LiveData<Uri> source) {
            addSource(source, new Observer<Uri>() {
                @Override
                public void onChanged(Uri uri) {
                    if (uri != null) {
                        trackUri = uri;
                        removeSource(source);
                        emitIfReady();
                    }
                }
            });
        }

        /**
         * Runs after each source delivers; only the call that finds both URIs set posts a value.
         */
        private void emitIfReady() {
            if (trackUri != null && demoUri != null) {
                postValue(new TrackUris(demoUri, trackUri));
            }
        }
    }

    /**
     * Holds the two resolved URIs; equals and hashCode compare both by value.
     */
    public static class TrackUris {

        private final Uri demoUri;
        private final Uri trackUri;

        TrackUris(Uri demoUri, Uri trackUri) {
            this.demoUri = demoUri;
            this.trackUri = trackUri;
        }

        public Uri getDemoUri() {
            return demoUri;
        }

        public Uri getTrackUri() {
            return trackUri;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TrackUris trackUris = (TrackUris) o;
            return Objects.equals(demoUri, trackUris.demoUri) &&
                    Objects.equals(trackUri, trackUris.trackUri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(demoUri, trackUri);
        }
    }
}
