/*
 * Classifies URL strings as bundled, image or audio. It also prefetches images through Fresco,
 * downloads files to the path LightShow.getCachePath gives, and maps bundle-prefixed names to
 * Android resource ids.
 */
package com.selrodor.live.utils.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selrodor.live.CUEResources;
import com.selrodor.live.utils.IoUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

public class MediaFiles {
    public static boolean isBundleFile(Context ctx, String urlspec) {
        if(TextUtils.isEmpty(urlspec)) {
            return false;
        }
        // A URL is bundled only if it starts with the cue_bundle_filename string. An empty or null
        // URL is never bundled.
        return urlspec.startsWith(ctx.getString(CUEResources.StringRes.cue_bundle_filename));
    }

    public static boolean isImageFile(String urlspec) {
        return !TextUtils.isEmpty(urlspec) &&
                hasExtension(urlspec, "gif", "png", "jpg", "jpeg");
    }

    public static boolean isAudioFile(String urlspec) {
        return !TextUtils.isEmpty(urlspec) &&
                hasExtension(urlspec,"wav", "mp3");
    }

    /**
     * Uses the same 1920x1920 resize as LightShow.loadImage, so the prefetched bitmap can serve
     * that later request. No caller context is passed.
     */
    public static void preloadImage(String urlspec) {
        Uri imageUri = Uri.parse(urlspec);
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(imageUri)
                .setResizeOptions(new ResizeOptions(1920, 1920))
                .build();
        Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, null);
    }

    /**
     * The target path matches the one LightShow.playFile reads. The result is whatever
     * IoUtils.downloadToFile reports.
     */
    public static boolean ensureDownloaded(Context ctx, String urlspec) {
        File file = new File(LightShow.getCachePath(ctx, urlspec));
        return IoUtils.downloadToFile(urlspec, file);
    }

    /**
     * Strips the bundle prefix, the extension and hyphens, then lowercases what is left. For
     * example, the prefix followed by "Intro-Song.mp3" becomes "introsong", looked up as defType.
     * Returns 0 when the prefix is absent, nothing follows it, there is no dot, or no such
     * resource exists.
     */
    public static int getResourceId(Context ctx, String urlspec, String defType) {
        if(TextUtils.isEmpty(urlspec)) {
            return 0;
        }
        String bundleName = ctx.getString(CUEResources.StringRes.cue_bundle_filename);
        if(!urlspec.startsWith(bundleName)) {
            return 0;
        }
        int index = urlspec.lastIndexOf(bundleName);
        urlspec = urlspec.substring(index + bundleName.length());
        if(urlspec.length() == 0) {
            return 0;
        }
        index = urlspec.lastIndexOf('.');
        if (index < 0) {
            return 0;
        }
        String name = urlspec.substring(0, index).toLowerCase().replace("-", "");
        return ctx.getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    /**
     * Only the last four characters are lowercased and tested, and no dot is required. So
     * "photo.JPEG" matches "jpeg", but "agif" also matches "gif". Strings of three characters or
     * fewer never match.
     */
    private static boolean hasExtension(String uri, String... exts) {
        if(uri.length() > 3) {
            String last = uri.substring(uri.length() - 4).toLowerCase();
            for (String ext : exts) {
                if (last.endsWith(ext)) {
                    return true;
                }
            }
        }
        return false;
    }
}
