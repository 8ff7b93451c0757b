/*
 * Runs a light show in response to a tone. triggerTone records the tone, looks up its Alert in a
 * local copy of the data view model's map, and starts the show on the UI thread through the
 * light-show view model. That view model then emits schedule events, which mShowObserver turns
 * into cues through executeFlash: flashes, strobes, vibrations, image and color animations, track
 * playback, dialogs or links. A final event ends the show. mIsLightShowRunning gates the base tone
 * helpers, repeated start notifications and event handling, and end, cancel, back press and onStop
 * clear it. A track that could not start at once is held in mMp3ToPlayFlash until the track status
 * reports its URL as true.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;

import com.selrodor.live.CUEResources;
import com.selrodor.live.LightShowListener;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.repository.PlaybackScheduler;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.alert.LightCue;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.media.LightShow;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUELightShowViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

abstract class BaseLightShowFragment extends BaseCameraFragment {

    private static final boolean DEBUG = false;
    private static final String TAG = "BaseLightShowFragment";

    /**
     * Tone of the current or pending show; triggerTone sets it, end and cancel clear it, and
     * getToneId() returns it so the map observer can retry a pending tone.
     */
    private String mTone = null;
    private Alert mLightShow = null;
    private boolean mIsLightShowRunning = false;
    /**
     * Track cue whose playTrack call returned null; mLightShowsAudioObserver plays it once the
     * track status reports this cue's URL with true.
     */
    private LightCue mMp3ToPlayFlash = null;


    private View mLightShowBackground;
    private SimpleDraweeView mLightShowImageForeground;
    private CUELightShowViewModel mLightShowViewModel;
    private CUEToneViewModel mToneViewModel;
    private MediaPlayer mMediaPlayer;
    private LightShowListener mListener;

    @Override
    protected boolean allowToneHandler() {
        // Ties the base class's tone helpers to the running flag, so they take effect only while a
        // show is running.
        return mIsLightShowRunning;
    }

    /**
     * cueData is not read; an empty or null tone gives null, and so does a tone missing from the
     * map, which gotTrigger treats as nothing to start.
     */
    Alert getLightShowByTone(@NonNull final CUEData cueData,
                             @NonNull final Map<String, Alert> lightShows,
                             @NonNull final String tone) {
        if (TextUtils.isEmpty(tone)) {
            return null;
        }

        return lightShows.get(tone);
    }

    @Override
    protected String getToneId() {
        // Replaces the argument-based lookup of the base class: the tone comes only from
        // triggerTone, so this is null before any trigger and again after a show ends or is
        // canceled.
        return mTone;
    }

    @Override
    public boolean onBackPressed() {
        // While a show runs, back cancels it and consumes the event instead of passing it on.
        if (mIsLightShowRunning) {
            onLightshowCanceled();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is an optional listener; without it the start, end and cancel
        // notifications are skipped.
        if (context instanceof LightShowListener)
            mListener = (LightShowListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLightShowBackground = view.findViewById(CUEResources.IdRes.light_show_color_background);
        mLightShowImageForeground = view.findViewById(CUEResources.IdRes.light_show_image_foreground);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);

        //init view models
        mLightShowViewModel = ViewModelProviders.of(requireActivity()).get(CUELightShowViewModel.class);
        // Three observers are attached: schedule events drive the running show, the light-show map
        // lets a pending tone start, and the track status starts a deferred track.
        LiveData<PlaybackScheduler.ScheduleEvent> lightResult = mLightShowViewModel.getLightResult();

        LiveDataUtils.reObserve(lightResult, this, mShowObserver);
        CUEDataViewModel cueDataViewModel = getCueDataViewModel();

        LiveData<Map<String, Alert>> lightShows = cueDataViewModel.getLightShowMaps();
        LiveDataUtils.reObserve(lightShows, this, mLightShowsObserver);

        LiveData<Pair<String, Boolean>> trackStatus = cueDataViewModel.getTrackStatus();
        LiveDataUtils.reObserve(trackStatus, this, mLightShowsAudioObserver);

        // The tone view model is built through a factory given the data view model, and
        // executeFlash feeds it tones from type 32 cues.
        CUEViewModelFactory factory = new CUEViewModelFactory(cueDataViewModel);
        mToneViewModel = ViewModelProviders.of(requireActivity(), factory).get(CUEToneViewModel.class);
    }

    @Override
    public void onStop() {
        // On stop a running show is canceled, with its media, flash and views reset; when no show
        // runs the cancel does nothing.
        onLightshowCanceled();
        super.onStop();
    }

    /**
     * A show that ended on its own leaves its media player to onStop's cancel, which then does
     * nothing, so it is released here.
     */
    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }

    protected Alert getLightShow() {
        return mLightShow;
    }

    protected boolean checkPermissions() {
        final int checkAudioPermission = requireActivity().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        final int checkCameraPermission = requireActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA);

        // If either permission is denied, both are requested and this returns false.
        if (checkAudioPermission == PackageManager.PERMISSION_DENIED
                || checkCameraPermission == PackageManager.PERMISSION_DENIED) {
            getPermissionController().requestPermissions(CAPTURE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * May be called from any thread; gotTrigger moves the actual show start onto the UI thread.
     */
    public void triggerTone(@NonNull final String tone) {
        mTone = tone;
        gotTrigger(mTone);
    }

    private void gotTrigger(final String toneID) {
        // A trigger that arrives before the fragment is added, or before onActivityCreated has set
        // the data view model, is dropped here, but mTone keeps the tone so the map observer can
        // start it later.
        if (!isAdded()) {
            return;
        }

        CUEDataViewModel cueDataViewModel = getCueDataViewModel();
        if (cueDataViewModel == null) {
            return;
        }

        // mLightShows starts empty and is filled only by mLightShowsObserver, so a tone that
        // arrives before the map finds nothing and waits for the next map update.
        final Alert lightShow = getLightShowByTone(cueDataViewModel.getCueData().getValue(), mLightShows, toneID);
        if (lightShow != null) {
            Activity activity = requireActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initiateLightShow(lightShow);
                }
            });
        }
    }

    protected void onLightShowStarted(Alert lightShow) {
        // Only the flag and the listener call are guarded: on a repeated trigger,
        // initiateLightShow has already stored and requested the show before this returns.
        if (mIsLightShowRunning) {
            return;
        }

        stopToneListening();

        mIsLightShowRunning = true;
        if (mListener != null) {
            mListener.onLightShowStarted(lightShow.getTriggerId());
        }
    }

    /**
     * Ending stops the flash and clears the tone, so a later map update does not replay the show.
     * Unlike cancel, it leaves the media player, the background and the foreground as they are.
     */
    protected void onLightShowEnded(Alert lightShow) {
        if (!mIsLightShowRunning) return;
        mIsLightShowRunning = false;
        mTone = null;

        if (mListener != null)
            mListener.onLightShowEnded();

        if (isAdded()) {
            getCameraController().stopFlash();
        }
    }

    @CallSuper
    protected void onLightshowCanceled() {
        // Cancel on an idle fragment is a no-op, which lets onStop call it unconditionally.
        if (!mIsLightShowRunning) return;
        mIsLightShowRunning = false;
        releaseLightShow();

        if (mListener != null)
            mListener.onLightShowCanceled();

    }

    private void initiateLightShow(Alert lightShow) {
        // The show is stored before it is requested, so getLightShow() already returns it when its
        // events arrive.
        mLightShow = lightShow;
        mLightShowViewModel.requestLightShow(lightShow);
        onLightShowStarted(lightShow);


    }

    /**
     * executes single flash in a lightShow
     *
     * @param lightCue flash info to execute
     * @return true if the flash type was handled
     */
    protected synchronized boolean executeFlash(Alert alert, LightCue lightCue) {
        // Cues that arrive while the fragment is not visible are skipped and reported as
        // unhandled; synchronized makes concurrent callers run their cues one at a time on this
        // fragment.
        if (!isVisible())
            return false;

        short type = lightCue.getType();
        Context context = requireContext();
        CameraController cameraController = getCameraController();
        String url = lightCue.getUrl();
        // Each cue type maps to one action and unknown types return false; types 16 and 17
        // prefetch the image and then fall into the empty type 18 case, so all three return true.
        switch (type) {

            case 3:
                LightShow.vibrate(context);
                break;

            case 0:
                cameraController.flashFor(lightCue.getDurationMillis());
                break;

            case 1:
                cameraController.strobe(0, lightCue.getDurationMillis(), 50);
                break;

            case 4:
                LightShow.vibrate(context);
                cameraController.flashFor(lightCue.getDurationMillis());
                break;

            case 7:
                LightShow.fadeView(mLightShowImageForeground, lightCue.getDurationMillis(), true);
                break;

            case 8:
                LightShow.fadeView(mLightShowImageForeground, lightCue.getDurationMillis(), false);
                break;

            case 5:
                LightShow.animateColors(mLightShowBackground, lightCue);
                break;

            case 12:
            case 13:
                LightShow.loadImage(mLightShowImageForeground, lightCue);
                break;

            case 35:
                cameraController.flashOn();
                break;

            case 36:
                cameraController.flashOff();
                break;

            case 16:
            case 17:
                LightShow.prefetchImage(context, lightCue.getUrl());

            case 18:
                break;

            case 43:
                // Types 43 and 44 both push a non-empty cue URL to the data view model as the demo
                // URL; 44 also plays the track.
                if (!TextUtils.isEmpty(url)) {
                    getCueDataViewModel().setDemoUrl(url);
                }
                break;

            case 40:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(lightCue.getUrl()));
                requireContext().startActivity(intent);
                break;

            case 37:
                cameraController.strobe(0, 100, 50);
                break;

            case 38:
                cameraController.stopStrobe();
                break;

            case 44:
                if (!TextUtils.isEmpty(url)) {
                    getCueDataViewModel().setDemoUrl(url);
                }

                // Any earlier player is released first, so at most one track plays at a time; a
                // null result keeps the cue for mLightShowsAudioObserver to retry.
                releaseMediaPlayer();
                mMediaPlayer = LightShow.playTrack(requireContext(), lightCue);
                if (mMediaPlayer == null) {
                    mMp3ToPlayFlash = lightCue;
                }
                break;

            case 42: {
                if (!TextUtils.isEmpty(url)) {
                    LightShow.buildAlertDialog(requireContext(), lightCue, alert);
                }
                break;
            }

            case 31:
                LightShow.showImage(mLightShowImageForeground, lightCue);
                break;

            case 32: {
                String geoFencedTone = lightCue.getExt();
                // The cue's ext value is fed back to the tone view model as a new tone, but only
                // when it is not empty.
                if (!TextUtils.isEmpty(geoFencedTone)) {
                    mToneViewModel.processTone(geoFencedTone);
                }
                break;
            }

            default:
                return false;
        }
        return true;
    }

    private void releaseMediaPlayer() {
        // The field is nulled after release, so a second call does nothing.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * releases the light show and resumes tone listening
     */
    protected void releaseLightShow() {

        // Clearing the tone stops the map observer from restarting this show, and clearing the
        // deferred cue stops a later track report from playing it.
        mTone = null;
        mMp3ToPlayFlash = null;

        // The view model is told to stop the schedule before the media, flash and views are reset.
        mLightShowViewModel.stopLightShow();

        releaseMediaPlayer();

        getCameraController().stopFlash();
        // Restores the background to the main color and clears the foreground image, undoing what
        // color and image cues left on screen.
        mLightShowBackground.setBackgroundColor(ContextCompat.getColor(requireContext(), CUEResources.ColorRes.kmain));
        mLightShowImageForeground.setImageResource(0);
        startToneListening();
    }

    @Override
    protected int getCameraType() {
        // -1 is not the Integer.MIN_VALUE skip value, so onStart and the surface callback do set
        // up the camera.
        return -1;
    }

    @Override
    protected boolean isToneRequired() {
        // Only the base getToneId reads this, and it is overridden here to return mTone.
        return false;
    }

    private final Observer<PlaybackScheduler.ScheduleEvent> mShowObserver = new Observer<PlaybackScheduler.ScheduleEvent>() {
        @Override
        public void onChanged(@Nullable PlaybackScheduler.ScheduleEvent scheduleEvent) {
            if (scheduleEvent == null) {
                return;
            }

            // Events that arrive after an end or a cancel are ignored, because the running flag is
            // already cleared.
            if (!mIsLightShowRunning) {
                return;
            }

            // A light event carries a cue item to play, and an end event ends the show. Other types
            // are ignored.
            switch (scheduleEvent.getType()) {
                case PlaybackScheduler.ScheduleEvent.TYPE_LIGHT: {
                    if (scheduleEvent.getItem() != null) {
                        executeFlash(scheduleEvent.getCue(), scheduleEvent.getItem());
                    }
                    break;
                }
                case PlaybackScheduler.ScheduleEvent.TYPE_END: {
                    onLightShowEnded(scheduleEvent.getCue());
                    break;
                }
            }
        }
    };

    private final Observer<Map<String, Alert>> mLightShowsObserver = new Observer<Map<String, Alert>>() {
        @Override
        public void onChanged(Map<String, Alert> alertMap) {
            if (alertMap == null) {
                return;
            }

            // The local copy is replaced wholesale; then a pending tone set by triggerTone before
            // the map held it is retried, but only when both permissions are granted, and
            // checkPermissions requests them otherwise.
            mLightShows.clear();
            mLightShows.putAll(alertMap);

            String toneId = getToneId();
            if (checkPermissions() && !TextUtils.isEmpty(toneId)) {
                triggerTone(toneId);
            }
        }
    };

    private final Observer<Pair<String, Boolean>> mLightShowsAudioObserver = new Observer<Pair<String, Boolean>>() {
        @Override
        public void onChanged(@Nullable Pair<String, Boolean> pair) {
            // Only a true status counts; a null pair, a null flag or a false flag is ignored.
            if (pair == null || pair.second == null || !pair.second) {
                return;
            }

            // The deferred cue is cleared after it plays, so a repeated status for the same URL
            // does not restart it.
            if (mMp3ToPlayFlash != null && mMp3ToPlayFlash.getUrl().equals(pair.first)) {
                releaseMediaPlayer();
                mMediaPlayer = LightShow.playTrack(requireContext(), mMp3ToPlayFlash);
                mMp3ToPlayFlash = null;
            }
        }
    };

    /**
     * Local tone-to-Alert map; mLightShowsObserver is its only writer and gotTrigger its reader.
     */
    private final Map<String, Alert> mLightShows = new HashMap<>();
}
