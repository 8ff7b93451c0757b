package com.selrodor.engine.android_wrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Wrapper class. Wraps Android audio.
 */
public class Wrapper {

    private static final String LOG_TAG = Wrapper.class.getSimpleName();

    private boolean mSetup = false;
    private static Wrapper instance = null;
    private RecordingThread recordingThread = null;
    private WrapperCallbackInterface consumer = null;

    /**
     * Constructor, logs device information.
     */
    public Wrapper() {
        Log.i(LOG_TAG, "Build.BRAND:            " + Build.BRAND);
        Log.i(LOG_TAG, "Build.MANUFACTURER:     " + Build.MANUFACTURER);
        Log.i(LOG_TAG, "Build.MODEL:            " + Build.MODEL);
        Log.i(LOG_TAG, "Build.DEVICE:           " + Build.DEVICE);
        Log.i(LOG_TAG, "Build.PRODUCT:          " + Build.PRODUCT);
        Log.i(LOG_TAG, "Build.CPU_ABI:          " + Build.CPU_ABI);
        Log.i(LOG_TAG, "Build.CPU_ABI2:         " + Build.CPU_ABI2);
        Log.i(LOG_TAG, "Build.VERSION.SDK_INT:  " + Build.VERSION.SDK_INT);
        Log.i(LOG_TAG, "Build.VERSION.RELEASE:  " + Build.VERSION.RELEASE);
        Log.i(LOG_TAG, "Build.TYPE:             " + Build.TYPE);
    }

    /**
     * Returns the singleton instance, creating it on first use.
     * @return singleton Wrapper
     */
    public static Wrapper getInstance() {
        if (instance == null) {
            instance = new Wrapper();
        }
        return instance;
    }

    public void setTriggerCallback(WrapperCallbackInterface consumer) {
        this.consumer = consumer;
    }

    /**
     * Start listening (i.e. recording and listening for inaudibles).
     * This MUST be called to start listening for inaudibles.
     */
    public void startListening() {
        // No-op until setupWithConfig has built the recording thread.
        if (recordingThread != null)
            recordingThread.startRecording();
    }

    /**
     * Stop listening (i.e. recording and listening for inaudibles).
     * You will have to call start again in order to start recording again.
     */
    public void stopListening() {
        // Waits for the recording loop to end; a later startListening starts a new thread.
        if (recordingThread != null)
            recordingThread.stopRecording();
    }

    /**
     * One-time setup upon app start up.
     * This MUST be called before listening can start.
     *
     * @param context     Android app context
     * @param apiKey      your API key
     * @param licenseCode your license code
     * @return 0 on success, -2 if the record-audio permission is missing
     */
    public int setupWithConfig(Context context, String apiKey, String licenseCode) {
        UserData.setApplicationContext(context);
        // Anything but PERMISSION_GRANTED returns -2 and builds no recorder.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Runs on every granted call, even when the recorder already exists.
            this.setupJNI(apiKey, licenseCode);

            // The recorder is built only once; later calls still return 0.
            if (recordingThread == null) {
                AudioRecord audioRecord = getAudioRecord(context);
                recordingThread = new RecordingThread(
                        new AudioDataReceivedListener() {
                            @Override
                            public void onAudioDataReceived(short[] data, int buflen, int sampleRate) {
                                for (int i = 0; i < buflen; ++i) {
                                    // Scales 16-bit samples to about [-1.00003, 1]; e.g. 16384
                                    // becomes 0.50002.
                                    audioBufferFloat[i] = data[i] / 32767.0f;
                                }
                                feedJNI(audioBufferFloat, buflen, sampleRate);
                            }
                        }, audioRecord
                );
                // Set even when getAudioRecord returned null; the thread then returns at once
                // without reading.
                mSetup = true;
            }
            return 0;
        }
        else { //PERMISSION_DENIED
            Log.e(LOG_TAG,"You don't have permissions to record audio, please handle mic-permissions in your application");
            return -2;
        }
    }
    /**
     * Get the engine GUID for user verification
     *
     * @return engine GUID - unique ID set up for the engine
     */
    public String getEngineDeviceId() {
        UserData userData = new UserData();
        // Empty string until something stores this key.
        return userData.getValue("cue_engine_guid");
    }

    /**
     * Shared by the callback; sized MAX_BUFLEN because each read returns at most 128 samples.
     */
    private static float[] audioBufferFloat = new float[RecordingThread.MAX_BUFLEN];

    /**
     * Instantiate AudioRecord (place where the actual recording takes place)
     *
     * @param context context used to obtain the AudioManager
     * @return AudioRecord or NULL if something went wrong
     */
    private AudioRecord getAudioRecord(final Context context) {
        AudioRecord mRecorder = null;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (am == null) {
            Log.e(LOG_TAG, "AudioRecord failed to init. Could not instantiate AudioManager.");
        } else {
            // Logs only; has no effect on the recorder.
            print_curiosityValue(am);
            String str = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // The device output rate is reused as the capture rate.
            int SAMPLE_RATE = Integer.parseInt(str);
            Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_OUTPUT_SAMPLE_RATE:" + str);
            // 40000 Hz captures frequencies up to 20000 Hz; common rates 44100 and 48000 pass.
            if (SAMPLE_RATE < 40000) {
                Log.e(LOG_TAG, "Seems your device doesn't support ultrasound (recording)");
            } else {
                try {
                    int AudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                    int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioEncoding);
                    int audioSource = MediaRecorder.AudioSource.DEFAULT;

                    // Only logged; construction still runs and the state check below decides.
                    if (AudioRecord.ERROR_BAD_VALUE == minBufferSize) {
                        Log.e(LOG_TAG, "Can not get minimum buffer size for native device sample rate");
                    }
                    Log.i(LOG_TAG, "(getAudioRecord) AudioRecord.getMinBufferSize() = " + minBufferSize);

                    mRecorder = new AudioRecord(
                            audioSource,
                            SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioEncoding,
                            minBufferSize);
                    // A constructed recorder can still fail to initialize; callers get null
                    // instead.
                    if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        Log.i(LOG_TAG, "(getAudioRecord) AudioRecord() SUCCESSFUL!");
                        print_getAudioRecord_stuff(mRecorder);
                    } else {
                        mRecorder = null;
                        Log.e(LOG_TAG, "AudioRecord failed to init");
                    }

                } catch (Exception e) {
                    // Any construction failure also yields null, so callers test only for null.
                    mRecorder = null;
                    Log.e(LOG_TAG, "Error creating AudioRecord");
                    Log.e(LOG_TAG, "Shouldn't reach here! :| ");
                }
            }
        }
        return mRecorder;
    }

    public boolean isSetup() {
        return mSetup;
    }

    /**
     * Setup calls into the foreign function library
     *
     * @param apiKey      api key
     * @param licenseCode license code
     */
    private native int setupJNI(String apiKey, String licenseCode);

    /**
     * @param audioBuffer  raw input data
     * @param buflen       number of valid samples in the buffer
     * @param sampleRate   sample rate of the recording
     */
    private native int feedJNI(float[] audioBuffer, int buflen, double sampleRate);

    /**
     * This callback will be called from native code
     * @param json trigger data
     */
    @Keep
    private void gotTriggerFromJNI(final String json) {
        // Called only from native code, hence @Keep; with no consumer set the trigger is logged
        // and dropped.
        Log.v("JNI", json);
        if (consumer != null) {
            consumer.gotTrigger(json);
        }
    }

    private void print_curiosityValue(AudioManager am)
    {
        String str;
        String magicAM;

        // PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED exists from API 24; older devices log N/A.
        magicAM = (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) ?  am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) : "N/A";
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED:" + magicAM);

        // Near-ultrasound properties exist from API 23.
        magicAM = (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) ? am.getProperty(AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND) : "N/A";
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND:" + magicAM);

        magicAM = (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) ? am.getProperty(AudioManager.PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND) : "N/A";
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND:" + magicAM);

        str = am.getProperty(am.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_OUTPUT_FRAMES_PER_BUFFER:" + str);
    }

    /**
     * Logs details of the AudioRecord for debugging.
     *
     * @param mRecorder the initialized recorder
     */
    private void print_getAudioRecord_stuff(AudioRecord mRecorder)
    {
        int audioConfig;
        int magicNUM;
        String str;
        // Order matches the MediaRecorder.AudioSource constants 0 to 9, so the source value
        // indexes it directly.
        String[] astr = {"DEFAULT" , "MIC" , "VOICE_UPLINK" , "VOICE_DOWNLINK" , "VOICE_CALL" ,
                "CAMCORDER" , "VOICE_RECOGNITION" , "VOICE_COMMUNICATION" , "REMOTE_SUBMIX" ,
                "UNPROCESSED"};

        audioConfig = mRecorder.getAudioSource();
        str = astr[audioConfig];
        Log.i(LOG_TAG, "(getAudioRecord) getAudioSource() = " + str);
        audioConfig = mRecorder.getSampleRate();
        Log.i(LOG_TAG, "(getAudioRecord) getSampleRate()  = " + audioConfig);

        // getBufferSizeInFrames exists from API 23; -1 marks older devices.
        magicNUM = (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) ?  mRecorder.getBufferSizeInFrames() : -1;
        Log.i(LOG_TAG, "(getAudioRecord) getBufferSizeInFrames()  = " + magicNUM);
    }

    // Loads the native library.
    static {
        // Runs at class load, before any native method on Wrapper can be called.
        System.loadLibrary("jniWrapper");
    }
}
