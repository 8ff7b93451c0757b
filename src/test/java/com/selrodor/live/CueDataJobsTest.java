/*
 * Tests the data download, the stored copy, the parsed maps and the texts shown from them, and the
 * paths for missing, empty and malformed downloads and for media preloading. All run through
 * CUEDataViewModel and the media utilities against local HTTP servers. Each test launches the app
 * with listening permissions and first waits for the data to load. Extra servers bind to port 0 so
 * the system picks a free port, and each is stopped in a finally block. One check sends two loads
 * in a row and expects only the later one to report an answer.
 */
package com.selrodor.live;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrodor.live.config.StringPair;
import com.selrodor.live.model.alert.LightCue;
import com.selrodor.live.repository.MediaPreloader;
import com.selrodor.live.utils.IoUtils;
import com.selrodor.live.utils.media.LightShow;
import com.selrodor.live.utils.media.MediaFiles;
import com.selrodor.live.utils.media.Playback;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import cueserver.CueServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CueDataJobsTest {

    private static final String DATA = "stubs/server/data/";

    /**
     * Loading counts as done once the trivia game map is non-null; later asserts read the light
     * show and selfie maps without waiting, so they rely on those being set by then.
     */
    private static CUEDataViewModel loaded(CUEActivity activity) throws Exception {
        final CUEDataViewModel vm = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        AppHost.await("data", () -> vm.getTriviaGameMaps().getValue() != null);
        return vm;
    }

    private static String text(CUEActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsDataParsesItAndShowsItsTexts() throws Exception {
        // System.out is swapped for a buffer during launch and load so the server's request log
        // can be searched; the finally restores it even if the wait times out.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        CUEActivity activity;
        CUEDataViewModel vm;
        try {
            activity = AppHost.launchListening().get();
            vm = loaded(activity);
        } finally {
            System.setOut(out);
        }
        // The log text is the failure message, so a failed match shows which requests were made.
        assertTrue(log.toString(), log.toString().contains("GET /cue_data.json.gz?app=CUE -> 200"));
        String json = new String(Files.readAllBytes(new File(DATA + "cue_data.json").toPath()), "UTF-8");
        // The app's stored copy must equal the source JSON with every CR and LF character removed.
        assertEquals(json.replaceAll("[\r\n]", ""), IoUtils.readFileToString(vm.getApplication(), activity.getString(CUEResources.StringRes.kDataJSONFile)));

        assertEquals(new HashSet<>(Arrays.asList("4271935", "9346178")), vm.getLightShowMaps().getValue().keySet());
        List<LightCue> cues = vm.getLightShowMaps().getValue().get("4271935").getSortedLightShows();
        // The light show holds 22 sorted cues, and the second cue's tertiary colour is blue.
        assertEquals(22, cues.size());
        assertEquals(Color.BLUE, cues.get(1).getColors().getTertiaryColor());
        assertEquals(Collections.singleton("6813502"), vm.getSelfieCamMaps().getValue().keySet());
        assertEquals("http://localhost:38765/media/blueframe.png",
                vm.getSelfieCamMaps().getValue().get("6813502").getFilters().getValue("Blue frame"));
        assertEquals(Collections.singleton("1590847"), vm.getTriviaGameMaps().getValue().keySet());
        // The trivia game's trigger offset, looked up by its own id, must read as 3000 ms.
        assertEquals(3000, Playback.getTriggerOffsetMillis(vm.getTriviaGameMaps().getValue().get("1590847"), "1590847"));

        AppHost.idle(100);
        assertEquals("Listening for the show...", text(activity, CUEResources.IdRes.fragment_light_show_listening_label));
        DrawerLayout drawer = activity.findViewById(CUEResources.IdRes.main_activity_drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Frames let the drawer finish opening before Info is chosen, and the next second of
        // frames lets the info screen appear.
        AppHost.frames(activity, 1000);
        ((NavigationView) activity.findViewById(CUEResources.IdRes.main_activity_navigation_view)).getMenu()
                .performIdentifierAction(CUEResources.IdRes.nav_info, 0);
        AppHost.frames(activity, 1000);
        assertEquals("Light up the show", text(activity, CUEResources.IdRes.cueinfo_titleTV));
        assertEquals("Your phone is part of the show", text(activity, CUEResources.IdRes.cueinfo_subtitleTV));
        assertEquals("Join the trivia.", text(activity, CUEResources.IdRes.cueinfo_footerBodyRightTV));
    }

    @Test
    public void failedOrEmptyDownloadReportsFalseAndUnreadableDataHandsNull() throws Exception {
        CUEActivity activity = AppHost.launchListening().get();
        CUEDataViewModel vm = loaded(activity);
        // Collects every tone-availability answer so a test can see how many came and what they
        // were.
        final List<Boolean> answers = new ArrayList<>();
        vm.getToneAvailable().observeForever(answers::add);
        final List<Object> data = new ArrayList<>();
        // Collects every cue data value, nulls included, since a null marks unreadable data.
        vm.getCueData().observeForever(data::add);
        String file = activity.getString(CUEResources.StringRes.kDataJSONFile);
        // Kept so that failed loads can be shown not to overwrite the stored data.
        String stored = IoUtils.readFileToString(vm.getApplication(), file);

        Path folder = Files.createTempDirectory("cue");
        Files.write(folder.resolve("empty.json"), "{}".getBytes());
        // lightShows holds a number here, so the content is valid JSON but cannot be read as data.
        Files.write(folder.resolve("bad.json"), "{\"lightShows\": 5}".getBytes());
        HttpServer server = CueServer.start(0, folder.toFile());
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            // Neither a missing file nor an empty object may give anything but a single false
            // answer and the generic error.
            for (String name : new String[]{"missing.json.gz", "empty.json.gz"}) {
                // Cleared on each round so the single-element check covers only this load.
                answers.clear();
                vm.setToneSource(new StringPair(url + name, file));
                AppHost.await(name, () -> !answers.isEmpty());
                assertEquals(Collections.singletonList(false), answers);
                assertErrorShown(activity);
            }
            assertEquals(stored, IoUtils.readFileToString(vm.getApplication(), file));

            vm.setToneSource(new StringPair(url + "bad.json.gz", file));
            // Malformed data posts a null cue data value rather than an answer on tone
            // availability.
            AppHost.await("bad data", () -> data.contains(null));
            assertErrorShown(activity);
        } finally {
            server.stop(0);
        }

        // Two loads in a row: the first one's late failure is not taken for the second's answer.
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        final AtomicInteger asked = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A pool lets both requests block on their latches at once; the default executor would
        // handle one request at a time, and the second would never arrive.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            asked.incrementAndGet();
            // The path picks the latch and the reply: first gets a 404 with no body (length -1),
            // second gets a 200 with the gzipped JSON.
            boolean isFirst = exchange.getRequestURI().getPath().equals("/first");
            try {
                (isFirst ? first : second).await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write("{\"title\": \"Second\"}".getBytes("UTF-8"));
            }
            exchange.sendResponseHeaders(isFirst ? 404 : 200, isFirst ? -1 : gzipped.size());
            exchange.getResponseBody().write(isFirst ? new byte[0] : gzipped.toByteArray());
            exchange.close();
        });
        slow.start();
        String slowUrl = "http://localhost:" + slow.getAddress().getPort() + "/";
        try {
            answers.clear();
            vm.setToneSource(new StringPair(slowUrl + "first", "first.json"));
            vm.setToneSource(new StringPair(slowUrl + "second", "second.json"));
            // Both requests must be in before either is released, so the first failure comes after
            // the second load was asked for.
            AppHost.await("both requests", () -> asked.get() == 2);
            first.countDown();
            // 300 ms gives the first request's 404 time to reach the view model before the second
            // request is released.
            AppHost.idle(300);
            second.countDown();
            AppHost.await("the answer", () -> !answers.isEmpty());
            // The extra idle leaves room for any late answer; the list must still hold exactly one
            // true, so the 404 gave no false.
            AppHost.idle(200);
            assertEquals(Collections.singletonList(true), answers);
        } finally {
            slow.stop(0);
        }
    }

    /** Waits for the generic error's Snackbar, then for it to go, so the next one is new. */
    private static void assertErrorShown(final CUEActivity activity) throws Exception {
        final String message = activity.getString(CUEResources.StringRes.cue_generic_error_message);
        AppHost.await("error shown", () -> {
            TextView t = activity.findViewById(android.support.design.R.id.snackbar_text);
            // The snackbar view is null when no Snackbar is shown; contentEquals compares the
            // shown CharSequence with the message.
            return t != null && message.contentEquals(t.getText());
        });
        AppHost.await("error gone", () -> activity.findViewById(android.support.design.R.id.snackbar_text) == null);
    }

    @Test
    public void preloadsLightShowImagesAndAudio() throws Exception {
        CUEActivity activity = AppHost.launchListening().get();
        CUEDataViewModel vm = loaded(activity);
        final String tone = "http://localhost:38765/media/tone.wav";
        // The cache path is derived from the tone's URL, and the file must not exist yet, so the
        // preload below is what writes it.
        final File cached = new File(LightShow.getCachePath(activity, tone));
        final byte[] expected = Files.readAllBytes(new File(DATA + "media/tone.wav").toPath());
        // Clearing Fresco's caches makes the memory-cache checks reflect only this preload.
        Fresco.getImagePipeline().clearCaches();
        assertFalse(cached.exists());

        // cue_client_id is the default client "CUE", so the app itself skips preloading.
        new MediaPreloader(activity).preloadMedia(vm.getCueData().getValue());
        // The full-length check keeps a file that is still being written from being read early;
        // both images must also be in the bitmap memory cache.
        AppHost.await("media", () -> cached.length() == expected.length
                && Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse("http://localhost:38765/media/red.png"))
                && Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse("http://localhost:38765/media/blue.png")));
        assertArrayEquals(expected, Files.readAllBytes(cached.toPath()));

        // A download that breaks off leaves no file, so the next preload fetches the track again.
        final AtomicInteger gets = new AtomicInteger();
        HttpServer dropping = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Length 0 starts a chunked body of unknown length. The first request gets 1000 bytes and
        // then a thrown exception, so the client sees the body cut off; later requests send the
        // same bytes and close normally.
        dropping.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            if (gets.incrementAndGet() == 1) {
                exchange.getResponseBody().flush();
                throw new IOException("the connection drops before the body's end");
            }
            exchange.close();
        });
        dropping.start();
        String track = "http://localhost:" + dropping.getAddress().getPort() + "/track.wav";
        File partial = new File(LightShow.getCachePath(activity, track));
        try {
            // The broken download returns false and leaves nothing at the cache path; the retry
            // returns true with all 1000 bytes.
            assertFalse(MediaFiles.ensureDownloaded(activity, track));
            assertFalse(partial.exists());
            assertTrue(MediaFiles.ensureDownloaded(activity, track));
            assertEquals(1000, partial.length());
        } finally {
            dropping.stop(0);
        }
    }
}
