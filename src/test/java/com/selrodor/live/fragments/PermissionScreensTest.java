/*
 * Robolectric test that takes the app from launch through its microphone permission screen, the
 * instructions screen and the light show. It waits for the screen built from the loaded data,
 * refuses one of the two permissions, then grants both. It then checks the screen that follows
 * each answer and, last, that back closes an open drawer before it would leave the light show.
 * AppHost starts the activity, polls conditions and runs the main looper. answer() feeds a
 * permission result into the activity the way the system returns one, and text() reads a view of
 * the current fragment.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.selrodor.live.AppHost;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.selrodor.live.AppHost.await;
import static com.selrodor.live.AppHost.idle;
import static com.selrodor.live.AppHost.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    @Test
    public void grantingMicAndCameraStartsListeningAndShowsInstructions() throws Exception {
        CUEActivity activity = AppHost.launch().get();
        // Each data update shows a new mic screen: wait for the data's, then for the last of them.
        await("mic permissions screen with the data", () -> screen(activity) instanceof CUEMicPermissionsFragment
                && screen(activity).getView() != null && "Allow the microphone".equals(text(screen(activity), R.id.micviewTitle)));
        // The fragment is read only after this settle time, so the asserts and clicks below act on
        // the mic screen that stays, not on one a later update replaces.
        idle(500);
        Fragment mic = screen(activity);
        assertEquals("Allow the microphone", text(mic, R.id.micviewTitle));
        assertEquals("The app listens for the show's cues. Nothing is recorded or sent.", text(mic, R.id.micviewbody));
        assertEquals("You can change this in Settings.", text(mic, R.id.micviewfooter));

        mic.getView().findViewById(R.id.micview_enable_mic_button).performClick();
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // One click asks for both permissions in a single request, in this order; answer() relies
        // on this order when it pairs each result with a name.
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial of either keeps this screen, so the button can ask again.
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // Lets the activity handle the result before the screen is checked.
        idle(50);
        assertTrue(screen(activity) instanceof CUEMicPermissionsFragment);
        // Ask from the mic screen shown, and answer at once.
        screen(activity).getView().findViewById(R.id.micview_enable_mic_button).performClick();
        // The shadow app holds the grants before the result arrives, so any check of the granted
        // state made while handling the result sees both granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        idle(100);

        // Listening started, so the instructions go over the light show, with the data's texts.
        Fragment instructions = screen(activity);
        assertTrue(instructions instanceof CUEInstructionsFragment);
        assertEquals("How it works", text(instructions, R.id.instructionalview_title));
        assertEquals("Hold your phone up when the show starts.", text(instructions, R.id.instructionalview_bodyright3));

        // The instructions' button goes back to the light show; back then closes the open drawer first.
        instructions.getView().findViewById(R.id.instructionalview_button).performClick();
        idle(50);
        assertTrue(screen(activity) instanceof CUELightShowFragment);
        DrawerLayout drawer = activity.findViewById(R.id.main_activity_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Runs drawer animation frames so the drawer is fully open before back is pressed.
        frames(activity);
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(screen(activity) instanceof CUELightShowFragment);
        assertFalse(activity.isFinishing());
    }

    /** Answers the last permission request as the system does. */
    private static void answer(CUEActivity activity, int... grants) {
        // Builds the reply of the system's permission activity: the names of the last request plus
        // one result per name, in the same order. It is dispatched under the request's code, so
        // Android routes it to the activity's onRequestPermissionsResult. Example: two names (mic,
        // camera) with GRANTED and DENIED means camera is refused.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
    }

    private static String text(Fragment fragment, int id) {
        // Throws if the id is missing from the fragment's view or is not a TextView.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static void frames(CUEActivity activity) throws Exception {
        // Runs 700 ms of frames, enough for a drawer to open or close in these steps.
        AppHost.frames(activity, 700L);
    }
}
