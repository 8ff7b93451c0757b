/*
 * Launches the app with the recording and camera permissions and checks four things: it opens on
 * the light show screen under LightShowApplication, an analytics event reaches the
 * FirebaseAnalytics log, the drawer menu holds four items with fixed titles, and choosing Info
 * from the open drawer changes the screen only once frames have been drawn, by which time the
 * drawer has closed.
 */
package com.selrodor.live;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.selrodor.lightshow.LightShowApplication;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.analytics.AnalyticsTracker;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnLightShowAndSwitchesScreenFromDrawer() throws Exception {
        CUEActivity activity = AppHost.launchListening().get();
        AppHost.idle(500);
        AppHost.screenshot(activity, "cue-start.png");

        assertTrue(AppHost.screen(activity) instanceof CUELightShowFragment);
        assertTrue(activity.getApplication() instanceof LightShowApplication);
        AnalyticsTracker.send(activity, new AnalyticsEvent.Builder("app_started").build());
        AppHost.idle(100);
        // Checks only that something was logged under the FirebaseAnalytics tag after the looper
        // ran, not what the event held.
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        NavigationView nav = activity.findViewById(CUEResources.IdRes.main_activity_navigation_view);
        Menu menu = nav.getMenu();
        assertEquals(4, menu.size());
        // Joining the four titles with spaces checks their text and their order in one assertion.
        assertEquals("Join Demo Help Info", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle()
                + " " + menu.getItem(2).getTitle() + " " + menu.getItem(3).getTitle());

        DrawerLayout drawer = activity.findViewById(CUEResources.IdRes.main_activity_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Draws frames for a second so the drawer's opening animation runs on the looper's clock
        // before the menu action.
        AppHost.frames(activity, 1000);
        menu.performIdentifierAction(CUEResources.IdRes.nav_info, 0);
        // Just after the menu action the screen has not changed yet; the switch only shows after
        // more frames are drawn.
        assertTrue(AppHost.screen(activity) instanceof CUELightShowFragment);
        AppHost.frames(activity, 1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(AppHost.screen(activity) instanceof CUEInfoFragment);
    }
}
