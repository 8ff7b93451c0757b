/*
 * Robolectric tests of the light show run on a phone's schedule: colour, image, vibrate, torch,
 * track, alert and link cues, the winner form after a winning show, and the colour and cache
 * helpers. Host records the LightShowListener callbacks and the show's start on both the uptime
 * and wall clocks. start hands in a tone and waits for the start callback, then runTo advances the
 * main looper in frames of at most 16 ms until wall-clock show time reaches t, keeping the uptime
 * clock in step. centre and color read what the display and the views show at that moment.
 */
package com.selrodor.live.fragments;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonPrimitive;
import com.selrodor.live.AppHost;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUEResources;
import com.selrodor.live.LightShowListener;
import com.selrodor.live.model.alert.LightCue;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.json.flash.FlashListDeserializer;
import com.selrodor.live.utils.media.LightShow;
import com.selrodor.live.utils.media.MediaFiles;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEScoreViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.selrodor.live.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightShowScreenTest {

    /**
     * Base of the media URLs in the test data.
     */
    private static final String MEDIA = "http://localhost:38765/media/";

    /** A host app's activity: the light show tells the activity it is attached to, if a listener. */
    public static class Host extends CUEActivity implements LightShowListener {
        /**
         * Listener calls in order, compared as whole lists.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onLightShowStarted(String code) {
            calls.add("started " + code);
            // The show's start on both clocks: runTo measures show time on the wall clock and
            // keeps uptime in step from this point.
            sStart = SystemClock.uptimeMillis();
            sWallStart = System.currentTimeMillis();
        }

        @Override
        public void onLightShowEnded() {
            calls.add("ended");
        }

        @Override
        public void onLightShowCanceled() {
            calls.add("canceled");
        }
    }

    /**
     * Static so that the static runTo can read them; each show's start overwrites them, so runTo
     * measures from the latest show.
     */
    private static long sStart;
    private static long sWallStart;

    @Test
    public void lightShowToneRunsEveryCueThenEndsOrIsCanceledByBack() throws Exception {
        Host host = launchHost();
        // The torch callback can add while the test reads; the list is copied before iterating.
        final List<long[]> torch = Collections.synchronizedList(new ArrayList<>());
        ((CameraManager) host.getSystemService(Context.CAMERA_SERVICE)).registerTorchCallback(
                new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String id, boolean on) {
                        // Each event is {1 for on or 0 for off, uptime in ms}.
                        torch.add(new long[]{on ? 1 : 0, SystemClock.uptimeMillis()});
                    }
                }, null);
        final List<Object> played = new ArrayList<>();
        // The host's audio output: any prepared source plays for 400 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Records each source handed to a player, so plays can be counted.
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
        CUEToneViewModel tones = ViewModelProviders.of(host).get(CUEToneViewModel.class);
        final List<String> heard = new ArrayList<>();
        // Each trigger the tone view model emits, as "trigger/type".
        tones.getTrigger().observeForever(tone -> heard.add(tone.getTrigger() + "/" + tone.getType()));
        View background = host.findViewById(CUEResources.IdRes.light_show_color_background);
        View foreground = host.findViewById(CUEResources.IdRes.light_show_image_foreground);

        // The display's frames come on the clock, as on a device, instead of running ahead of it.
        ShadowChoreographer.setPaused(true);
        start(host, tones, "4271935");
        // By 650 ms of show time the show has started and coloured the background.
        runTo(host, 650);
        assertEquals("[started 4271935]", host.calls.toString());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("light_show trigger=4271935")));
        int colour = color(background);
        // The colour cue picks one of three colours at random, so any of them passes.
        assertTrue(Integer.toHexString(colour), colour == 0xFFFF0000 || colour == 0xFF00FF00 || colour == 0xFF0000FF);
        runTo(host, 1450);
        // The data lists the prefetch at 0 last: sorted, it ran first.
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(MEDIA + "blue.png")));
        Vibrator vibrator = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibrate cue runs for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        runTo(host, 1850);
        assertEquals(View.VISIBLE, foreground.getVisibility());
        // The drawee controller's string names its image URI; red.png is the image this point of
        // the show loads.
        assertTrue(String.valueOf(((SimpleDraweeView) foreground).getController())
                .contains("uri=" + MEDIA + "red.png"));
        runTo(host, 2250);
        // The centre pixel matches the background: the foreground image no longer covers it.
        assertEquals("faded out at 1900", color(background), centre(host));
        runTo(host, 4300);
        assertEquals(0xFFFFFFFF, color(background));
        // The centre now shows image content over the white background.
        assertEquals("loaded at 2100, faded in at 2400", 0xFF1E3CDC, centre(host));
        // The cached show track reached a player once, and the alert dialog appeared.
        await("the cached track played and the alert", () -> played.size() == 1 && ShadowDialog.getLatestDialog() != null);
        assertTrue(new File(LightShow.getCachePath(host, MEDIA + "tone.wav")).exists());
        // A trigger of type 0 also passed through the tone view model during the show.
        assertTrue(heard.contains("5702264/0"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open the show's page?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens a link, one of the two expected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> opened = new ArrayList<>();
        await("the show's end and the links", () -> {
            // Drains every started intent on each poll; the two links and the show's end come in
            // no fixed order.
            for (Intent intent; (intent = shadowOf(host).getNextStartedActivity()) != null; ) {
                opened.add(intent.getAction() + " " + intent.getDataString());
            }
            return host.calls.size() == 2 && opened.size() == 2;
        });
        assertEquals("[started 4271935, ended]", host.calls.toString());
        // Sorting makes the check independent of which link opened first.
        Collections.sort(opened);
        assertEquals("the open-URL cue and the dialog's button",
                "[" + Intent.ACTION_VIEW + " " + MEDIA + "blue.png, " + Intent.ACTION_VIEW + " " + MEDIA + "red.png]",
                opened.toString());
        // The torch is switched on by the flash at 300, the strobe from 600 every 100 ms for
        // 400 ms, the vibrate-and-flash at 1300, the flash-on at 2900 and the strobe start at 3200:
        // 8 times when the looper keeps up with the clock. Only a strobe switches it on twice
        // within 150 ms.
        List<Long> ons = new ArrayList<>();
        // Set once any two ons come closer than 150 ms.
        boolean strobed = false;
        for (long[] event : new ArrayList<>(torch)) {
            if (event[0] == 1) {
                // Ons at 600 and 700 ms differ by 100 ms, a strobe; the flash at 300 and the
                // strobe at 600 differ by 300 ms and do not count.
                strobed |= !ons.isEmpty() && event[1] - ons.get(ons.size() - 1) < 150;
                ons.add(event[1]);
            }
        }
        // At least 6 of the 8 ons, allowing for a looper that lags the clock, and at least one
        // strobe pair.
        assertTrue(ons.toString(), ons.size() >= 6 && strobed);
        // The torch ends off.
        assertEquals(0, torch.get(torch.size() - 1)[0]);

        // After the end, a data update and a new ready report of the show's track replay nothing.
        CUEDataViewModel data = ViewModelProviders.of(host).get(CUEDataViewModel.class);
        // Kept by reference, so a reload shows up as a different object.
        Object shows = data.getLightShowMaps().getValue();
        data.setTriggerFlag(true);
        await("the data again", () -> data.getLightShowMaps().getValue() != shows);
        // The show's own track reported again must not replay it.
        data.setDemoUrl(MEDIA + "tone.wav");
        AppHost.idle(300);
        assertEquals("[started 4271935, ended]", host.calls.toString());
        // Still one play: neither the reload nor the track report started a show.
        assertEquals(1, played.size());

        start(host, tones, "4271935");
        runTo(host, 500);
        // Back at 500 ms of show time cancels the running show.
        host.onBackPressed();
        assertEquals("[started 4271935, ended, started 4271935, canceled]", host.calls.toString());
        // Cancelling resets the screen: black background, the listening label back, and the torch
        // off.
        assertEquals(0xFF000000, color(background));
        assertEquals(View.VISIBLE, host.findViewById(CUEResources.IdRes.fragment_light_show_listening_label).getVisibility());
        assertFalse(shadowOf((CameraManager) host.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0"));
    }

    @Test
    public void winningScoreShowsTheFormAtTheShowsEndWhichChecksAndSendsTheDetails() throws Exception {
        // A plain CUEActivity, not a LightShowListener, shows the form itself.
        CUEActivity activity = AppHost.launchListening().get();
        CUEDataViewModel data = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        await("the data", () -> data.getLightShowMaps().getValue() != null);
        LiveData<ScoreRepository.ScoreResult> score = ViewModelProviders.of(activity).get(CUEScoreViewModel.class).getScoreResult();

        ViewModelProviders.of(activity).get(CUEToneViewModel.class).processTone("4271935");
        await("the score", () -> score.getValue() != null);
        // A new best score is what brings the winner form.
        assertTrue(score.getValue().isNewBest());
        // No form yet: it waits for the show's end.
        assertNull("no form while the show runs", activity.findViewById(CUEResources.IdRes.cue_trivia_form_submit));
        await("the form", () -> activity.findViewById(CUEResources.IdRes.cue_trivia_form_submit) != null);
        assertEquals("You are a winner! Leave your details to claim your prize.",
                ((TextView) activity.findViewById(CUEResources.IdRes.cue_lightshow_winner_message)).getText().toString());
        View submit = activity.findViewById(CUEResources.IdRes.cue_trivia_form_submit);
        assertEquals("Please enter your name|Please enter a valid email|Please enter a valid phone number",
                submit(activity, "", "", ""));
        // A field that passes has no error, which the helper writes as "null".
        assertEquals("null|Please enter a valid email|Please enter a valid phone number",
                submit(activity, "Ann Lee", "ann@", "12ab"));
        assertEquals("null|null|Please enter a valid phone number", submit(activity, "Ann Lee", "ann@example.com", "12ab"));
        // A failed check leaves submit enabled for another try.
        assertTrue(submit.isEnabled());
        assertEquals("null|null|null", submit(activity, "Ann Lee", "ann@example.com", "+1 555 123 4567"));
        // Valid details disable submit while they are sent.
        assertFalse(submit.isEnabled());
        // The form is the winner message's parent and hides once the details are sent.
        View form = (View) activity.findViewById(CUEResources.IdRes.cue_lightshow_winner_message).getParent();
        await("the details sent", () -> form.getVisibility() == View.GONE);

        // A second winning show brings the form back, ready to send.
        ViewModelProviders.of(activity).get(CUEToneViewModel.class).processTone("4271935");
        // The form must come back visible with submit enabled again.
        await("the form again", () -> form.getVisibility() == View.VISIBLE && submit.isEnabled());
    }

    @Test
    public void numberedTracksCacheApartAndAColourCueWithoutSecondaryStillColours() {
        Context app = AppHost.app();
        // Numbered track names must get distinct cache files.
        assertNotEquals(LightShow.getCachePath(app, MEDIA + "track1.wav"), LightShow.getCachePath(app, MEDIA + "track2.wav"));
        // A bundled name with no extension resolves to no resource, 0.
        assertEquals("a bundled name without extension", 0, MediaFiles.getResourceId(app, "bundle://intro", "raw"));

        FlashListDeserializer flashes = new FlashListDeserializer();
        // With secondaryProb 0 only the first or third colour, red or blue, is expected.
        LightCue cue = flashes.deserialize(new JsonPrimitive("[{\"type\": 5, \"duration\": 0.2, \"colors\": "
                + "[\"#FF0000\", \"#00FF00\", \"#0000FF\"], \"secondaryProb\": 0, \"tertiaryProb\": 0.5}]"),
                flashes.getListType(), null).get(0);
        View view = new View(app);
        // Starts black so any colour the cue sets shows.
        view.setBackgroundColor(0xFF000000);
        LightShow.animateColors(view, cue);
        // 500 ms lets the cue's 0.2 duration pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int colour = color(view);
        assertTrue(Integer.toHexString(colour), colour == 0xFFFF0000 || colour == 0xFF0000FF);
    }

    /** Fills the form in, taps submit and returns the three fields' errors. */
    private static String submit(Activity activity, String name, String email, String phone) {
        int[] fields = {CUEResources.IdRes.cue_trivia_form_fullname, CUEResources.IdRes.cue_trivia_form_email,
                CUEResources.IdRes.cue_trivia_form_phone};
        int[] layouts = {CUEResources.IdRes.cue_trivia_form_fullname_layout, CUEResources.IdRes.cue_trivia_form_email_layout,
                CUEResources.IdRes.cue_trivia_form_phone_layout};
        String[] values = {name, email, phone};
        // Fills all three fields before the single click, so one submit checks them together.
        for (int i = 0; i < 3; i++) {
            ((TextView) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(CUEResources.IdRes.cue_trivia_form_submit).performClick();
        // Each layout's error goes after a "|"; a null error prints as "null", and substring(1)
        // drops the leading "|", giving e.g. "null|null|Please enter a valid phone number".
        String errors = "";
        for (int layout : layouts) {
            errors += "|" + ((TextInputLayout) activity.findViewById(layout)).getError();
        }
        return errors.substring(1);
    }

    private static int color(View view) {
        // Backgrounds here are plain colours, so the drawable is a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Draws a frame, as the display does, and returns the colour in the lower half's middle. */
    private static int centre(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A bitmap the size of the whole window, drawn as the display would draw it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For a 1080x1920 window this reads the pixel at (540, 1440).
        return bitmap.getPixel(root.getWidth() / 2, root.getHeight() * 3 / 4);
    }

    /** Hands the tone in and runs the looper until the show starts, which sets the show's clock. */
    private static void start(Host host, CUEToneViewModel tones, String tone) throws Exception {
        // The call count before the tone; start returns once it has grown.
        int calls = host.calls.size();
        tones.processTone(tone);
        await("the show's start", () -> host.calls.size() > calls);
    }

    /**
     * Runs the main looper to show time t with its clock on the wall clock, which the show's
     * scheduler reads, and draws a frame every 16 ms, as on a device.
     */
    private static void runTo(Activity activity, long t) throws Exception {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs until wall-clock time since the show's start reaches t.
        while (System.currentTimeMillis() - sWallStart < t) {
            // How far the looper's clock trails the wall clock: 40 ms of wall time against 10 ms
            // of uptime gives 30.
            long behind = System.currentTimeMillis() - sWallStart - (SystemClock.uptimeMillis() - sStart);
            if (behind > 0) {
                // Steps of at most 16 ms, one frame each, so 30 ms behind takes two steps.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(behind, 16)));
                // The frame's time, which view animations read, as ViewRootImpl sets it.
                Object info = field(View.class, "mAttachInfo").get(root);
                // Sets the frame time on the view's private attach info by reflection, since
                // nothing public sets it.
                field(info.getClass(), "mDrawingTime").setLong(info, SystemClock.uptimeMillis());
                // Drawing runs pending view animations at that frame time.
                root.draw(canvas);
            } else {
                // The looper has caught up; a 1 ms sleep lets the wall clock move ahead.
                Thread.sleep(1);
            }
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, private ones included,
        // not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the app with a host app's activity and waits for the data. */
    private static Host launchHost() throws Exception {
        // Launches Host in listening mode.
        Host host = AppHost.launch(Host.class, AppHost.LISTENING).get();
        CUEDataViewModel data = ViewModelProviders.of(host).get(CUEDataViewModel.class);
        // The light-show maps appear once the data is parsed; shows need them.
        await("the data", () -> data.getLightShowMaps().getValue() != null);
        return host;
    }
}
