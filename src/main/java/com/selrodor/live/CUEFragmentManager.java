/*
 * Decides what a received tone does to the page currently shown under the given tag. It either
 * passes the tone's trigger to a matching open page or builds a new page for the caller to show. A
 * null result means the caller shows nothing new.
 */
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
        // Null when no page carries the tag, in which case every instanceof test below fails.
        Fragment fragment = mFragmentManager.findFragmentByTag(mFragmentTag);

        // While the selfie camera is open, every tone is ignored.
        if (fragment instanceof CUESelfieCamFragment) {
            return null;
        }

        switch (cueTone.getType()) {
            case CUETone.TONE_TYPE_ID_UNKNOWN: {
                return null;
            }
            // A demo tone only reaches an open demo screen. Otherwise it is dropped and never opens
            // one.
            case CUETone.TONE_TYPE_ID_DEMO: {
                if (fragment instanceof CUEDemoFragment) {
                    CUEDemoFragment cueDemoFragment =
                            (CUEDemoFragment) fragment;
                    cueDemoFragment.triggerTone(cueTone.getTrigger());
                    return null;
                }
                return null;
            }
            case CUETone.TONE_TYPE_ID_LIGHTSHOW: {
                if (fragment instanceof CUELightShowFragment) {
                    CUELightShowFragment cueLightShowFragment =
                            (CUELightShowFragment) fragment;
                    cueLightShowFragment.triggerTone(cueTone.getTrigger());
                    return null;
                }
                // A light-show tone on any other screen opens a new light show already given the
                // trigger.
                break;
            }
            case CUETone.TONE_TYPE_ID_SELFIECAM: {
                return triggerFragment(cueTone);
            }
            case CUETone.TONE_TYPE_ID_TRIVIA: {
                // A trivia tone is ignored during a running game. Otherwise it opens the trivia
                // instructions with the tone's timestamp and trigger.
                if (fragment instanceof CUETriviaGameFragment) {
                    return null;
                }
                return triggerFragment(cueTone);
            }
        }

        // Reached by a light-show tone on another page and by any type the switch does not list;
        // triggerFragment returns null for the latter.
        return triggerFragment(cueTone);
    }

    /**
     * Builds a new page for the tone's type and hands it the trigger; demo pages get no trigger,
     * and any other type gives null.
     */
    private Fragment triggerFragment(CUETone cueTone) {
        switch (cueTone.getType()) {
            case CUETone.TONE_TYPE_ID_DEMO: {
                return CUEDemoFragment.newInstance();
            }
            case CUETone.TONE_TYPE_ID_LIGHTSHOW: {
                CUELightShowFragment cueLightShowFragment =
                        CUELightShowFragment.newInstance();
                cueLightShowFragment.triggerTone(cueTone.getTrigger());
                return cueLightShowFragment;
            }
            case CUETone.TONE_TYPE_ID_SELFIECAM: {
                return CUESelfieCamFragment.newInstance(cueTone.getTrigger());
            }
            case CUETone.TONE_TYPE_ID_TRIVIA: {
                return CUETriviaInstructionsFragment.newInstance(
                        cueTone.getTimestamp(), cueTone.getTrigger());
            }
        }

        return null;
    }
}
