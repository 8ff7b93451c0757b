/*
 * Hosts a portrait-only screen where a navigation drawer chooses the page shown by the embedded
 * CUEFragment. Selecting an item only records the choice and closes the drawer. The actual swap
 * waits for onDrawerClosed, with mSwitchLayout and mCurrentNavItemId carrying the choice between
 * the two callbacks. A back press first closes an open drawer, then goes to the child fragments,
 * and only then to the activity default.
 */
package com.selrodor.live;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrodor.live.fragments.CUEDemoFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.view.TypefaceUtils;

@Keep
public class CUEActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        DrawerLayout.DrawerListener {

    private static final String TAG = "CUEMainActivity";

    private DrawerLayout mDrawerLayout;

    /**
     * Raised by each menu selection and cleared once onDrawerClosed acts on it, so opening and
     * closing the drawer without a selection never rebuilds the page.
     */
    private boolean mSwitchLayout = false;
    /**
     * Menu id of the last selected item; it starts at join, the page CUEFragment shows first.
     */
    private int mCurrentNavItemId = CUEResources.IdRes.nav_join;

    private CUEFragment mCUEFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(CUEResources.LayoutRes.cue_activity_main);

        initNavigationDrawer();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by id right after the layout is inflated; onDrawerClosed calls it without a
        // null check, so the layout must supply this fragment.
        mCUEFragment = (CUEFragment) fragmentManager.findFragmentById(
                CUEResources.IdRes.cue_fragment);
    }

    private void initNavigationDrawer() {
        mDrawerLayout = findViewById(
                CUEResources.IdRes.main_activity_drawer_layout);
        mDrawerLayout.addDrawerListener(this);

        NavigationView navigationView = findViewById(
                CUEResources.IdRes.main_activity_navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        MenuItem joinMenuItem = navigationView.getMenu().findItem(
                CUEResources.IdRes.nav_join);
        // This only checks join. CUEFragment already shows the join screen, so no switch is left
        // pending for the first close of the drawer.
        onNavigationItemSelected(joinMenuItem);
        // Must follow the call above, which raises the flag.
        mSwitchLayout = false;

        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            TypefaceUtils.applyToMenuItem(this, menu.getItem(i), Typeface.BOLD);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press by closing, and nothing else happens for that
        // press.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Child fragments get the next chance, and only a press they leave unhandled reaches
            // the activity default.
            boolean handled =
                    SupportFragmentUtils.handleBackPress(fragmentManager);
            if (!handled) {
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.setChecked(true);
        mCurrentNavItemId = item.getItemId();
        mSwitchLayout = true;
        // The page is not changed here; onDrawerClosed swaps it after this close completes.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Returns early when nothing was chosen since the last switch, for example when the drawer
        // was opened and swiped shut.
        if (!mSwitchLayout) {
            return;
        }

        // Each branch builds a fresh fragment, so reselecting the current item still replaces it.
        // An id matching no branch switches nothing, but the flag is still cleared.
        if (mCurrentNavItemId == CUEResources.IdRes.nav_join) {
            mCUEFragment.switchFragment(CUELightShowFragment.newInstance());
        } else if (mCurrentNavItemId == CUEResources.IdRes.nav_demo) {
            mCUEFragment.switchFragment(CUEDemoFragment.newInstance());
        } else if (mCurrentNavItemId == CUEResources.IdRes.nav_help) {
            mCUEFragment.switchFragment(CUEHelpFragment.newInstance());
        } else if (mCurrentNavItemId == CUEResources.IdRes.nav_info) {
            mCUEFragment.switchFragment(CUEInfoFragment.newInstance());
        }

        mSwitchLayout = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
