/*
 * Base for fragments that drive the device camera and show its preview on a TextureView. onAttach
 * fetches the host's permission controller and tone controller holder, and the tone listening of
 * that holder is paused on attach and resumed on detach whenever the subclass's allowToneHandler()
 * permits it. The camera controller is put into the subclass's camera type in onStart and released
 * in onStop, and the preview is attached once the TextureView's surface becomes available.
 * Subclasses supply the camera type, where Integer.MIN_VALUE skips both camera steps, and decide
 * whether the tone id argument read by getToneId() is mandatory.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.CUEResources;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;

abstract class BaseCameraFragment extends BaseCueFragment implements TextureView.SurfaceTextureListener {

    private static final boolean DEBUG = false;
    private static final String TAG = "CUECameraFragment";

    /**
     * Record-audio and camera permissions, which subclasses request together as one set before
     * capture.
     */
    protected static final String[] CAPTURE_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private CUEPermissionController mPermissionController;
    private CUEDataViewModel mCueDataViewModel;
    /**
     * Created with the fragment and kept for its whole life: onStop releases it and the next
     * onStart sets its mode again, so the same instance is reused across start and stop cycles.
     */
    private CameraController mCameraController = new CameraController();
    private CUEControllerHolder mCueControllerHolder;

    /**
     * Both tone helpers consult allowToneHandler() on every call, so the subclass decides each
     * time whether this fragment touches the shared holder; mCueControllerHolder is assigned in
     * onAttach, so these helpers must only run after attach.
     */
    protected void startToneListening() {
        if (allowToneHandler()) {
            mCueControllerHolder.startToneListening();
        }
    }

    protected void stopToneListening() {
        if (allowToneHandler()) {
            mCueControllerHolder.stopToneListening();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both listeners are resolved from the host through SupportFragmentUtils.getListener, and
        // the holder has to be set before stopToneListening below uses it.
        mPermissionController = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
        mCueControllerHolder = SupportFragmentUtils.getListener(this, CUEControllerHolder.class);
        // Pauses the holder's tone listening while this fragment is attached, and onDetach resumes
        // it, each only when allowToneHandler() returns true at that moment.
        stopToneListening();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        startToneListening();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The listener is set only when the layout has a TextureView with this id; without one,
        // onSurfaceTextureAvailable is never called, so setPreview never runs and only a warning
        // is logged.
        TextureView textureView = view.findViewById(CUEResources.IdRes.cue_texture_view);
        if (textureView != null) {
            textureView.setSurfaceTextureListener(this);
        } else {
            Log.w(TAG, "Fail to get TextureView by R.id.cue_texture_view ID");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so all fragments of that activity share this view model;
        // getCueDataViewModel() returns null until this line has run.
        mCueDataViewModel = ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();

        int cameraType = getCameraType();
        // Integer.MIN_VALUE means no camera for this subclass; onSurfaceTextureAvailable checks
        // the same value, so no preview is set either.
        if (cameraType == Integer.MIN_VALUE) {
            return;
        }

        try {
            mCameraController.setMode(requireContext(), cameraType);
        } catch (RuntimeException e) {
            // A RuntimeException from setMode is logged and shown as the generic error, and the
            // fragment carries on without a configured camera.
            Log.e(TAG, "Could not initialize camera");
            displayGenericErrorMessage();
        }
    }

    @Override
    public void onStop() {
        // Strobe and flash are switched off before the controller is released; the next onStart
        // sets the mode again.
        mCameraController.stopStrobe();
        mCameraController.flashOff();
        mCameraController.release();
        super.onStop();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        int cameraType = getCameraType();
        if (cameraType == Integer.MIN_VALUE) {
            return;
        }

        Activity activity = requireActivity();
        // The current display rotation is handed to the controller along with the surface and its
        // size.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        mCameraController.setPreview(surface, width, height, rotation);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the surface after this callback, since
        // nothing here keeps a reference to it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    protected CUEDataViewModel getCueDataViewModel() {
        return mCueDataViewModel;
    }

    protected CameraController getCameraController() {
        return mCameraController;
    }

    protected CUEPermissionController getPermissionController() {
        return mPermissionController;
    }

    protected String getToneId() {
        Bundle arguments = getArguments();
        // With a required tone, a missing Bundle throws IllegalStateException and a missing tone
        // id throws IllegalArgumentException; when not required, either absence just gives null.
        if (isToneRequired()) {
            if (arguments == null) {
                throw new IllegalStateException("Missed mandatory argument tone_id");
            }

            String toneId = arguments.getString(BUNDLE_ARG_TONE_ID);
            if (toneId == null) {
                throw new IllegalArgumentException("tone_id shouldn't be null");
            }

            return toneId;
        } else {
            return arguments != null ? arguments.getString(BUNDLE_ARG_TONE_ID) : null;
        }
    }

    protected abstract boolean isToneRequired();

    protected abstract boolean allowToneHandler();

    /**
     * Integer.MIN_VALUE disables camera setup in onStart and onSurfaceTextureAvailable; any other
     * value goes to CameraController.setMode unchanged.
     */
    protected abstract int getCameraType();

}
