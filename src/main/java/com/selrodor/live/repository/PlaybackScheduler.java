/*
 * Plays an Alert's light cues in real time on the main looper and reports progress through a
 * LiveData of ScheduleEvent. schedule cancels any running playback and starts a fresh
 * ScheduleHandler. The handler computes the wall-clock show start and chains one message per cue,
 * starting from the first cue that is due. It posts START, then one LIGHT event per cue, then END
 * 200 ms after the last cue. cancel removes pending cue and end messages and posts null to that
 * playback's LiveData.
 */
package com.selrodor.live.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.alert.LightCue;

import java.util.List;

public class PlaybackScheduler {

    /**
     * The current playback, or null; every schedule call replaces it.
     */
    private ScheduleHandler handler;

    public LiveData<ScheduleEvent> schedule(Alert cue) {
        cancel();

        // Each schedule call returns a new LiveData, and observers of an earlier playback receive
        // null when that playback is cancelled.
        MutableLiveData<ScheduleEvent> liveData = new MutableLiveData<>();
        handler = new ScheduleHandler(cue, Looper.getMainLooper(), liveData);
        handler.start();
        return liveData;
    }

    public void cancel() {
        if (handler != null) {
            handler.stop();
            handler = null;
        }
    }

    private class ScheduleHandler extends Handler {

        private final Alert cue;
        private final MutableLiveData<ScheduleEvent> result;

        /**
         * Wall-clock milliseconds of show time 0; set when message 1 is handled.
         */
        private long showStartTime;

        ScheduleHandler(Alert cue, Looper looper, MutableLiveData<ScheduleEvent> result) {
            super(looper);
            this.cue = cue;
            this.result = result;
        }

        public void start() {
            // Message 1 sets up the show, message 3 fires one cue and queues the next, and message
            // 4 reports the end.
            sendEmptyMessage(1);
        }

        void stop() {
            removeMessages(1);
            removeMessages(3);
            removeMessages(4);
            result.postValue(null);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // With cues in time order, lightIndex ends one past the last cue timed before
                    // minus the start offset. For example, offset −5000 with cues at 1000, 4000
                    // and 6000 gives index 2, so playback begins with the 6000 cue.
                    int lightIndex = 0;

                    final List<LightCue> lightCues = cue.getSortedLightShows();
                    long maxEndTime = Integer.MIN_VALUE;
                    for (int i = 0; i < lightCues.size(); i++) {
                        LightCue lightCue = lightCues.get(i);
                        long endTime = lightCue.getTime() + lightCue.getDurationMillis();
                        if (maxEndTime < endTime) {
                            maxEndTime = endTime;
                        }
                        // Skip light cues that lie before the start offset
                        if (lightCue.getTime() < (-cue.getStartTimeMillis())) {
                            lightIndex = i + 1;
                        }
                    }

                    // showStartTime is the wall-clock moment of show time 0. Example: offset −5000
                    // at now 100000 gives 95000, so a cue at 6000 fires 1000 ms later.
                    showStartTime = now() + cue.getStartTimeMillis();
                    scheduleAt(lightIndex);
                    result.postValue(new ScheduleEvent(cue, ScheduleEvent.TYPE_START, null));
                    break;
                case 3:
                    int index = msg.arg1;
                    LightCue lightcue = (LightCue) msg.obj;
                    result.postValue(new ScheduleEvent(cue, ScheduleEvent.TYPE_LIGHT, lightcue));
                    // Chaining one message at a time keeps at most one cue message queued, and
                    // stop removes it.
                    scheduleAt(index + 1);
                    break;
                case 4:
                    result.postValue(new ScheduleEvent(cue, ScheduleEvent.TYPE_END, null));
                    break;
            }
        }

        private void scheduleAt(int index) {
            List<LightCue> lightCues = cue.getSortedLightShows();
            if (index >= lightCues.size()) {
                // The END event follows the last cue by 200 ms. An Alert with no remaining cues
                // ends 200 ms after the start.
                sendEmptyMessageDelayed(4, 200);
                return;
            }

            LightCue lightCue = lightCues.get(index);

            // Measured from showStartTime, not the previous cue, so handling lag does not
            // accumulate; a cue already due gets a negative delay and runs as soon as possible.
            long delay = showStartTime + lightCue.getTime() - now();
            Message message = obtainMessage();
            message.what = 3;
            message.arg1 = index;
            message.obj = lightCue;
            sendMessageDelayed(message, delay);
        }

        /**
         * This is wall-clock time, so a change of the device clock shifts cues that have not been
         * queued yet, while Handler delays run on uptime.
         */
        private long now() {
            return System.currentTimeMillis();
        }
    }

    /**
     * item is set only for TYPE_LIGHT and is null for START and END.
     */
    public static class ScheduleEvent {

        public static final int TYPE_START = 0;
        public static final int TYPE_LIGHT = 1;
        public static final int TYPE_END = 2;

        private final Alert cue;
        private final int type;
        private final LightCue item;

        private ScheduleEvent(Alert cue, int type, LightCue item) {
            this.cue = cue;
            this.type = type;
            this.item = item;
        }

        public Alert getCue() {
            return cue;
        }

        public int getType() {
            return type;
        }

        public LightCue getItem() {
            return item;
        }
    }
}
