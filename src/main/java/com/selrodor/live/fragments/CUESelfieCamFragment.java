/*
 * Runs a timed front-camera selfie flow for the message that matches the fragment's tone id, taken
 * from a map supplied by the shared data view model. When the map arrives and capture permissions
 * are held, the message sets the title and bottom image, starts the preview, waits its delay,
 * counts down its duration and then captures on a disk IO thread. Captured bytes go to the
 * fragment's view model, which reports back a photo Uri. Once that image is drawn, the layout
 * moves into an edit mode with a looping filter strip and save, retake and share controls. Save
 * and share both upload through the view model, and the tagged result picks gallery save or share;
 * a later name result arms a one-time forward to a URL on the next resume after a stop.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.SnapHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.selrodor.live.CUEResources.IdRes;
import com.selrodor.live.CUEResources.LayoutRes;
import com.selrodor.live.CUEResources.StringRes;
import com.selrodor.live.SelfieCamListener;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.analytics.AnalyticsTracker;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.photo.CueMessage;
import com.selrodor.live.model.photo.FilterMap;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.media.MediaFiles;
import com.selrodor.live.utils.media.SelfieCam;
import com.selrodor.live.view.AutoFitTextureView;
import com.selrodor.live.viewmodel.CUESelfieCamViewModel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the camera controller's picture callback, so the controller reports the shutter
 * moment and the captured bytes back to onShutter and onPictureTaken.
 */
@Keep
public class CUESelfieCamFragment extends BaseCameraFragment
        implements CameraController.PictureCallback {

    private static final String TAG = "CUESelfieCamFragment";
    private static final boolean DEBUG = false;

    /**
     * Tags sent with each upload and read back as the first item of the upload result pair, which
     * picks the share branch or the save branch in mPictureObserver.
     */
    private static final String PICTURE_TYPE_SHARE = "share";
    private static final String PICTURE_TYPE_SAVE = "save";

    /**
     * Request code used only when the fragment itself asks for permissions (the save path);
     * REQUEST_SHARE is handed to the share helper.
     */
    private static final int REQUEST_PERMISSIONS = 4;
    private static final int REQUEST_SHARE = 5;

    /**
     * Checked before each save; a missing grant stops the save and triggers the fragment's own
     * permission request.
     */
    private static final String[] SAVE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Passed to the texture view in onCreateView as a 4 by 5 width to height ratio.
     */
    private static final int CAMERA_ASPECT_RATION_WIDTH = 4;
    private static final int CAMERA_ASPECT_RATION_HEIGHT = 5;

    /**
     * The countdown after a retake lasts 5000 ms, starting at "5.0" and updated every 100 ms, so
     * the text changes in tenths of a second.
     */
    private static final int RETAKE_PREPARE_DURATION = 5000;
    private static final int COUNT_DOWN_INTERVAL = 100;
    private static final int SHUTTER_ANIMATION_DURATION = 1000;
    /**
     * Used for each of the two edit-mode steps, the slide up and then the filters fade-in, which
     * run one after the other for about 600 ms in total.
     */
    private static final long TRANSITION_DURATION = 300;

    private SelfieCamListener mListener;

    private View mRootContainer;
    private View mCameraLayout;
    private TextView mTitleView;
    private AutoFitTextureView mCameraView;
    private TextView mCountDownView;
    private SimpleDraweeView mBottomImageView;
    private SimpleDraweeView mSelfieCamImage;
    private ViewStub mFiltersStub;
    private View mFiltersLayout;
    private RecyclerView mFiltersList;
    private SimpleDraweeView mFilterImage;
    /**
     * Filled once by inflateFiltersLayout with the save icon, save text, retake icon, retake text
     * and share button, matching the capacity of 5. Retake disables them and a new photo enables
     * them again.
     */
    private final List<View> mFilterLayoutControls = new ArrayList<>(5);

    private CountDownTimer mCountDownTimer;
    /**
     * Delayed start of the countdown. It is null before any message starts and after it has run.
     * resetCountDown removes it from the handler but keeps the reference, so onResume can post it
     * again.
     */
    private Runnable mPendingCountDown;
    /**
     * Bound to the main looper, so the delayed countdown start and the timer it creates run on the
     * UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Current captured photo. Null means none yet, and takePicture only captures while it is null,
     * which is why retake clears it.
     */
    private Uri mPhoto;
    private Uri mResult;

    private CUESelfieCamViewModel mSelfieCamViewModel;
    /**
     * Latest copy of the data view model's map, keyed by tone id and replaced as a whole on each
     * update.
     */
    private final Map<String, CueMessage> mSelfieCamMap = new HashMap<>();
    /**
     * Message currently running. Set only in initiateSelfieCam and read by onResume, forwardTo and
     * the share and save branches.
     */
    private CueMessage mSelfieCam;

    /**
     * Source of the filter overlay now shown. It is sent with each upload and lets
     * onFilterSelected skip reloading the same source while scrolling.
     */
    private String mLastUsedSource;

    /**
     * Set by a non-null name result and cleared by forwardTo, so each name result leads to at most
     * one forward.
     */
    private boolean mForwardingEnabled;
    /**
     * True between onStop and the next onResume. Forwarding is only attempted on a resume that
     * follows a stop.
     */
    private boolean mLeftToShare;

    private SnapHelper mSnapHelper;
    /**
     * Rebuilt for each started message; it is attached to the list only when the filters layout is
     * first inflated.
     */
    private FiltersAdapter mFiltersAdapter;
    private View mShutterView;

    @Keep
    public static CUESelfieCamFragment newInstance(String toneId) {
        if (toneId == null) {
            throw new IllegalArgumentException("toneId shouldn't be null");
        }
        CUESelfieCamFragment fragment = new CUESelfieCamFragment();
        Bundle args = new Bundle(2);
        args.putString(BUNDLE_ARG_TONE_ID, toneId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept only when the host activity implements the listener. Every use is null-checked, so
        // other hosts simply get no callbacks.
        if (context instanceof SelfieCamListener) {
            mListener = (SelfieCamListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so no callback reaches an activity after detach.
        mListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the views used later. The filters layout stays a ViewStub until the first photo
        // reaches edit mode.
        View view = inflater.inflate(LayoutRes.cue_fragment_selfie_cam, container, false);
        mRootContainer = view;
        mCameraLayout = view.findViewById(IdRes.selfie_cam_camera_layout);
        mTitleView = view.findViewById(IdRes.selfie_cam_title_view);
        mCameraView = view.findViewById(IdRes.cue_texture_view);
        mCountDownView = view.findViewById(IdRes.selfie_cam_count_down_view);
        mBottomImageView = view.findViewById(IdRes.selfie_cam_bottom_image_view);
        mFiltersStub = view.findViewById(IdRes.selfie_cam_filters_stub);
        mFilterImage = view.findViewById(IdRes.selfie_cam_filters_image);
        mSelfieCamImage = view.findViewById(IdRes.selfie_cam_image);
        mShutterView = view.findViewById(IdRes.selfie_cam_shutter_view);
        mCameraView.setAspectRatio(CAMERA_ASPECT_RATION_WIDTH, CAMERA_ASPECT_RATION_HEIGHT);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to this fragment. Four streams are observed with the fragment
        // as owner: photo Uri, upload result pair, name result, and the message map from the
        // shared data view model.
        mSelfieCamViewModel = ViewModelProviders.of(this).get(CUESelfieCamViewModel.class);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getPhotoUri(), this, mPhotoObserver);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getUploadResult(), this, mPictureObserver);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getNameResult(), this, mShareObserver);
        LiveDataUtils.reObserve(getCueDataViewModel().getSelfieCamMaps(), this, mDataObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks capture permissions on every resume. When one is missing, the permission
        // controller is asked; the result is not used here.
        checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false);

        // Forwards only when a stop came first, a name result armed forwarding, and a message is
        // running.
        if (mLeftToShare && mForwardingEnabled && mSelfieCam != null) {
            forwardTo();
        }

        // Cleared whether or not forwarding ran, so only the resume right after a stop can
        // forward.
        mLeftToShare = false;

        // A countdown held back by onStop waits the message's delay again, on a running preview.
        if (mPendingCountDown != null) {
            getCameraController().startPreview();
            // mSelfieCam is set here, because mPendingCountDown is only created in startSelfieCam,
            // which runs after mSelfieCam has been set.
            mMainHandler.postDelayed(mPendingCountDown, mSelfieCam.getDelayMillis());
        }
    }

    @Override
    public void onStop() {
        // Cancels a running countdown, and holds back one still in its delay until onResume, so no
        // picture is taken while the fragment is stopped.
        resetCountDown();
        // Marks the stop so the next onResume may forward.
        mLeftToShare = true;
        super.onStop();
    }

    /**
     * Returns true only when every listed permission is granted, and true for an empty array.
     * After the first denial the && stops further checks. When a permission is missing, it is
     * requested either through the fragment itself with REQUEST_PERMISSIONS or through the
     * permission controller. Throws when the fragment is not attached.
     */
    private boolean checkShouldShowPermissionsFragment(String[] permissions, boolean requestFromAcitvity) {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Not attached to activity");
        }
        boolean result = true;
        for (String permission : permissions) {
            result = result && activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (!result) {
            if (requestFromAcitvity) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
            } else {
                getPermissionController().requestPermissions(permissions);
            }
        }
        return result;
    }

    /**
     * Hooks the base camera fragment reads: the tone handler is allowed, the front camera is used,
     * and a tone id is required.
     */
    @Override
    protected boolean allowToneHandler() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    private void gotTone(String toneId) {
        // Ignores calls made while the fragment is not added. A null or empty tone id starts
        // nothing.
        if (!isAdded()) {
            return;
        }
        if (!TextUtils.isEmpty(toneId)) {
            initiateSelfieCam(toneId);
        }
    }

    private void initiateSelfieCam(String toneId) {
        // Unknown tone ids are ignored, and so is a key mapped to null.
        if (!mSelfieCamMap.containsKey(toneId)) {
            return;
        }
        mSelfieCam = mSelfieCamMap.get(toneId);
        if (mSelfieCam != null) {
            startSelfieCam(mSelfieCam);
        }
    }

    @Override
    public void onShutter() {
        // The overlay starts fully opaque, fades to transparent over one second on a hardware
        // layer, and is hidden when the fade ends.
        mShutterView.setVisibility(View.VISIBLE);
        mShutterView.setAlpha(1f);
        mShutterView.animate()
                .alpha(0)
                .withLayer()
                .setDuration(SHUTTER_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mShutterView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onPictureTaken(byte[] data, int degrees) {
        // Hands the bytes and rotation to the view model. The resulting photo Uri comes back
        // through mPhotoObserver.
        mSelfieCamViewModel.submitCapture(data, degrees);
    }

    private void startSelfieCam(final CueMessage request) {
        // Order matters: report analytics and the listener first, stop any running countdown, set
        // the title and bottom image, start the preview, build this message's filter adapter, show
        // the full duration, and only then post the delayed countdown. For example, a 3000 ms
        // duration first shows "3.0".
        AnalyticsTracker.send(requireContext(), new AnalyticsEvent.Builder("selfie_cam")
                .put("trigger", request.getCueTrigger())
                .build());
        if (mListener != null) {
            mListener.onSelfieCamStarted(request.getCueTrigger());
        }
        resetCountDown();
        mTitleView.setText(request.getTitleText());
        final String bottomImageUrl = request.getBottomImageUrl();
        if (TextUtils.isEmpty(bottomImageUrl)) {
            // An empty URL clears the bottom image instead of keeping the previous message's
            // image.
            mBottomImageView.setImageResource(0);
        } else {
            // The URL is first tried as the name of a drawable resource. A positive id uses the
            // bundled drawable; otherwise the string is loaded as an image URI.
            int resId = MediaFiles.getResourceId(requireContext(), bottomImageUrl, "drawable");
            if (resId > 0) {
                mBottomImageView.setImageResource(resId);
            } else {
                mBottomImageView.setImageURI(bottomImageUrl);
            }
        }
        getCameraController().startPreview();

        // A tapped filter item is scrolled smoothly into the snap position, and the scroll
        // listener then selects it.
        mFiltersAdapter = new FiltersAdapter(
                requireContext(),
                request,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollToFilterPosition(v, true);
                    }
                });

        mCountDownView.setText(formatCountDownText(request.getDurationMillis()));
        mCountDownView.setVisibility(View.VISIBLE);

        // The runnable clears its own reference first, so onResume will not post it again once it
        // has run.
        mPendingCountDown = new Runnable() {
            @Override
            public void run() {
                mPendingCountDown = null;
                startCountDown(request.getDurationMillis());
            }
        };
        mMainHandler.postDelayed(mPendingCountDown, request.getDelayMillis());
    }

    /**
     * Makes the filter strip look endless by reporting Integer.MAX_VALUE items and mapping each
     * position to filterNames at position modulo the name count. The names are the filter map's
     * keys, plus an optional no-filter label at the end. The list needs at least one name, because
     * every lookup divides by its size.
     */
    private static class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterViewHolder> {

        private final List<String> filterNames;
        private final FilterMap filterSet;
        private final LayoutInflater inflater;
        private final View.OnClickListener clickListener;
        private final boolean hasNoFilterOption;

        private FiltersAdapter(Context context,
                               CueMessage selfieCam,
                               View.OnClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.clickListener = clickListener;
            hasNoFilterOption = selfieCam.hasNoFilterOption();
            filterSet = selfieCam.getFilters();
            // Copies the keys into a list so positions can be indexed. The order follows what
            // getKeys returns.
            filterNames = new ArrayList<>(filterSet.getKeys());

            if (hasNoFilterOption) {
                // Add empty filter option
                filterNames.add(context.getString(StringRes.selfie_cam_no_filter));
            }
        }

        /**
         * Starts near the middle so the user can scroll far either way. The middle is rounded down
         * to the first name, and with a no-filter option moves back one to the label. Example: 4
         * entries gives 2147483647 / 2 = 1073741823; subtracting 1073741823 % 4 = 3 gives
         * 1073741820, and minus 1 gives 1073741819, which maps to index 3, the label.
         */
        int getInitialPosition() {
            int middle = getItemCount() / 2;
            return middle - middle % filterNames.size() - (hasNoFilterOption ? 1 : 0);
        }

        String getSourceAt(int position) {
            // Maps a position to its name, then the name to its source through the filter map.
            String filterName = getFilterNameAt(position);
            return filterSet.getValue(filterName);
        }

        String getFilterNameAt(int position) {
            return filterNames.get(position % filterNames.size());
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(
                    LayoutRes.cue_li_selfie_cam_filter_text,
                    parent,
                    false);
            // Every item shares one listener, which gets the tapped view and passes it to
            // scrollToFilterPosition.
            view.setOnClickListener(clickListener);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            holder.label.setText(getFilterNameAt(position));
        }

        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        static class FilterViewHolder extends RecyclerView.ViewHolder {

            private final TextView label;

            FilterViewHolder(View itemView) {
                super(itemView);
                // The item layout's root must be a TextView for this cast.
                label = (TextView) itemView;
            }
        }
    }

    private void sharePicture() {
        // Does nothing without a photo. The upload is tagged as share, and its result arrives in
        // mPictureObserver.
        if (mPhoto == null) {
            return;
        }
        mSelfieCamViewModel.submitUpload(PICTURE_TYPE_SHARE, mPhoto, mLastUsedSource);
    }

    private void retakePhoto() {
        // Disables the edit controls and clears the photo so the next countdown can capture again.
        // It then shows the texture view and sets up the front camera preview again with the
        // view's current size and the display rotation. The new photo re-enables the controls, and
        // transitToEditMode takes its early return because the filters layout already exists.
        for (View view : mFilterLayoutControls) {
            view.setEnabled(false);
        }
        mPhoto = null;
        mSelfieCamImage.setVisibility(View.GONE);
        mCameraView.setVisibility(View.VISIBLE);
        final CameraController controller = getCameraController();
        controller.setMode(requireContext(), Camera.CameraInfo.CAMERA_FACING_FRONT);
        int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        controller.setPreview(
                mCameraView.getSurfaceTexture(),
                mCameraView.getWidth(),
                mCameraView.getHeight(),
                rotation);
        controller.startPreview();
        startCountDown(RETAKE_PREPARE_DURATION);
    }

    private void savePicture() {
        // When storage permission is missing, the fragment requests it and returns without
        // uploading.
        if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) {
            return;
        }
        if (mPhoto == null) {
            return;
        }
        mSelfieCamViewModel.submitUpload(PICTURE_TYPE_SAVE, mPhoto, mLastUsedSource);
    }

    private void forwardTo() {
        // Works on a local copy of the current message. Forwarding is disarmed even when the
        // message has no URL.
        final CueMessage request = mSelfieCam;
        if (request == null) {
            return;
        }
        mForwardingEnabled = false;
        @Nullable
        final String url = request.getForwardingUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String title = request.getForwardingTitle();
        final String body = request.getForwardingBody();
        // If either a title or a body is present, a dialog with an open button asks first;
        // otherwise the URL opens at once.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(body)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(StringRes.selfie_cam_forwarding_dialog_open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SelfieCam.openUrl(requireContext(), url);
                        }
                    })
                    .show();
        } else {
            SelfieCam.openUrl(requireContext(), url);
        }
    }

    private void onPhotoReady(Uri photo) {
        mPhoto = photo;
        // Edit mode starts from Fresco's final-image callback, so the layout only changes once the
        // photo is actually shown.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(mPhoto)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        transitToEditMode();
                    }
                })
                .build();
        mSelfieCamImage.setVisibility(View.VISIBLE);
        mSelfieCamImage.setController(controller);

        // On the first photo the control list is still empty, so nothing changes here; after a
        // retake it re-enables the five controls.
        for (View view : mFilterLayoutControls) {
            view.setEnabled(true);
        }
    }

    private void startCountDown(long durationMillis) {
        // Resets first so only one timer runs at a time.
        resetCountDown();
        mCountDownView.setVisibility(View.VISIBLE);
        mCountDownTimer = new CountDownTimer(durationMillis, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCountDownView.setText(formatCountDownText(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                mCountDownView.setVisibility(View.GONE);
                // Capture is started on the disk IO executor rather than the main thread;
                // takePicture then skips it if a photo already exists.
                ExecutorProvider.getInstance().getDiskIoExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        takePicture();
                    }
                });
            }
        }.start();
    }

    private void resetCountDown() {
        // Removes the pending delayed start and cancels any running timer, but keeps the
        // mPendingCountDown reference for onResume.
        mMainHandler.removeCallbacks(mPendingCountDown);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownView.setVisibility(View.GONE);
    }

    @SuppressLint("DefaultLocale")
    private static String formatCountDownText(long millis) {
        // Shows seconds with one decimal, for example 1500 as "1.5". It uses the default locale,
        // so the decimal separator can be a comma.
        return String.format("%.1f", millis / 1000f);
    }

    private void takePicture() {
        // Runs on the disk IO thread. The picture callback returns to this fragment.
        if (mPhoto == null) {
            // We don't have photo yet
            getCameraController().takePicture(this);
        }
    }

    private void displayPictureSavedMessage(Uri uri) {
        // A null Uri means the gallery save failed and gives a short generic error. Otherwise a
        // long snackbar offers an action that opens the saved image.
        if (uri == null) {
            final String message = getString(StringRes.cue_generic_error_message);
            Snackbar.make(mRootContainer, message, Snackbar.LENGTH_SHORT).show();
        } else {
            final String message = getString(StringRes.selfie_cam_open_saved_message);
            Snackbar.make(mRootContainer, message, Snackbar.LENGTH_LONG)
                    .setAction(StringRes.selfie_cam_open_saved_picture, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SelfieCam.viewImage(mRootContainer.getContext(), uri);
                        }
                    })
                    .show();
        }
    }

    /**
     * Runs from the image callback in onPhotoReady. On a retake the filters layout already exists,
     * so only the camera view is hidden and closed and the slide/fade sequence is skipped.
     */
    private void transitToEditMode() {
        // Hide camera view
        mCameraView.setVisibility(View.GONE);
        if (mFiltersLayout != null) {
            getCameraController().closeCamera();
            return;
        }

        // The camera layout slides up by the title's height. After the slide, the title and bottom
        // image are hidden, the translation is reset, and the filters layout is inflated and faded
        // in. The camera is closed only after that fade ends.
        int translateYby = mTitleView.getHeight();

        mCameraLayout.animate()
                .translationY(-translateYby)
                .setDuration(TRANSITION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBottomImageView.setVisibility(View.GONE);
                        mTitleView.setVisibility(View.GONE);
                        mCameraLayout.setTranslationY(0);

                        inflateFiltersLayout();
                        mFiltersLayout.animate()
                                .alpha(1)
                                .setDuration(TRANSITION_DURATION)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        getCameraController().closeCamera();
                                    }
                                })
                                .start();
                    }
                })
                .start();
        // Fades the bottom image out at the same time as the slide.
        mBottomImageView.animate()
                .alpha(0)
                .setDuration(TRANSITION_DURATION)
                .start();
    }

    private void inflateFiltersLayout() {
        // Inflates only once; later photos reuse the same layout, listeners and adapter.
        if (mFiltersLayout != null) {
            return;
        }
        mFiltersLayout = mFiltersStub.inflate();
        // Starts fully transparent so transitToEditMode can fade it in.
        mFiltersLayout.setAlpha(0);
        mFiltersList = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_recycler_view);

        // Icon and text share one listener, so tapping either one saves.
        final View.OnClickListener clickSave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePicture();
            }
        };
        View saveIcon = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_save_icon);
        saveIcon.setOnClickListener(clickSave);
        View saveText = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_save_text);
        saveText.setOnClickListener(clickSave);

        final View.OnClickListener clickRetake = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retakePhoto();
            }
        };
        View retakeIcon = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_retake_icon);
        retakeIcon.setOnClickListener(clickRetake);
        View retakeText = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_retake_text);
        retakeText.setOnClickListener(clickRetake);

        View shareButton = mFiltersLayout.findViewById(IdRes.selfie_cam_filters_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePicture();
            }
        });

        mFilterLayoutControls.add(saveIcon);
        mFilterLayoutControls.add(saveText);
        mFilterLayoutControls.add(retakeIcon);
        mFilterLayoutControls.add(retakeText);
        mFilterLayoutControls.add(shareButton);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext(),
                RecyclerView.HORIZONTAL, false);
        mFiltersList.setLayoutManager(layoutManager);
        // Add snap helper
        mSnapHelper = new LinearSnapHelper();
        mSnapHelper.attachToRecyclerView(mFiltersList);
        mFiltersList.setAdapter(mFiltersAdapter);

        // Jumps to the initial position without animation. Once layout has run, the view at that
        // position exists and is snapped into place, and the listener removes itself so this runs
        // once.
        final int initialPosition = mFiltersAdapter.getInitialPosition();
        mFiltersList.scrollToPosition(initialPosition);
        ViewTreeObserver observer = mFiltersList.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final View child = layoutManager.findViewByPosition(initialPosition);
                scrollToFilterPosition(child, false);
                observer.removeOnGlobalLayoutListener(this);
            }
        });

        mFiltersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // On every scroll, the view the snap helper would snap to becomes the selected
                // filter. onFilterSelected returns early while the source stays the same.
                View view = mSnapHelper.findSnapView(layoutManager);
                final int position = mFiltersList.getChildAdapterPosition(view);
                onFilterSelected(position);
            }
        });
    }

    private void onFilterSelected(int position) {
        final String source = mFiltersAdapter.getSourceAt(position);
        // Skips reloading when the source matches the one already shown.
        if (mLastUsedSource != null && mLastUsedSource.equals(source)) {
            // Same source attached
            return;
        }
        // A null or empty source clears and hides the overlay and stores null as the last source.
        if (TextUtils.isEmpty(source)) {
            // No source required
            mFilterImage.setImageResource(0);
            mFilterImage.setVisibility(View.GONE);

        } else {
            // Same lookup as the bottom image: a drawable named by the source if one exists,
            // otherwise the source loaded as a URI.
            int resId = MediaFiles.getResourceId(requireContext(), source, "drawable");
            if (resId > 0) {
                mFilterImage.setImageResource(resId);
            } else {
                mFilterImage.setImageURI(source);
            }
            mFilterImage.setVisibility(View.VISIBLE);
        }
        mLastUsedSource = source;
    }

    private void scrollToFilterPosition(View view, boolean smooth) {
        final RecyclerView.LayoutManager layoutManager = mFiltersList.getLayoutManager();
        // Asks the snap helper how far the view is from the snap point and scrolls by that
        // distance. A null result scrolls nothing. Taps scroll smoothly; the initial placement
        // scrolls at once.
        final int[] scrollTo = mSnapHelper.calculateDistanceToFinalSnap(layoutManager, view);
        if (scrollTo == null) {
            return;
        }

        if (smooth) {
            mFiltersList.smoothScrollBy(scrollTo[0], scrollTo[1]);
        } else {
            mFiltersList.scrollBy(scrollTo[0], scrollTo[1]);
        }

    }

    private final Observer<Map<String, CueMessage>> mDataObserver = new Observer<Map<String, CueMessage>>() {
        @Override
        public void onChanged(@Nullable Map<String, CueMessage> value) {
            // Null maps are ignored. Each non-null map replaces the local copy as a whole.
            if (value == null) {
                return;
            }

            mSelfieCamMap.clear();
            mSelfieCamMap.putAll(value);

            // The message only starts when capture permissions are already held; otherwise the
            // permission controller is asked instead.
            if (checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false)) {
                gotTone(getToneId());
            }
        }
    };

    private final Observer<Uri> mPhotoObserver = new Observer<Uri>() {
        @Override
        public void onChanged(@Nullable Uri value) {
            // Null values and updates that arrive while detached are ignored.
            if (value == null) {
                return;
            }

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            mPhoto = value;
            onPhotoReady(value);
        }
    };

    private final Observer<String> mShareObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable String value) {
            if (value == null) {
                return;
            }

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Any non-null name result arms forwarding, which runs on the next resume after a
            // stop.
            mForwardingEnabled = true;
        }
    };

    private final Observer<Pair<String, Uri>> mPictureObserver =
            new Observer<Pair<String, Uri>>() {
                @Override
                public void onChanged(@Nullable Pair<String, Uri> resultPair) {
                    // The pair holds the type tag first and the uploaded Uri second. If either is
                    // null, or the tag is unknown, nothing happens.
                    if (resultPair == null) {
                        return;
                    }
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    String flag = resultPair.first;
                    if (flag == null) {
                        return;
                    }
                    if (resultPair.second == null) {
                        return;
                    }

                    switch (flag) {
                        case PICTURE_TYPE_SHARE:
                            // Starts sharing with the message's share text and REQUEST_SHARE. It
                            // then submits the forwarding URL as a name, whose result arms
                            // forwarding, and reports the share result to the listener.
                            mResult = SelfieCam.shareImage(CUESelfieCamFragment.this,
                                    resultPair.second, "", mSelfieCam.getShareText(), REQUEST_SHARE);
                            // Submit name
                            mSelfieCamViewModel.submitName(mSelfieCam.getForwardingUrl());
                            if (mListener != null) {
                                mListener.onSelfieCamResult(mResult);
                            }
                            break;
                        case PICTURE_TYPE_SAVE:
                            // Saves to the gallery and shows the saved or error snackbar,
                            // depending on whether a Uri came back.
                            mResult = SelfieCam.saveToGallery(activity, resultPair.second, "", mSelfieCam.getShareText());
                            displayPictureSavedMessage(mResult);
                            break;
                    }
                }
            };
}
