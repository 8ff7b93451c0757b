/*
 * Robolectric tests of the screens reached from the navigation drawer: demo, help and info, plus
 * the repository that supplies demo tracks. Each test launches the listening app and waits for the
 * light-show maps before opening a screen with open, which drives the drawer and menu as a tap
 * would and lets animations run through AppHost.frames. Screens are then checked through their
 * views' text, clicks, started intents, ShadowMediaPlayer and the cache files that
 * LightShow.getCachePath names. Media URLs are built on MEDIA, so expected URIs and cache paths
 * follow the test data's addresses.
 */
package com.selrodor.live.fragments;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selrodor.live.AppHost;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.TrackUriRepository;
import com.selrodor.live.utils.media.LightShow;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEDemoViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.selrodor.live.AppHost.await;
import static com.selrodor.live.AppHost.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Base of the media URLs in the test data; expected URIs and cache paths below are built from
     * it.
     */
    private static final String MEDIA = "http://localhost:38765/media/";

    @Test
    public void demoScreenPlaysDemoTrackAndRunsDemoTone() throws Exception {
        CUEActivity activity = launch();
        // The drawer item swaps the content fragment; open returns whichever fragment shows
        // afterwards.
        Fragment demo = open(activity, R.id.nav_demo);
        assertTrue(demo instanceof CUEDemoFragment);
        assertEquals("Press play to hear a demo cue.", text(demo, R.id.cue_demo_text));

        // The demo trigger and track are downloaded to the cache.
        CUEDemoViewModel demoViewModel = ViewModelProviders.of(activity).get(CUEDemoViewModel.class);
        LiveData<TrackUriRepository.TrackUris> tracks = demoViewModel.getDemoResult();
        // The demo result arrives once both downloads end, so it is polled instead of read at
        // once.
        await("demo tracks", () -> tracks.getValue() != null);
        // The view models' factory keeps the first Application of the JVM, as in one process.
        Context app = demoViewModel.getApplication();
        // The same getCachePath the app uses for downloads, so the expected Uri matches the file
        // it wrote.
        Uri trigger = Uri.fromFile(new File(LightShow.getCachePath(app, MEDIA + "trigger.wav")));
        assertEquals(trigger, tracks.getValue().getDemoUri());
        assertEquals(Uri.fromFile(new File(LightShow.getCachePath(app, MEDIA + "demo.wav"))), tracks.getValue().getTrackUri());
        // The cached trigger has to match byte for byte the stub server's file, read relative to
        // the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/media/trigger.wav")),
                Files.readAllBytes(Paths.get(trigger.getPath())));

        // Registers a 1000 ms duration for the trigger, so the shadow player can prepare and play
        // that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, trigger), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, to count how many one click starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        demo.getView().findViewById(R.id.cue_demo_play_button).performClick();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // The player plays the cached trigger file, not the remote URL.
        assertEquals(DataSource.toDataSource(activity, trigger), shadowOf(players.get(0)).getDataSource());

        // The demo tone, as the microphone would hear the demo trigger, runs its show here.
        ViewModelProviders.of(activity).get(CUEToneViewModel.class).processTone("9346178");
        // The demo screen has its own colour background, which the demo tone's show colours.
        ColorDrawable background = (ColorDrawable) demo.getView().findViewById(R.id.light_show_color_background).getBackground();
        // Cues run on the main looper, so the show's green is polled for.
        await("demo light show", () -> background.getColor() == 0xFF00FF00);
        // The show runs on the demo screen without a switch to another screen.
        assertTrue(screen(activity) == demo);
    }

    @Test
    public void demoTracksComeFromCacheOrFallBack() throws Exception {
        CUEActivity activity = launch();
        // A track already cached is used as is, though the server lacks it; an empty name and a
        // failed download fall back to the product template and the bundled demo trigger.
        File cached = new File(LightShow.getCachePath(activity, MEDIA + "cached.wav"));
        // One byte is enough: any file already at the cache path counts as cached.
        Files.write(cached.toPath(), new byte[]{1});
        // A repository of its own, apart from the view models, so both lookups run with these
        // exact names.
        TrackUriRepository repository = new TrackUriRepository(activity);
        LiveData<TrackUriRepository.TrackUris> first = repository.getTracks(MEDIA + "cached.wav", "");
        LiveData<TrackUriRepository.TrackUris> second = repository.getTracks(MEDIA + "missing.wav", MEDIA + "demo.wav");
        // Empty observers keep both LiveData active; their values are read through getValue.
        first.observeForever(t -> { });
        second.observeForever(t -> { });
        await("tracks", () -> first.getValue() != null && second.getValue() != null);

        assertEquals(Uri.fromFile(cached), first.getValue().getDemoUri());
        // An empty track name yields the template track URI at the server root, not a cache file.
        assertEquals(Uri.parse("http://localhost:38765/track_CUE.wav"), first.getValue().getTrackUri());
        assertEquals(Uri.parse("android.resource://com.selrodor.live/" + R.raw.demo_trigger), second.getValue().getDemoUri());
        // The failed download leaves no file behind at its cache path.
        assertFalse(new File(LightShow.getCachePath(activity, MEDIA + "missing.wav")).exists());
        assertEquals(Uri.fromFile(new File(LightShow.getCachePath(activity, MEDIA + "demo.wav"))), second.getValue().getTrackUri());
    }

    @Test
    public void helpScreenShowsHelpTextsOfData() throws Exception {
        CUEActivity activity = launch();
        Fragment help = open(activity, R.id.nav_help);
        assertTrue(help instanceof CUEHelpFragment);
        // The nine views in display order, compared as one list so a failure shows every text at
        // once.
        int[] ids = {R.id.cue_help_what_is_title, R.id.cue_help_what_is_text, R.id.cue_help_when_title,
                R.id.cue_help_when_text, R.id.cue_help_when_bold, R.id.cue_help_photo_title, R.id.cue_help_photo_text,
                R.id.cue_help_selfie_title, R.id.cue_help_selfie_text};
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(help, id));
        }
        assertEquals(Arrays.asList("What is this?", "An app that turns your phone into part of the show.",
                "When does it work?", "During the show, whenever a cue plays.", "Keep the app open and the sound on.",
                "Automatic photography", "At some cues the camera takes a photo for you.", "Selfie cam",
                "At a selfie cue the front camera counts down and takes a selfie you can share."), texts);
    }

    @Test
    public void infoScreenShowsDataOrDefaultsAndOpensMailAndLink() throws Exception {
        CUEActivity activity = launch();
        Fragment info = open(activity, R.id.nav_info);
        assertTrue(info instanceof CUEInfoFragment);
        assertEquals("Light up the show", text(info, R.id.cueinfo_titleTV));
        assertEquals("Tell me more", text(info, R.id.cueinfo_fomoButton));
        // The sample data has no disclaimer: its string default shows.
        assertEquals(activity.getString(R.string.kDISCLAIMER_INITIAL_VALUE), text(info, R.id.cueinfo_disclaimerTV));
        assertEquals("hello@example.com", text(info, R.id.cueinfo_emailButton));

        info.getView().findViewById(R.id.cueinfo_emailButton).performClick();
        // getNextStartedActivity hands back and removes the oldest started intent, so each click
        // is checked in turn.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"hello@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        info.getView().findViewById(R.id.cueinfo_fomoButton).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The info button opens the link from the data, here an image URL under MEDIA.
        assertEquals(MEDIA + "blue.png", link.getDataString());

        // Data without a link opens the default page.
        ((CUEInfoFragment) info).onCUEDataUpdate(new Gson().fromJson("{}", CUEData.class));
        info.getView().findViewById(R.id.cueinfo_fomoButton).performClick();
        assertEquals(activity.getString(R.string.kLINK_INITIAL_VALUE), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static String text(Fragment fragment, int id) {
        // The current text of a TextView in the fragment's view, as a String.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static CUEActivity launch() throws Exception {
        // Listening launch, as every screen here is reached from the running app.
        CUEActivity activity = AppHost.launchListening().get();
        CUEDataViewModel data = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        // The light-show maps appear once the data is parsed; the drawer screens show that data.
        await("data", () -> data.getLightShowMaps().getValue() != null);
        return activity;
    }

    /** Picks a screen from the drawer, as a user does. */
    private static Fragment open(CUEActivity activity, int item) throws Exception {
        ((DrawerLayout) activity.findViewById(R.id.main_activity_drawer_layout)).openDrawer(GravityCompat.START);
        // 700 ms of frames lets the drawer's open animation finish before the menu item is picked.
        AppHost.frames(activity, 700L);
        ((NavigationView) activity.findViewById(R.id.main_activity_navigation_view)).getMenu().performIdentifierAction(item, 0);
        // A second 700 ms lets the fragment change and the drawer's close run, so screen returns
        // the new fragment.
        AppHost.frames(activity, 700L);
        return screen(activity);
    }
}
