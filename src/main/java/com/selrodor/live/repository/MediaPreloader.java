package com.selrodor.live.repository;

import android.content.Context;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.alert.LightCue;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.media.MediaFiles;

import java.util.List;

/**
 * Fetches the media of every light-show cue ahead of its show: images into Fresco's cache, audio
 * into the cache path that LightShow.playFile reads. Bundled files are skipped.
 */
public class MediaPreloader {

    private final Context context;

    public MediaPreloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void preloadMedia(CUEData cueData) {
        List<Alert> alerts = cueData.getLightShows();
        if (alerts == null) {
            return;
        }
        for (Alert alert : alerts) {
            for (LightCue cue : alert.getSortedLightShows()) {
                final String url = cue.getUrl();
                if (MediaFiles.isBundleFile(context, url)) {
                    continue;
                }
                if (MediaFiles.isImageFile(url)) {
                    MediaFiles.preloadImage(url);
                } else if (MediaFiles.isAudioFile(url)) {
                    ExecutorProvider.getInstance().getNetworkExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Downloads into the cache path unless the file is already there.
                            MediaFiles.ensureDownloaded(context, url);
                        }
                    });
                }
            }
        }
    }
}
