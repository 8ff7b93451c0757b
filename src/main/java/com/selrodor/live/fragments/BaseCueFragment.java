/*
 * Base fragment that pins its host AppCompatActivity to portrait while attached, installs the
 * view's toolbar as the support action bar, and listens to an activity-scoped CUEDataViewModel. On
 * attach it saves the activity's requested orientation and forces portrait. On detach it restores
 * that value and drops the activity reference. Once the activity is created it observes tone
 * availability and cue data: a null CUEData or an explicit false shows a short Snackbar error, and
 * non-null data goes to the onCUEDataUpdate hook. Subclasses supply the title, the data hook and
 * back handling, and every @CallSuper override must call through because later steps read the
 * stored activity.
 */
package com.selrodor.live.fragments;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;

public abstract class BaseCueFragment extends Fragment implements BackPressListener {

    public static final String BUNDLE_ARG_CUE_LAUNCHER = "cue_launcher";

    protected static final String BUNDLE_ARG_TONE_ID = "tone_id";
    protected static final String BUNDLE_ARG_TRIGGER_TIMESTAMP = "trigger.timestamp";

    private AppCompatActivity mActivity;
    /**
     * Orientation the activity had requested before onAttach, put back in onDetach so that
     * detaching this fragment undoes the forced portrait.
     */
    private int mRequestedOrientation;

    private final Observer<CUEData> mCueDataObserver = new Observer<CUEData>() {
        @Override
        public void onChanged(@Nullable final CUEData data) {
            // A null value is treated as a failed load: the user sees the generic error and
            // subclasses get no update.
            if (data != null) {
                onCUEDataUpdate(data);
            } else {
                displayGenericErrorMessage();
            }
        }
    };

    private final Observer<Boolean> mDownloadDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(@Nullable final Boolean data) {
            // Only an explicit false reports an error; null (no value yet) and true are both
            // ignored.
            if (data != null && !data) {
                displayGenericErrorMessage();
            }
        }
    };

    @StringRes
    protected int getTitle() {
        return R.string.cue_app_name;
    }

    @CallSuper
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host is not an AppCompatActivity, so every
        // host must extend it.
        mActivity = (AppCompatActivity)context;

        // Force the activity to use only the portrait orientation
        mRequestedOrientation = mActivity.getRequestedOrientation();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @CallSuper
    @Override
    public void onDetach() {
        // Return the activity to its previously requested orientation
        mActivity.setRequestedOrientation(mRequestedOrientation);
        // After this, onResume and initToolbar would throw on the null reference, so they rely on
        // running only while attached.
        mActivity = null;

        super.onDetach();
    }

    @CallSuper
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ViewModel is scoped to the activity, so all fragments in the same activity share one
        // CUEDataViewModel and its data.
        final CUEDataViewModel cueDataVM = ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class);
        LiveDataUtils.reObserve(cueDataVM.getToneAvailable(), this, mDownloadDataObserver);
        LiveDataUtils.reObserve(cueDataVM.getCueData(), this, mCueDataObserver);
    }

    @CallSuper
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initToolbar(view);
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // The title is set here rather than in onViewCreated, so it is applied again each time
        // this fragment resumes.
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
        }
    }

    protected void initToolbar(@NonNull final View view) {
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Each fragment installs the toolbar from its own layout, which therefore needs a view
        // with id toolbar. The up indicator below is added only when the launcher flag is set.
        mActivity.setSupportActionBar(toolbar);

        if (!hasCueLauncher())
            return;

        final ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The menu icon replaces the default up arrow and is tinted by multiplying its pixels
            // with colorPrimaryDark.
            Drawable menuIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_menu_light);
            if (menuIcon != null) {
                menuIcon.setColorFilter(ContextCompat.getColor(requireContext(),
                        R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
            } else {
                // Retry loading the icon if the first attempt failed
                menuIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_menu_light);
            }
            actionBar.setHomeAsUpIndicator(menuIcon);
        }
    }

    protected boolean hasCueLauncher() {
        final Bundle args = getArguments();
        // Missing arguments and a missing key both yield false, so the up indicator is off by
        // default.
        return args != null && args.getBoolean(BUNDLE_ARG_CUE_LAUNCHER, false);
    }

    protected void displayErrorMessage(@NonNull final String message) {
        final View v = getView();
        // Without a view (before onCreateView, or after the view is destroyed) the message is
        // dropped, because a Snackbar needs a view to anchor to.
        if (v == null)
            return;

        Snackbar.make(v, message, Snackbar.LENGTH_SHORT).show();
    }

    protected void displayGenericErrorMessage() {
        displayErrorMessage(getString(R.string.cue_generic_error_message));
    }

    @Override
    public boolean onBackPressed() {
        // Default BackPressListener answer: returns false for every back press, and subclasses
        // override it to handle the press.
        return false;
    }

    /**
     * Empty hook, called only by the cue-data observer and only with non-null data; subclasses
     * override it to render the data.
     */
    protected void onCUEDataUpdate(@NonNull final CUEData cueData) {
    }

}
