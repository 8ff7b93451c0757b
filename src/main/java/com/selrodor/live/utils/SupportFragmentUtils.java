package com.selrodor.live.utils;

import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selrodor.live.fragments.BackPressListener;

import java.util.List;

@SuppressWarnings("WeakerAccess")
@Keep
public class SupportFragmentUtils {
    /**
     * Static helpers only; no instances.
     */
    private SupportFragmentUtils() {
    }

    @Keep
    public static void replaceFragment(FragmentManager fragmentManager,
                                       int containerViewId,
                                       Fragment fragment,
                                       String fragmentTag,
                                       boolean backStack) {

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerViewId, fragment, fragmentTag);
        if (backStack) {
            // The tag doubles as the back stack entry name, and an entry is added only when
            // backStack is true.
            transaction.addToBackStack(fragmentTag);
        }
        transaction.commit();
    }

    @Keep
    public static boolean handleBackPress(FragmentManager fragmentManager) {
        // Check each visible fragment
        List<Fragment> fragments = fragmentManager.getFragments();
        // Only visible fragments are asked. The first one that handles the press ends the loop, so
        // later fragments are never reached.
        for (Fragment fragment : fragments) {
            if (fragment.isVisible()) {
                // Get the Child Fragment Manager of this visible fragment
                FragmentManager childFM = fragment.getChildFragmentManager();
                // If there is a nested fragment, let the nested fragment handle the back press
                int nestedFragmentCount = childFM.getFragments().size();
                // Only the fragment at the last index is offered the press, and only if it
                // implements BackPressListener.
                if (nestedFragmentCount > 0) {
                    Fragment lastNestedFragment = childFM.getFragments().get(nestedFragmentCount - 1);
                    if (lastNestedFragment instanceof BackPressListener
                            && ((BackPressListener) lastNestedFragment).onBackPressed()) {
                        // The fragment consumed the key event, don't propagate it further
                        return true;
                    }
                }
                // The child FragmentManager didn't consume the key event. If there is something
                // in the backstack, let's pop it.
                if (childFM.getBackStackEntryCount() > 0) {
                    // Returns true straight after this call, so no other fragment is asked.
                    childFM.popBackStack();
                    return true;
                }
            }
        }
        // We didn't pop anything from the fragment manager backstack - return false
        // so that the activity handles the key event
        return false;
    }

    /**
     * Same lookup as getOptionalListener, but a missing listener throws RuntimeException instead
     * of returning null.
     */
    @Keep
    public static <T> T getListener(Fragment fragment, Class<T> clazz) {
        T result = SupportFragmentUtils.getOptionalListener(fragment, clazz);
        if (result == null) {
            throw new RuntimeException("Activity must implement the interface");
        }
        return result;
    }

    @Keep
    public static <T> T getOptionalListener(Fragment fragment, Class<T> clazz) {
        // The parent fragment wins over the activity when both implement clazz.
        if (fragment.getParentFragment() != null && clazz.isInstance(fragment.getParentFragment())) {
            //noinspection unchecked
            return (T) fragment.getParentFragment();
        }

        // requireActivity throws IllegalStateException when the fragment is not attached.
        if (clazz.isInstance(fragment.requireActivity())) {
            //noinspection unchecked
            return (T) fragment.requireActivity();
        }
        return null;
    }
}
