/*
 * Stand-in for the proprietary audio engine library (libjniWrapper), which cannot be had. It
 * implements the two natives of com.selrodor.engine.android_wrapper.Wrapper with this scheme:
 *
 * setupJNI(config, licence): reads minFreq, maxFreq, nBits, tonesPerTrigger and silence_ms from
 *   the engine config JSON (defaults 17500, 19500, 11, 3, 200), resets the decoder, returns 0.
 * feedJNI(samples, n, rate): samples (floats in [-1,1], any chunk size) are cut into blocks of
 *   N = 1024 samples, each Hann-windowed. Bit i (0..nBits-1) has the frequency
 *   f_i = minFreq + i * (maxFreq - minFreq) / (nBits - 1); its block power P_i is measured with
 *   Goertzel at exactly f_i. With E = the windowed block's energy (sum of (w[n]x[n])^2), bit i is
 *   on when P_i > 10 * E and P_i >= max(P) / 4 (white noise gives P/E ~ 1, k equal sines give
 *   P/E ~ N/(3k), 31 for all 11 bits), so the level of the signal does not matter.
 *   A block's value is the mask of the bits on (bit i -> 1 << i). A tone is a run of non-zero
 *   blocks; its value is the mask held for the most consecutive blocks, and it counts only if
 *   that run is >= 2 blocks. It ends at the first block with no bit on; its value is then
 *   appended as the next base-2^nBits digit, big-endian (value = (value << nBits) | tone, as
 *   unsigned 64-bit). After tonesPerTrigger tones, or once a trigger has a tone and
 *   2 * silence_ms of empty blocks follow it (so leading zero digits may be left out), the value
 *   is passed in plain decimal to the Wrapper's gotTriggerFromJNI(String) and the decoder starts
 *   the next trigger. feedJNI returns 1 when a trigger fired during the call, else 0.
 *
 * Both calls hold one lock, as recording threads of the Wrapper may feed at the same time.
 *
 * To send key K with T = tonesPerTrigger and B = nBits: split K into T base-2^B digits, most
 * significant first, and play each digit as a sum of equal sines at the f_i of its set bits
 * (peak within [-1,1]) for duration_ms (>= 3 * N samples, 64 ms at 48 kHz), then silence_ms of
 * silence (>= 2 * N samples, < 2 * silence_ms); a digit 0 has no tone, so only leading digits
 * may be 0. After the trigger leave 2 * silence_ms + 50 ms of silence (needed when digits were
 * left out, else the next trigger's tones join this one).
 */
#include <jni.h>
#include <pthread.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>

#define N 1024
#define MAX_BITS 32
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static double minFreq, maxFreq, silenceMs, rate;
static int nBits, tonesPerTrigger, fill, run, bestRun, tones, silent;
static unsigned prevMask, bestMask;
static double coeff[MAX_BITS], win[N];
static float block[N];
static unsigned long long value;

static double configNumber(const char *json, const char *key, double def) {
    char quoted[64];
    const char *p;
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    p = json ? strstr(json, quoted) : NULL;
    if (p == NULL || (p = strchr(p + strlen(quoted), ':')) == NULL) {
        return def;
    }
    return strtod(p + 1, NULL);
}

static void reset(void) {
    fill = prevMask = run = bestMask = bestRun = tones = silent = 0;
    value = 0;
}

/* Returns the mask of the bits on in the full block. */
static unsigned blockMask(void) {
    double power[MAX_BITS], energy = 0, maxPower = 0;
    int i, n;
    unsigned mask = 0;
    for (n = 0; n < N; n++) {
        double x = block[n] * win[n];
        block[n] = (float) x;
        energy += x * x;
    }
    for (i = 0; i < nBits; i++) {
        double s1 = 0, s2 = 0;
        for (n = 0; n < N; n++) {
            double s = block[n] + coeff[i] * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        power[i] = s1 * s1 + s2 * s2 - coeff[i] * s1 * s2;
        if (power[i] > maxPower) {
            maxPower = power[i];
        }
    }
    for (i = 0; i < nBits; i++) {
        if (power[i] > 10 * energy && power[i] >= maxPower / 4) {
            mask |= 1u << i;
        }
    }
    return mask;
}

static void fire(JNIEnv *env, jobject obj) {
    char digits[24];
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, "gotTriggerFromJNI", "(Ljava/lang/String;)V");
    jstring str;
    snprintf(digits, sizeof digits, "%llu", value);
    str = (*env)->NewStringUTF(env, digits);
    (*env)->CallVoidMethod(env, obj, mid, str);
    (*env)->DeleteLocalRef(env, str);
    (*env)->DeleteLocalRef(env, cls);
    tones = 0;
    value = 0;
}

/* Segments blocks into tones and tones into triggers; returns 1 when a trigger fired. */
static int onBlock(JNIEnv *env, jobject obj, unsigned mask) {
    if (mask != 0) {
        run = mask == prevMask ? run + 1 : 1;
        prevMask = mask;
        if (run > bestRun) {
            bestRun = run;
            bestMask = mask;
        }
        return 0;
    }
    prevMask = run = 0;
    if (bestRun >= 2) {
        value = (value << nBits) | bestMask;
        tones++;
        silent = 0;
    }
    bestRun = bestMask = 0;
    if (tones > 0 && (tones >= tonesPerTrigger || ++silent * (double) N >= 2 * silenceMs * rate / 1000)) {
        fire(env, obj);
        return 1;
    }
    return 0;
}

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jint setup(JNIEnv *env, jstring apiKey) {
    const char *json = apiKey ? (*env)->GetStringUTFChars(env, apiKey, NULL) : NULL;
    int n;
    minFreq = configNumber(json, "minFreq", 17500);
    maxFreq = configNumber(json, "maxFreq", 19500);
    nBits = (int) configNumber(json, "nBits", 11);
    tonesPerTrigger = (int) configNumber(json, "tonesPerTrigger", 3);
    silenceMs = configNumber(json, "silence_ms", 200);
    if (json) {
        (*env)->ReleaseStringUTFChars(env, apiKey, json);
    }
    if (nBits < 1 || nBits > MAX_BITS) {
        nBits = 11;
    }
    for (n = 0; n < N; n++) {
        win[n] = 0.5 - 0.5 * cos(2 * M_PI * n / N);
    }
    rate = 0;
    reset();
    return 0;
}

static jint feed(JNIEnv *env, jobject obj, jfloatArray audioBuffer, jint buflen, jdouble sampleRate) {
    float chunk[256];
    int done = 0, fired = 0, i;
    if (sampleRate != rate) {
        rate = sampleRate;
        for (i = 0; i < nBits; i++) {
            double f = nBits > 1 ? minFreq + i * (maxFreq - minFreq) / (nBits - 1) : minFreq;
            coeff[i] = 2 * cos(2 * M_PI * f / rate);
        }
        reset();
    }
    while (done < buflen && !(*env)->ExceptionCheck(env)) {
        int count = buflen - done < 256 ? buflen - done : 256;
        (*env)->GetFloatArrayRegion(env, audioBuffer, done, count, chunk);
        if ((*env)->ExceptionCheck(env)) {
            return fired;
        }
        for (i = 0; i < count; i++) {
            block[fill++] = chunk[i];
            if (fill == N) {
                fill = 0;
                fired |= onBlock(env, obj, blockMask());
            }
        }
        done += count;
    }
    return fired;
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_android_1wrapper_Wrapper_setupJNI(
        JNIEnv *env, jobject obj, jstring apiKey, jstring licenseCode) {
    jint result;
    pthread_mutex_lock(&lock);
    result = setup(env, apiKey);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_android_1wrapper_Wrapper_feedJNI(
        JNIEnv *env, jobject obj, jfloatArray audioBuffer, jint buflen, jdouble sampleRate) {
    jint fired;
    pthread_mutex_lock(&lock);
    fired = feed(env, obj, audioBuffer, buflen, sampleRate);
    pthread_mutex_unlock(&lock);
    return fired;
}
