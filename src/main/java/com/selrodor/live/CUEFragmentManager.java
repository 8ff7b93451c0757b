package com.selrodor.live;

import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.selrodor.live.fragments.CUEDemoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.model.CUETone;

/**
 * Decides per tone type whether the current screen takes the tone, or returns a new screen for the
 * caller to show.
 */
@Keep
public class CUEFragmentManager {

    private static final String TAG = CUEFragmentManager.class.getSimpleName();

    private static final boolean DEBUG = false;

    private final FragmentManager mFragmentManager;
    private final String mFragmentTag;

    public CUEFragmentManager(FragmentManager fragmentManager, String fragmentTag) {
        mFragmentManager = fragmentManager;
        mFragmentTag = fragmentTag;
    }

    public Fragment triggerTone(CUETone cueTone) {
        Fragment fragment = mFragmentManager.findFragmentByTag(mFragmentTag);

        // While the selfie cam screen is showing, every tone is ignored.
        if (fragment instanceof CUESelfieCamFragment) {
            return null;
        }

        switch (cueTone.getType()) {
            case 0: {
                return null;
            }
            // Type 1 only reaches an open demo screen. Otherwise it is dropped and never opens
            // one.
            case 1: {
                if (fragment instanceof CUEDemoFragment) {
                    CUEDemoFragment cueDemoFragment =
                            (CUEDemoFragment) fragment;
                    cueDemoFragment.triggerTone(cueTone.getTrigger());
                    return null;
                }
                return null;
            }
            case 2: {
                if (fragment instanceof CUELightShowFragment) {
                    CUELightShowFragment cueLightShowFragment =
                            (CUELightShowFragment) fragment;
                    cueLightShowFragment.triggerTone(cueTone.getTrigger());
                    return null;
                }
                // Type 2 on any other screen opens a new light show already given the trigger.
                break;
            }
            case 3: {
                return triggerFragment(cueTone);
            }
            case 4: {
                // A running trivia game ignores further trivia tones; any other screen starts the
                // instructions.
                if (fragment instanceof CUETriviaGameFragment) {
                    return null;
                }
                return triggerFragment(cueTone);
            }
        }

        // Unknown types reach triggerFragment, which returns null for them.
        return triggerFragment(cueTone);
    }

    private Fragment triggerFragment(CUETone cueTone) {
        switch (cueTone.getType()) {
            case 1: {
                return CUEDemoFragment.newInstance();
            }
            case 2: {
                CUELightShowFragment cueLightShowFragment =
                        CUELightShowFragment.newInstance();
                cueLightShowFragment.triggerTone(cueTone.getTrigger());
                return cueLightShowFragment;
            }
            case 3: {
                return CUESelfieCamFragment.newInstance(cueTone.getTrigger());
            }
            case 4: {
                return CUETriviaInstructionsFragment.newInstance(
                        cueTone.getTimestamp(), cueTone.getTrigger());
            }
        }

        return null;
    }
}
