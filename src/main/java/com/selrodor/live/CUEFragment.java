/*
 * Hosts the CUE pages in a child container, builds the CUEController that runs the engine, and
 * reacts to tones from the shared tone view model. Each tone goes first to dispatchTiggerTone,
 * then to CUEFragmentManager, which returns a page to show or null. Every page change passes
 * through switchFragment, which marks the page's arguments and replaces the container under one
 * tag.
 */
package com.selrodor.live;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrodor.live.fragments.CUEInstructionsFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEMicPermissionsFragment;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

@Keep
public class CUEFragment extends Fragment implements CUEControllerHolder,
        CUEPermissionController {

    private static final String TAG = CUEFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Tag given to every page in the container; CUEFragmentManager looks up the current page by
     * it.
     */
    private static final String MAIN_FRAGMENT_TAG = "cue-main";

    private CUEController mCUEController;
    private CUEFragmentManager mCUEFragmentManager;

    private final Observer<CUETone> mToneObserver = new Observer<CUETone>() {
        @Override
        public void onChanged(CUETone cueTone) {
            if (cueTone != null) {
                triggerTone(cueTone);
            }
        }
    };

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = requireActivity();

        // Passing this fragment lets the controller show the permission page through
        // requestPermissions.
        mCUEController = new CUEController(activity, this);
        mCUEFragmentManager = new CUEFragmentManager(getChildFragmentManager(),
                MAIN_FRAGMENT_TAG);

        // The same activity-scoped view models that the controller uses, so both see one trigger
        // stream.
        CUEDataViewModel viewModel = ViewModelProviders.of(activity)
                .get(CUEDataViewModel.class);

        CUEViewModelFactory factory =
                new CUEViewModelFactory(viewModel);

        CUEToneViewModel toneViewModel = ViewModelProviders.of(activity, factory).get(
                CUEToneViewModel.class);
        LiveDataUtils.reObserve(toneViewModel.getTrigger(), activity,
                mToneObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(CUEResources.LayoutRes.cue_fragment_main,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        switchFragment(CUELightShowFragment.newInstance(), false);
    }

    @Override
    public void requestPermissions(String[] permissions) {
        // The requested permission list is not used; the microphone permission page is shown
        // instead.
        switchFragment(CUEMicPermissionsFragment.newInstance(), false);
    }

    @Override
    public void onPermissionsAccepted() {
        // The pages change only when startListening succeeds, which needs RECORD_AUDIO granted and
        // the engine set up.
        if (mCUEController.startListening()) {
            onEngineReady();
        }
    }

    public void onEngineReady() {
        switchFragment(CUELightShowFragment.newInstance());

        // The instructions go on the back stack above the fresh light show, so a back press
        // returns to it.
        switchFragment(CUEInstructionsFragment.newInstance(), true);
    }

    private void triggerTone(CUETone cueTone) {
        if (dispatchTiggerTone(cueTone)) {
            return;
        }

        // A tone arriving while the fragment is not added is dropped before the child fragment
        // manager is used.
        if (!isAdded()) {
            return;
        }

        Fragment fragment = mCUEFragmentManager.triggerTone(cueTone);
        if (fragment == null) {
            return;
        }

        // Selfie cam and trivia screens go on the back stack
        boolean addToBackStack =
                cueTone.getType() == CUETone.TONE_TYPE_ID_SELFIECAM
                        || cueTone.getType() == CUETone.TONE_TYPE_ID_TRIVIA;
        // Example: a trivia tone outside a running game yields the trivia instructions and adds a
        // back-stack entry. A light-show tone on another page yields a new light show with no
        // entry.
        switchFragment(fragment, addToBackStack);
    }

    public void switchFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    public void switchFragment(Fragment fragment, boolean addToBackStack) {
        // Existing arguments are reused, so values set by newInstance survive and only the
        // cue_launcher flag is added.
        Bundle args =
                fragment.getArguments() != null
                ? fragment.getArguments()
                : new Bundle(1);
        args.putBoolean("cue_launcher", true);
        fragment.setArguments(args);

        FragmentManager fm = getChildFragmentManager();
        SupportFragmentUtils.replaceFragment(fm,
                CUEResources.IdRes.cue_fragment_container, fragment,
                MAIN_FRAGMENT_TAG, addToBackStack);
    }

    @Override
    public void startToneListening() {
        mCUEController.startListening();
    }

    @Override
    public void stopToneListening() {
        mCUEController.stopListening();
    }

    /**
     * Subclasses return true to consume a tone before any page logic runs; the default lets every
     * tone through.
     */
    protected boolean dispatchTiggerTone(CUETone cueTone) {
        return false;
    }
}
