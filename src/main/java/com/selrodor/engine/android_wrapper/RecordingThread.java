package com.selrodor.engine.android_wrapper;

import android.media.AudioRecord;
import android.os.Process;
import android.util.Log;

/**
 * Recording thread, records and sends audio callback.
 */
public class RecordingThread {
    private static final String LOG_TAG = RecordingThread.class.getSimpleName();

    private volatile boolean recordingShouldContinue = false;    //disable recording by default
    private AudioDataReceivedListener listener; //callback

    /**
     * At 48000 Hz, 128 samples span about 2.7 ms.
     */
    public static final int MAX_BUFLEN = 128;

    private Thread thread;
    private AudioRecord audioRecord;

    RecordingThread(AudioDataReceivedListener listener, AudioRecord audioRecord) {
        this.listener = listener;
        this.audioRecord = audioRecord;
    }

    /**
     * True between start and stop, whether or not the loop still runs.
     */
    public boolean isRecording() {
        return (thread != null);
    }

    public void startRecording() {
        // Repeated starts are no-ops.
        if (thread != null) {   //if recording already
            return;
        }
        recordingShouldContinue = true;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });
        thread.start();
    }

    public void stopRecording() {
        if (thread == null) {
            return;
        }
        // Signals the loop and waits while it ends its current read and stops the recorder, so a
        // later start cannot run a second loop beside it.
        recordingShouldContinue = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }


    private void record() {
        Log.v(LOG_TAG, "Start");
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        if (audioRecord == null) {
            return;
        }

        Log.v(LOG_TAG, "audioRecord.startRecording");

        short[] audio = new short[MAX_BUFLEN];

        audioRecord.startRecording();
        while (recordingShouldContinue) {   //here we get all audio, no matter if is it valid our not
            final int numberRead = audioRecord.read(audio, 0, audio.length);
            if (numberRead < 0) {   // an error code, e.g. the microphone is busy
                Log.e(LOG_TAG, "audioRecord.read failed: " + numberRead);
                break;
            }
            // The array is reused each pass; the listener must copy what it keeps.
            listener.onAudioDataReceived(audio, numberRead, audioRecord.getSampleRate());
        }
        audioRecord.stop();
    }
}
