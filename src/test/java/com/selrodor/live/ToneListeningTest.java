/*
 * Robolectric tests of the microphone path from recorder reads to screens and analytics. Each test
 * installs a ShadowAudioRecord source that decides what every read returns and how long it takes,
 * launches the app through AppHost, and polls for a screen, a logged event or the recorder's
 * state. The static sRecord and sReads are written by sources on recording threads and read by the
 * test thread; awaitRecordingStopped relies on a source having set sRecord first. play and tone
 * together serve a three-tone signal at 48 kHz in real time.
 */
package com.selrodor.live;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selrodor.engine.android_wrapper.Wrapper;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEMicPermissionsFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToneListeningTest {

    /**
     * The recorder that last got a source, set by play's provider or the busy-mic source;
     * awaitRecordingStopped reads its state, so one of those must have run first.
     */
    private static volatile AudioRecord sRecord;
    /**
     * Reads served so far; recording threads add to it while the test thread polls it.
     */
    private static volatile int sReads;

    @After
    public void clearSource() {
        // ShadowAudioRecord keeps sources statically, so without this one test's source would feed
        // the next test's recorder.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void heardToneRunsItsLightShowUntilStop() throws Exception {
        ActivityController<CUEActivity> controller = AppHost.launchListening();
        CUEActivity activity = controller.get();
        final CUELightShowFragment screen = (CUELightShowFragment) AppHost.screen(activity);
        final TextView label = screen.getView().findViewById(CUEResources.IdRes.fragment_light_show_listening_label);
        // The listening text shows that the data arrived and listening began; a tone played
        // earlier could go unheard.
        AppHost.await("data", () -> "Listening for the show...".equals(label.getText().toString()));

        // The tone begins after 2048 samples of silence, about 43 ms at 48 kHz, and plays at
        // real-time pace.
        play(tone(4271935));
        AppHost.await("show", () -> logged("light_show trigger=4271935"));
        assertTrue(logged("event_triggerHeard trigger=4271935"));
        // The same fragment instance: the light-show tone runs on the current screen instead of
        // replacing it.
        assertSame(screen, AppHost.screen(activity));
        assertEquals(View.GONE, label.getVisibility());
        final View background = screen.getView().findViewById(CUEResources.IdRes.light_show_color_background);
        // The background starts opaque black, so any other colour means a cue has coloured it.
        AppHost.await("colours", () -> ((ColorDrawable) background.getBackground()).getColor() != 0xFF000000);

        // Pausing and stopping the activity has to stop recording; the helper then checks that no
        // further read arrives.
        controller.pause().stop();
        awaitRecordingStopped("mic stopped");
    }

    @Test
    public void quickStopAndStartOfTheEngineLeavesOneRecordingLoop() throws Exception {
        // reading counts reads in progress at the same moment and most keeps its peak, so two
        // overlapping recording loops would push most to 2.
        final AtomicInteger reading = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                most.accumulateAndGet(reading.incrementAndGet(), Math::max);
                // Holds each read for size samples at 20833 ns each, the pace of 48 kHz: 1024
                // samples take about 21 ms, so reads overlap only when two loops run.
                LockSupport.parkNanos(size * 20833L);
                reading.decrementAndGet();
                return size;
            }
        });
        AppHost.launchListening();
        AppHost.await("reads", () -> most.get() > 0);

        // Stop and start with no wait between them: the old loop must be finished before the new
        // one reads, or most reaches 2.
        Wrapper.getInstance().stopListening();
        Wrapper.getInstance().startListening();
        AppHost.idle(300);
        assertEquals(1, most.get());
    }

    @Test
    public void busyMicrophoneEndsTheRecordingLoop() throws Exception {
        sReads = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                sRecord = record;
                sReads++;
                // Every read fails, as with a microphone in use elsewhere; the loop has to end and
                // leave the recorder stopped.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        AppHost.launchListening();
        AppHost.await("a read", () -> sReads > 0);
        awaitRecordingStopped("the loop's end");
    }

    @Test
    public void screensTakeOrIgnoreTonesByType() throws Exception {
        CUEActivity activity = AppHost.launchListening().get();
        CUEDataViewModel data = ViewModelProviders.of(activity).get(CUEDataViewModel.class);
        CUEToneViewModel tones = ViewModelProviders.of(activity, new CUEViewModelFactory(data)).get(CUEToneViewModel.class);
        AppHost.await("data", () -> data.getCueData().getValue() != null);

        tones.processTone("1590847");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the data's rules show 3 s
        Fragment game = AppHost.screen(activity);
        assertTrue(game instanceof CUETriviaGameFragment);
        // A second trivia tone while the game shows is ignored: the same fragment stays.
        tones.processTone("1590847");
        AppHost.idle(200);
        assertSame(game, AppHost.screen(activity));

        tones.processTone("4271935");
        AppHost.await("light show", () -> AppHost.screen(activity) instanceof CUELightShowFragment);
        // A selfie tone replaces the light show, while a light-show tone below leaves the selfie
        // cam in place.
        tones.processTone("6813502");
        AppHost.await("selfie cam", () -> AppHost.screen(activity) instanceof CUESelfieCamFragment);
        Fragment selfieCam = AppHost.screen(activity);
        tones.processTone("4271935");
        AppHost.idle(200);
        assertSame(selfieCam, AppHost.screen(activity));
    }

    @Test
    public void withoutRecordAudioShowsMicPermissions() throws Exception {
        // AppHost.launch, unlike launchListening, is expected to end on the microphone permission
        // screen.
        CUEActivity activity = AppHost.launch().get();
        AppHost.await("mic screen", () -> AppHost.screen(activity) instanceof CUEMicPermissionsFragment);
    }

    /** Waits until the recorder is stopped and no more reads come in. */
    private static void awaitRecordingStopped(String what) throws Exception {
        // Each poll snapshots sReads, idles 100 ms and passes only if no read came in meanwhile
        // and the recorder reports RECORDSTATE_STOPPED; a read during the idle fails the poll and
        // await tries again.
        AppHost.await(what, () -> {
            int reads = sReads;
            AppHost.idle(100);
            return reads == sReads && sRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
        });
    }

    private static boolean logged(String line) {
        // Analytics events are checked through Robolectric's captured log under this tag, and a
        // match needs the whole message to be equal.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves the samples to the app's AudioRecord in real time, then silence.
     */
    private static void play(final short[] samples) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            // Next sample to serve; it advances across every read, whichever recorder asks.
            private int mPos;

            @Override
            public synchronized int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // synchronized because the provider hands this one source object to every
                // recorder, so the position must not be shared by two reads at once.
                for (int i = 0; i < size; i++) {
                    // Past the end of the samples, reads get silence and the loop keeps running.
                    buf[offset + i] = mPos < samples.length ? samples[mPos++] : 0;
                }
                sReads++;
                // Paces each read to real time, so cues heard in the signal line up with the
                // looper's clock.
                LockSupport.parkNanos(size * 20833L);
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            // Remembers the recorder so awaitRecordingStopped can check its state.
            sRecord = record;
            return source;
        });
    }

    /**
     * Key K in the engine stand-in's scheme at 48 kHz with the data's config (17500..19500 Hz,
     * 11 bits, 3 tones of 100 ms, 200 ms apart, 450 ms after).
     */
    private static short[] tone(long key) {
        // Samples per millisecond at 48000 Hz.
        int ms = 48;
        // 2048 samples of lead-in plus 1150 ms: tones start at 0, 300 and 600 ms, the last ends at
        // 700 ms, and 450 ms follow.
        short[] samples = new short[2048 + 1150 * ms];
        for (int d = 0; d < 3; d++) {
            // Splits the key into three 11-bit digits, most significant first: key
            // (1<<22)|(2<<11)|3 gives 1, 2, 3.
            int digit = (int) (key >> (11 * (2 - d))) & 2047;
            for (int n = 0; n < 100 * ms; n++) {
                double x = 0;
                for (int i = 0; i < 11; i++) {
                    // Bit i of the digit adds a sine at 17500 + 200·i Hz, so bit 0 sounds at 17500
                    // Hz and bit 10 at 19500 Hz.
                    x += (digit >> i & 1) * Math.sin(2 * Math.PI * (17500 + 200 * i) * n / 48000.0);
                }
                // Dividing by the number of set bits keeps the sum within ±26000, inside short
                // range; a zero digit gives 0.0/0, NaN, which the cast turns into 0, a silent
                // tone.
                samples[2048 + 300 * ms * d + n] = (short) (26000 * x / Integer.bitCount(digit));
            }
        }
        return samples;
    }
}
