/*
 * Robolectric tests of the selfie cam screen, which a tone code opens. The first test runs the
 * whole flow: countdown, a picture written to the cache's photos folder, the filter carousel,
 * saving, sharing through a chooser, the forward dialog on return, and a retake. The second leaves
 * the app during the delay and checks that the countdown waits for the return. Host records the
 * start callback. The helpers compare colours channel by channel with a tolerance, search a view
 * tree for a text, and move the main looper's virtual clock.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.selrodor.live.AppHost;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEResources;
import com.selrodor.live.SelfieCamListener;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static com.selrodor.live.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfieCamScreenTest {

    /**
     * Expected colour of the red frame's border in the shared image, compared loosely by
     * assertColour.
     */
    private static final int FRAME_RED = 0xFFDC1E1E;

    /** A host app's activity, which the selfie cam tells of its start. */
    public static class Host extends CUEActivity implements SelfieCamListener {
        /**
         * Codes passed to onSelfieCamStarted, in call order; the test expects exactly one.
         */
        final List<String> started = new ArrayList<>();

        @Override
        public void onSelfieCamStarted(String code) {
            started.add(code);
        }

        @Override
        public void onSelfieCamResult(Uri fileUri) {
        }

        @Override
        public void onSelfieCamEnded() {
        }
    }

    @Test
    public void selfieToneTakesAPictureThenFiltersSaveShareForwardAndRetake() throws Exception {
        // Launches the Host subclass so the screen's start callback lands in started.
        ActivityController<Host> controller = AppHost.launch(Host.class, AppHost.LISTENING);
        Host activity = controller.get();
        CUEDataViewModel data = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        await("the data", () -> data.getSelfieCamMaps().getValue() != null);

        // The tone code opens the selfie cam; the test then checks both the analytics log line and
        // the listener call for that code.
        ViewModelProviders.of(activity).get(CUEToneViewModel.class).processTone("6813502");
        await("the selfie cam", () -> AppHost.screen(activity) instanceof CUESelfieCamFragment);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("selfie_cam trigger=6813502")));
        assertEquals("[6813502]", activity.started.toString());
        assertEquals("Selfie time!", text(activity, CUEResources.IdRes.selfie_cam_title_view));
        TextView countDown = activity.findViewById(CUEResources.IdRes.selfie_cam_count_down_view);
        // The host draws no hardware layers, so the preview never gets its surface: hand one over
        // as a device's display does.
        TextureView preview = activity.findViewById(CUEResources.IdRes.cue_texture_view);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
        // 900 ms after the surface arrives, the view still shows the full 3.0, so counting has not
        // begun.
        idle(900);
        assertEquals("the delay", "3.0", countDown.getText().toString());
        idle(600);
        // After another 600 ms counting has begun, so the value lies strictly between 2 and 3.
        float left = Float.parseFloat(countDown.getText().toString());
        assertTrue("the countdown " + left, left > 2 && left < 3);
        File photos = new File(activity.getCacheDir(), "photos");
        // File.list returns null while the folder does not exist, so no picture has been written
        // yet.
        assertNull(photos.list());
        // 900 + 600 + 2600 = 4100 ms after the surface, past the delay and the countdown.
        idle(2600);
        assertEquals(View.GONE, countDown.getVisibility());
        await("the picture", () -> photos.list() != null && photos.list().length == 1);
        Bitmap photo = BitmapFactory.decodeFile(new File(photos, photos.list()[0]).getPath());
        // The sensor's red top-right block, turned by the front camera's 270 degrees and mirrored.
        assertEquals(60 + "x" + 80, photo.getWidth() + "x" + photo.getHeight());
        assertColour(Color.RED, photo.getPixel(8, 72));
        assertColour(Color.BLUE, photo.getPixel(8, 8));
        assertColour(Color.BLUE, photo.getPixel(52, 8));
        assertColour(Color.BLUE, photo.getPixel(52, 72));

        // The carousel is only in the view tree once the picture is shown.
        await("the filters", () -> activity.findViewById(CUEResources.IdRes.selfie_cam_filters_recycler_view) != null);
        RecyclerView filters = activity.findViewById(CUEResources.IdRes.selfie_cam_filters_recycler_view);
        // Lets the RecyclerView lay out its children before they are read.
        idle(500);
        // A TreeSet sorts the labels, so the check does not depend on the carousel's order.
        TreeSet<String> labels = new TreeSet<>();
        for (int i = 0; i < filters.getChildCount(); i++) {
            labels.add(((TextView) filters.getChildAt(i)).getText().toString());
        }
        assertEquals("[Blue frame, No filter, Red frame]", labels.toString());
        View image = activity.findViewById(CUEResources.IdRes.selfie_cam_image);
        assertTrue("the photo and the carousel show", image.getVisibility() == View.VISIBLE
                && image.getHeight() > 0 && filters.getChildAt(0).getHeight() > 0);

        // Photo files are named by the second: the user looks at the photo for a moment.
        long taken = new File(photos, photos.list()[0]).lastModified() / 1000;
        // Waits until the wall clock's second changes, so the saved copy is not named after the
        // same second as the photo.
        while (System.currentTimeMillis() / 1000 == taken) {
            Thread.sleep(20);
        }
        View save = activity.findViewById(CUEResources.IdRes.selfie_cam_filters_save_icon);
        save.performClick();
        // Without the storage permission, the first click only asks for it.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Takes the permission request's started activity off the queue, so the later peek for the
        // chooser does not find it instead.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        save.performClick();
        // The message is searched by its text across every view of the window.
        await("the saved message", () -> find(activity.getWindow().getDecorView(), "Picture saved"));

        // Clicks the first child labelled Red frame; if there is none, nothing is clicked and the
        // visibility check below fails.
        for (int i = 0; i < filters.getChildCount(); i++) {
            if (((TextView) filters.getChildAt(i)).getText().toString().equals("Red frame")) {
                filters.getChildAt(i).performClick();
                break;
            }
        }
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(CUEResources.IdRes.selfie_cam_filters_image).getVisibility());
        // Counted just before sharing, so the comparison after it covers only the drawing of the
        // shared image.
        int bitmapsInUse = ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseCount();
        activity.findViewById(CUEResources.IdRes.selfie_cam_filters_share_button).performClick();
        await("the chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("the fetched frame is let go once drawn", bitmapsInUse,
                ImagePipelineFactory.getInstance().getBitmapCountingMemoryCache().getInUseCount());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpg At the show!",
                share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The regex removes the last path segment (the file name), leaving the provider authority
        // and folder.
        assertEquals("content://com.selrodor.live.provider/photos/", stream.toString().replaceAll("[^/]*$", ""));
        Bitmap shared;
        // Reads the shared file through the content resolver, as a receiving app would.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            shared = BitmapFactory.decodeStream(in);
        }
        // Cropped to 4:5 under the red frame.
        assertEquals(48 + "x" + 60, shared.getWidth() + "x" + shared.getHeight());
        // Pixel (1,1) lies on the frame border; the centre (24,30) still shows the photo's blue.
        assertColour(FRAME_RED, shared.getPixel(1, 1));
        assertColour(Color.BLUE, shared.getPixel(24, 30));

        // The user is in the chooser, then comes back.
        controller.pause().stop();
        idle(1100);
        controller.restart().resume();
        idle(100);
        AlertDialog forward = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("See the show's page?", ((TextView) forward.findViewById(android.R.id.message)).getText().toString());
        forward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive button opens this URL in a new activity.
        assertEquals("http://localhost:38765/media/red.png", shadowOf(activity).getNextStartedActivity().getDataString());

        View retake = activity.findViewById(CUEResources.IdRes.selfie_cam_filters_retake_text);
        // The retake click disables itself until a new picture is shown, hides the photo and shows
        // the preview again.
        retake.performClick();
        assertFalse(retake.isEnabled());
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        idle(50);
        // The retake counts from 5.0, not the 3.0 of the first picture.
        assertEquals("5.0", countDown.getText().toString());
        // 5100 ms lets the 5 s countdown run out.
        idle(5100);
        await("the new picture shown", () -> retake.isEnabled() && image.getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingDuringTheDelayHoldsTheCountdownUntilTheReturn() throws Exception {
        ActivityController<CUEActivity> controller = AppHost.launch(AppHost.LISTENING);
        CUEActivity activity = controller.get();
        CUEDataViewModel data = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        await("the data", () -> data.getSelfieCamMaps().getValue() != null);
        ViewModelProviders.of(activity).get(CUEToneViewModel.class).processTone("6813502");
        await("the selfie cam", () -> AppHost.screen(activity) instanceof CUESelfieCamFragment);
        // 500 ms in, the countdown has not started: the first test still showed 3.0 at 900 ms.
        idle(500);

        controller.pause().stop();
        // 2 s away: the countdown view stays hidden, so it does not run while stopped.
        idle(2000);
        assertEquals("no countdown while away", View.GONE,
                activity.findViewById(CUEResources.IdRes.selfie_cam_count_down_view).getVisibility());
        controller.restart().resume();
        File photos = new File(activity.getCacheDir(), "photos");
        // 4100 ms after the return matches the delay plus countdown timing of the first test.
        idle(4100);
        await("the picture", () -> photos.list() != null && photos.list().length == 1);
    }

    /**
     * Compares blue, green and red (shifts 0, 8, 16) within 40 each and ignores alpha; the message
     * shows the actual colour in hex. Example: blue 0xFF0000FF against 0xFF1005F0 passes, with
     * differences of 16, 5 and 15.
     */
    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xFF, actual >> shift & 0xFF, 40);
        }
    }

    private static String text(CUEActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that stops at the first TextView whose text matches exactly.
     */
    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (find(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves only the looper's virtual clock and runs what falls due; no wall time passes.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
