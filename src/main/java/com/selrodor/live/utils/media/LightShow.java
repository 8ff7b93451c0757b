/*
 * Static helpers that play a light cue: they show an image, fade the background to a colour chosen
 * at random from the cue's probabilities, vibrate, show an alert, and play audio. Bundled content
 * is found through MediaFiles.getResourceId, and a zero id sends images to Fresco URL loading and
 * audio to files under getCachePath. playFile only plays what was already written to that path,
 * for example by MediaFiles.ensureDownloaded, which uses the same getCachePath. Every MediaPlayer
 * that is returned releases itself when playback completes.
 */
package com.selrodor.live.utils.media;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.selrodor.live.CUEResources;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.alert.CueColors;
import com.selrodor.live.model.alert.LightCue;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.IoUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

public class LightShow {

    public static String getCachePath(Context context, String urlspec) {
        String filename = urlspec.replaceAll("[^a-zA-Z0-9]", "_").toLowerCase();
        return context.getFilesDir() + "/" + filename;
    }

    public static void vibrate(Context ctx) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrate for 500 milliseconds
            vibrator.vibrate(500);
        }
    }

    /**
     * A bundled drawable is set immediately with no fade. Any other URL goes through Fresco in
     * loadImage.
     */
    public static void showImage(SimpleDraweeView sdv, LightCue cue) {
        int id = MediaFiles.getResourceId(sdv.getContext(), cue.getUrl(), "drawable");
        if (id != 0) {
            sdv.setImageResource(id);
        } else {
            loadImage(sdv, cue);
        }
    }

    /**
     * An empty URL returns before the view is made visible. If parsing or building the request
     * throws, the error is logged and the view stays visible with its previous controller.
     */
    public static void loadImage(SimpleDraweeView sdv, LightCue cue) {
        final String urlspec = cue.getUrl();
        if (TextUtils.isEmpty(urlspec)) return;

        sdv.setVisibility(View.VISIBLE);

        BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable animatable) {
                // Once the final image arrives, the view starts transparent and fades to opaque
                // over the cue's duration.
                sdv.setAlpha(0f);
                sdv.animate()
                        .alpha(1f)
                        .setDuration(cue.getDurationMillis())
                        .start();
            }
        };
        try {
            Uri uri = Uri.parse(urlspec);

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(sdv.getContext().getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .build();

            // Decoding is capped at 1920x1920. MediaFiles.preloadImage uses the same cap.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(1920, 1920))
                    .build();

            // Passing the old controller lets Fresco reuse it. Animated images are not
            // auto-played.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(sdv.getController())
                    .setAutoPlayAnimations(false)
                    .setControllerListener(listener)
                    .build();

            sdv.setHierarchy(hierarchy);
            sdv.setController(controller);
        } catch (Exception e) {
            Log.e("LightShowUtils",
                    "Fail to animate image: " + urlspec, e);
        }
    }

    /**
     * Returns null when the title, body, button text or cue URL is missing, so callers must check.
     * The dialog is built and shown here.
     */
    public static AlertDialog buildAlertDialog(Context context, final LightCue cue, Alert alert) {
        if (alert.getAlertTitle() == null ||
                alert.getAlertBody() == null ||
                alert.getAlertButtonTitle() == null ||
                cue.getUrl() == null) return null;

        return new AlertDialog.Builder(context)
                .setTitle(alert.getAlertTitle())
                .setMessage(alert.getAlertBody())
                .setPositiveButton(alert.getAlertButtonTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button opens the cue URL in whatever app handles
                        // ACTION_VIEW.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cue.getUrl()));
                        context.startActivity(browserIntent);
                    }
                })
                .show();
    }

    /**
     * dice is uniform in [0,1). With secondary 0.3, tertiary 0.2 and a non-zero tertiary colour, a
     * dice of 0.1 picks secondary, 0.4 picks tertiary and 0.7 picks primary. When the secondary
     * probability is 0 and the tertiary probability or colour is 0, no branch animates and the
     * background is left unchanged. Null colours return before anything happens.
     */
    public static void animateColors(View view, LightCue cue) {
        long durationMillis = cue.getDurationMillis();

        // The seed is the current millisecond, so two calls in the same millisecond roll the same
        // dice.
        Random rand = new Random(System.currentTimeMillis());

        float dice = rand.nextFloat();
        CueColors colors = cue.getColors();
        if (colors == null) return;

        float secondaryProbability = cue.getSecondaryProb();
        float tertiaryProbability = cue.getTertiaryProb();

        int primary = colors.getPrimaryColor();

        if ((secondaryProbability == 0f) && (tertiaryProbability == 0f)) { // primary
            animateBackground(view, primary, durationMillis);
        } else {
            int secondary = colors.getSecondaryColor();
            int tertiary = colors.getTertiaryColor();
            // A tertiary colour of 0 falls through to the two-colour branch.
            if ((tertiaryProbability != 0) && (tertiary != 0)) { // primary, secondary, tertiary
                if (dice < (tertiaryProbability + secondaryProbability)) {
                    if (dice < secondaryProbability) { // secondary
                        animateBackground(view, secondary, durationMillis);
                    } else { // tertiary
                        animateBackground(view, tertiary, durationMillis);
                    }
                } else { // primary
                    animateBackground(view, primary, durationMillis);
                }
            } else { // primary, secondary
                if (secondaryProbability != 0f) {
                    if (dice < (secondaryProbability)) { // secondary
                        animateBackground(view, secondary, durationMillis);
                    } else { // primary
                        animateBackground(view, primary, durationMillis);
                    }
                }
            }
        }
    }

    /**
     * The animation starts from the current solid background colour. Any other background type, or
     * no background, starts from the kmain colour resource. ObjectAnimator drives the view's
     * setBackgroundColor through the "backgroundColor" property, and ArgbEvaluator blends each
     * channel.
     */
    public static void animateBackground(View view, int color, long durationMillis) {
        int defaultBackgroundColor = ContextCompat.getColor(view.getContext(), CUEResources.ColorRes.kmain);
        // Обрабатываем case когда есть бекграунд! При команде backgroundColor
        Drawable currentBackground = view.getBackground();
        int currentBackgroundColor;
        if (currentBackground != null && currentBackground instanceof ColorDrawable) {
            currentBackgroundColor = ((ColorDrawable) view.getBackground()).getColor();
        } else {
            currentBackgroundColor = defaultBackgroundColor;
        }
        ObjectAnimator animator = ObjectAnimator.ofObject(view,
                "backgroundColor",
                new ArgbEvaluator(),
                currentBackgroundColor,
                color);
        animator.setDuration(durationMillis);
        animator.start();
    }

    /**
     * This is a view animation, so the view's alpha property itself does not change. setFillAfter
     * keeps the end opacity visible after the animation ends.
     */
    public static void fadeView(SimpleDraweeView view, long durationMillis, boolean fadeIn) {
        final AlphaAnimation alpha = new AlphaAnimation(fadeIn ? 0F : 1F, fadeIn ? 1F : 0F);
        alpha.setDuration(durationMillis);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }

    /**
     * A bundled raw resource plays at once. A non-empty URL plays from its cached file. An empty
     * URL logs a warning and returns null.
     */
    public static MediaPlayer playTrack(Context ctx, LightCue lightCue) {
        String urlspec = lightCue.getUrl();
        int id = MediaFiles.getResourceId(ctx, urlspec, "raw");
        if (id != 0) {
            return playRaw(ctx, id, getVolumeOrDefault(lightCue));
        } else if (!TextUtils.isEmpty(urlspec)) {
            return playFile(ctx, urlspec, getVolumeOrDefault(lightCue));
        } else {
            Log.w("LightShowUtils", "Play MP3 skipped: " + urlspec);
        }
        return null;
    }

    /**
     * Volumes in (0, 1] are kept, and anything else becomes 0.8: 0.5 stays 0.5, while 0 or 1.5
     * become 0.8.
     */
    private static float getVolumeOrDefault(LightCue lightCue) {
        float minVolume = 0.f;
        float maxVolume = 1.f;
        return (lightCue.getVolume() > minVolume && lightCue.getVolume() <= maxVolume) ?
                lightCue.getVolume() :
                0.8f;
    }

    /**
     * Returns the player while it is still preparing, and playback starts in onPrepared. A missing
     * cache file returns null without creating a player. A null volume plays at 0.8.
     */
    public static MediaPlayer playFile(Context ctx, String urlspec, Float volume) {
        FileInputStream inputStream = null;
        MediaPlayer created = null;
        try {
            File audioFile = new File(LightShow.getCachePath(ctx, urlspec));
            if (!audioFile.exists()) {
                Log.w("LightShowUtils",
                        "Fail to play track: " + urlspec + " File is not ready");
                return null;
            }

            final MediaPlayer mediaPlayer = created = new MediaPlayer();
            inputStream = new FileInputStream(audioFile.getPath());

            // MediaPlayer does not keep ownership of this descriptor, so closing the stream in the
            // finally block after this call is allowed.
            mediaPlayer.setDataSource(inputStream.getFD());
            if (volume != null) {
                mediaPlayer.setVolume(volume, volume);
            } else {
                mediaPlayer.setVolume(0.8f, 0.8f);
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.w("LightShowUtils",
                            "Fail to play track: " + urlspec + " Error code=" + what + " Extra=" + extra);
                    // Returning false makes MediaPlayer call the completion listener, which
                    // releases the player after an error too.
                    return false;
                }
            });
            mediaPlayer.prepareAsync();

            return mediaPlayer;
        } catch (Exception e) {
            Log.w("LightShowUtils", "Fail to load media player: " + urlspec, e);
            if (created != null) {
                created.release();
            }
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * MediaPlayer.create returns null when it fails. The resulting NullPointerException on
     * setVolume is caught and turned into a null return.
     */
    public static MediaPlayer playRaw(Context ctx, int rawId, float volume) {
        try {
            final MediaPlayer mediaPlayer = MediaPlayer.create(ctx, rawId);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.w("LightShowUtils",
                            "Fail to play track: " + rawId + " Error code=" + what + " Extra=" + extra);
                    return false;
                }
            });
            // MediaPlayer.create() returns an already prepared player
            mediaPlayer.start();

            return mediaPlayer;
        } catch (Exception e) {
            Log.w("LightShowUtils", "Fail to load media player: " + rawId, e);
        }
        return null;
    }

    /**
     * Bundled drawables are skipped. Other URLs are parsed and prefetched into Fresco's bitmap
     * cache on the network executor, with ctx passed as the caller context. Parse or request
     * failures are only logged.
     */
    public static void prefetchImage(final Context ctx, final String url) {
        if (0 != MediaFiles.getResourceId(ctx, url, "drawable")) return;

        ExecutorProvider.getInstance().getNetworkExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        ImageRequest imageRequest;
                        try {
                            imageRequest = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(url))
                                    .build();

                            Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, ctx);
                        } catch (Exception e) {
                            Log.e("LightShowUtils",
                                    "Fail to parse url: " + url);
                        }
                    }
                }
        );
    }
}
