/*
 * Drives the tone-listening engine for one activity by setting up the Wrapper singleton from
 * downloaded CUE data, or from a built-in config, and starting or stopping listening as the
 * owner's lifecycle moves. It registers itself as a lifecycle observer. ON_CREATE wires it to the
 * activity-scoped view models, ON_START requests listening and sets the tone source again, and
 * ON_STOP requests a stop. Start and stop requests are debounced through one Handler, and two
 * flags keep a pending request apart from a running engine.
 */
package com.selrodor.live;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.selrodor.engine.android_wrapper.Wrapper;
import com.selrodor.live.config.StringPair;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.media.ClientInfo;
import com.selrodor.live.utils.media.SoundEffects;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;
import com.facebook.drawee.backends.pipeline.Fresco;

@Keep
public class CUEController implements LifecycleObserver {

    private static final String TAG = CUEController.class.getSimpleName();

    private static final boolean DEBUG = false;
    /**
     * Milliseconds that a start or stop request waits on the handler; a newer request within this
     * window replaces the older one.
     */
    private static final int LISTENING_ACTION_DELAY = 50;

    private static final String[] CAPTURE_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    // Engine configurations used when the downloaded data provides none
    private static final String kDefaultEngineConfig = "{\"name\" : \"trigger--28-jul-2018\",\"GENERATOR+DECODER\" : \"comment\",\"fs_fft\" : 48000,\"gridOrder\" : 9,\"minFreq\" : 17500,\"maxFreq\" : 19500,\"nOnes\" : 5,\"nBits\" : 11,\"tonesPerTrigger\" : 3,\"GENERATOR\" : \"comment\",\"fs_gen\" : 48000,\"tone_volume\" : 0.8,\"duration_ms\" : 100,\"silence_ms\" : 200,\"ramp_ms\" : 50,\"DECODER\" : \"comment\",\"fftOrder\" : 11,\"overlap\" : 4,\"avgHistory\" : 4,\"windowBeta\" : 8.0,\"ratioThreshold\" : 0.8,\"ratioThresh_falsePos\" : 0.8,\"framesConsecRequired\" : 5}";
    private static final String kMultiTrackEngineConfig = "{\"name\" : \"trigger--28-jul-2018\",\"GENERATOR+DECODER\" : \"comment\",\"fs_fft\" : 48000,\"gridOrder\" : 9,\"minFreq\" : 17500,\"maxFreq\" : 19500,\"nOnes\" : 5,\"nBits\" : 11,\"tonesPerTrigger\" : 1,\"GENERATOR\" : \"comment\",\"fs_gen\" : 48000,\"tone_volume\" : 0.8,\"duration_ms\" : 400,\"silence_ms\" : 200,\"ramp_ms\" : 50,\"DECODER\" : \"comment\",\"fftOrder\" : 11,\"overlap\" : 4,\"avgHistory\" : 4,\"windowBeta\" : 8.0,\"ratioThreshold\" : 0.8,\"ratioThresh_falsePos\" : 0.8,\"framesConsecRequired\" : 5}";

    /**
     * Process-wide, so the executor, sound effects and optional Fresco setup run once however many
     * controllers are built.
     */
    private static boolean sIsInitialized;

    private final Context mContext;
    private final FragmentActivity mOwner;
    private final LifecycleOwner mLifecycleOwner;
    private final CUEPermissionController mPermissionController;

    private CUEDataViewModel mViewModel;

    /**
     * Requested stays true from a successful startListening until stopListening, even before the
     * delayed start has run. Started is true only between the delayed start and the delayed stop
     * actually running.
     */
    private boolean isListeningRequested = false;
    private boolean isListeningStarted = false;

    private final Handler mListeningHandler = new Handler();

    private final Runnable mStartListeningAction = new Runnable() {
        @Override
        public void run() {
            Wrapper.getInstance().startListening();
            isListeningStarted = true;
        }
    };

    private final Runnable mStopListeningAction = new Runnable() {
        @Override
        public void run() {
            // Keeps a stop with no prior start, or a second stop, from reaching the engine.
            if (isListeningStarted) {
                Wrapper.getInstance().stopListening();
                isListeningStarted = false;
            }
        }
    };

    private final Observer<Boolean> mDownloadDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean downloadData) {
            if (downloadData != null) {
                mViewModel.setTriggerFlag(downloadData);
            }
        }
    };

    private final Observer<CUEData> mCueDataObserver = new Observer<CUEData>() {
        @Override
        public void onChanged(CUEData cueData) {
            if (cueData != null) {
                onCueDataUpdate(cueData);
            }

            // Runs even for null data, where setupEngine falls back to a built-in config. Setup
            // also stops the engine, so listening is restarted below when it was requested or
            // running.
            setupEngine(mContext, cueData);

            if (isListening()) {
                startListening();
            }
        }
    };

    @Keep
    public CUEController(
            FragmentActivity owner,
            CUEPermissionController permissionController) {
        Context appContext = owner.getApplicationContext();
        init(appContext);

        this.mContext = appContext;
        this.mOwner = owner;
        this.mLifecycleOwner = owner;
        this.mPermissionController = permissionController;

        // Adding the observer replays the events the owner has already passed. onCreated, and
        // onStart when the owner is started, therefore run during this call, and mViewModel is set
        // before the constructor returns.
        mLifecycleOwner.getLifecycle().addObserver(this);
    }

    private static void init(Context context) {
        if (sIsInitialized) {
            return;
        }

        ExecutorProvider.init();
        SoundEffects.load(context);

        // Fresco is initialised only when the resource string parses as true, ignoring case; any
        // other text skips it.
        if (Boolean.parseBoolean(context.getString(
                CUEResources.StringRes.cue_use_fresco))) {
            Fresco.initialize(context);
        }

        sIsInitialized = true;
    }

    /**
     * Returns false in two cases: when the permission is missing, after asking the permission
     * controller, and when the engine still reports no setup after configuring.
     */
    private boolean setupEngine(Context context, CUEData cueData) {
        if (!checkPermissions()) {
            Log.e(TAG, "CUE Engine Setup Failure: RECORD_AUDIO "
                    + "Permission Not Granted");
            mPermissionController.requestPermissions(CAPTURE_PERMISSIONS);
            return false;
        }

        Wrapper instance = Wrapper.getInstance();
        instance.stopListening();

        String engineConfig =
                cueData != null
                        ? cueData.getEngineConfig()
                        : null;
        // A config from the data wins. A missing config or null data picks the default constant or
        // the multi-track constant, depending on the client.
        if (engineConfig == null) {
            boolean isDefaultClient = ClientInfo.isDefaultClient(context);
            engineConfig =
                    isDefaultClient
                            ? kDefaultEngineConfig
                            : kMultiTrackEngineConfig;
        }

        instance.setupWithConfig(context, engineConfig, "");

        if (!instance.isSetup()) {
            Log.e(TAG, "CUE Engine Setup Failure");
            return false;
        }

        return true;
    }

    /**
     * Returns false without asking for permission when RECORD_AUDIO is missing, unlike
     * setupEngine. Otherwise it records the request, sets the engine up from the current
     * view-model data if needed, and schedules the start 50 ms later.
     */
    @Keep
    public boolean startListening() {
        if (!checkPermissions()) {
            return false;
        }

        isListeningRequested = true;

        if (!Wrapper.getInstance().isSetup()) {
            CUEData cueData = mViewModel.getCueData().getValue();
            boolean isSetup = setupEngine(mContext, cueData);
            if (!isSetup) {
                return false;
            }
        }

        mListeningHandler.removeCallbacksAndMessages(null);
        mListeningHandler.postDelayed(mStartListeningAction,
                LISTENING_ACTION_DELAY);

        return true;
    }

    @Keep
    public void stopListening() {
        // The flag drops at once, so a data update arriving before the delayed stop restarts
        // listening only if the engine is still marked started.
        isListeningRequested = false;

        mListeningHandler.removeCallbacksAndMessages(null);
        mListeningHandler.postDelayed(mStopListeningAction,
                LISTENING_ACTION_DELAY);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreated() {
        // Scoped to the activity, so CUEFragment and this controller share one data view model.
        mViewModel = ViewModelProviders.of(mOwner).get(CUEDataViewModel.class);

        LiveDataUtils.reObserve(mViewModel.getCueData(), mLifecycleOwner,
                mCueDataObserver);
        LiveDataUtils.reObserve(mViewModel.getToneAvailable(), mLifecycleOwner,
                mDownloadDataObserver);

        {
            CUEViewModelFactory factory =
                    new CUEViewModelFactory(mViewModel);

            CUEToneViewModel toneViewModel = ViewModelProviders.of(mOwner, factory).get(
                    CUEToneViewModel.class);
            // A do-nothing observer on the tone trigger, tied to the owner, keeps that stream
            // observed from here. The fragment attaches the observer that acts on tones.
            LiveDataUtils.reObserve(toneViewModel.getTrigger(), mLifecycleOwner,
                    LiveDataUtils.createDumbObserver());
        }

        mViewModel.setTriggerFlag(true);

        StringPair urlPair = new StringPair(
                ClientInfo.getShareUrl(mContext),
                mContext.getString(CUEResources.StringRes.kDataJSONFile));
        mViewModel.setToneSource(urlPair);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        startListening();

        StringPair urlPair = new StringPair(
                ClientInfo.getShareUrl(mContext),
                mContext.getString(CUEResources.StringRes.kDataJSONFile));
        // The same URL pair is set on every start, so on the first start it is set both in
        // onCreated and here.
        mViewModel.setToneSource(urlPair);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        stopListening();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        mLifecycleOwner.getLifecycle().removeObserver(this);
    }

    private boolean isListening() {
        return isListeningRequested || isListeningStarted;
    }

    private boolean checkPermissions() {
        return mContext.checkCallingOrSelfPermission(
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When both demo URLs are non-empty, the track URL is set second and is the value left. Empty
     * or null URLs leave the demo URL unchanged.
     */
    private void onCueDataUpdate(CUEData cueData) {
        if (!TextUtils.isEmpty(cueData.getDemoTriggerUrl())) {
            mViewModel.setDemoUrl(cueData.getDemoTriggerUrl());
        }

        if (!TextUtils.isEmpty(cueData.getDemoTrackUrl())) {
            mViewModel.setDemoUrl(cueData.getDemoTrackUrl());
        }
    }
}
