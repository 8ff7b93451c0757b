/*
 * Keeps one static SoundPool holding four game sounds and plays them by the public ids. It
 * remembers the last stream of each sound, so replaying a sound or calling stopAll stops it. load
 * has to run before play or stopAll, and later load calls do nothing.
 */
package com.selrodor.live.utils.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.selrodor.live.CUEResources;

public class SoundEffects {
    public static final int RULES_DISPLAY_COUNTDOWN_SOUND_ID = 1;
    public static final int QUESTION_COUNTDOWN_SOUND_ID = 2;
    public static final int ANSWER_CORRECT_SOUND_ID = 3;
    public static final int ANSWER_INCORRECT_SOUND_ID = 4;
    /**
     * This order sets the order of loading in load and of stopping in stopAll.
     */
    private static final int[] SOUND_IDS = new int[] {
            RULES_DISPLAY_COUNTDOWN_SOUND_ID,
            QUESTION_COUNTDOWN_SOUND_ID,
            ANSWER_CORRECT_SOUND_ID,
            ANSWER_INCORRECT_SOUND_ID
    };

    /**
     * Maps each public sound id to its raw audio resource.
     */
    private static final SparseIntArray RESOURCE_IDS = new SparseIntArray();
    static {
        RESOURCE_IDS.put(RULES_DISPLAY_COUNTDOWN_SOUND_ID, CUEResources.RawRes.rules_countdown);
        RESOURCE_IDS.put(QUESTION_COUNTDOWN_SOUND_ID, CUEResources.RawRes.question_countdown);
        RESOURCE_IDS.put(ANSWER_CORRECT_SOUND_ID, CUEResources.RawRes.answer_correct);
        RESOURCE_IDS.put(ANSWER_INCORRECT_SOUND_ID, CUEResources.RawRes.answer_incorrect);
    }


    private static SoundPool soundPool = null;
    /**
     * loadedIds maps public id to SoundPool sample id. playingStreams maps public id to the last
     * stream started, where 0 means none.
     */
    private static SparseIntArray loadedIds = new SparseIntArray();
    private static SparseIntArray playingStreams = new SparseIntArray();

    public static void load(Context context) {
        if(soundPool != null) {
            return;
        }

        // Lollipop and newer describe the sounds as game sonification. Older versions use the
        // deprecated constructor with one stream on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
        else {
            int maxStreams = 1;
            int streamType = AudioManager.STREAM_MUSIC;
            int srcQuality = 1;
            //noinspection deprecation
            soundPool = new SoundPool(maxStreams, streamType, srcQuality);
        }

        for(int soundId : SOUND_IDS) {
            int resourceId = RESOURCE_IDS.get(soundId);
            // SoundPool loads asynchronously, so play called before loading finishes gets stream 0
            // and stays silent.
            int loadedId = soundPool.load(context, resourceId, 1);
            loadedIds.put(soundId, loadedId);
        }
    }

    /**
     * Stops the sound's previous stream first, so one sound never overlaps itself. An unknown id
     * looks up sample 0, plays nothing and stores stream 0. A loop value of -1 repeats until
     * stopped. Both volumes are full and the rate is normal.
     */
    public static void play(int id, boolean loop) {
        int loadedId = loadedIds.get(id);
        int oldStreamId = playingStreams.get(id);

        if(oldStreamId > 0) {
            soundPool.stop(oldStreamId);
        }

        int physVolume = 1;
        int priority = 1;
        int rate = 1;
        int newStreamId = soundPool.play(
                loadedId,
                physVolume,
                physVolume,
                priority,
                loop ? -1 : 0,
                rate);
        playingStreams.put(id, newStreamId);
    }

    /**
     * Stops each sound's last stream but leaves playingStreams as it is.
     */
    public static void stopAll() {
        for(int soundId : SOUND_IDS) {
            int streamId = playingStreams.get(soundId);
            if(streamId > 0) {
                soundPool.stop(streamId);
            }
        }
    }
}
