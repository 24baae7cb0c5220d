/*
 * Stand-in for the native CUEEngine library, which cannot be had. It is not the real engine: it
 * implements every native method of com.selrodor.engine.CUEEngine in the plainest way, and only
 * decodes its own signal.
 *
 * Signal: a queue* call stores a frame; getSoundBuf plays it as binary FSK at the caller's sample
 * rate (>= 40000 Hz): 8 preamble symbols at 18000 Hz, then the frame's bits (MSB first) at
 * 18800 Hz (0) / 19600 Hz (1), 10 ms per symbol, then 40 ms of silence. Silence when idle.
 * Frame bytes: mode (0 trigger, 1 live, 2 LL/data/message), length (1..255), message, CRC-8 (0x07).
 * feedJNI takes mono floats in -1..1 at 44100 Hz (DEC_RATE) and, for each frame decoded, calls
 * CUEEngine.receiverCallbackJNI with {"mode":m,"raw-indices":"<message>","latency":ms}, latency
 * being the ms from the start of the signal to its decode.
 * queue* returns 0, or -1 for an empty or over-long message or a full queue (16 frames).
 * getPayloadJNI hands a JSON object back as its payload and anything else gets non-JSON.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define F_SYNC 18000.0
#define F_ZERO 18800.0
#define F_ONE 19600.0
#define SYMS_PER_SEC 100 /* 10 ms symbols */
#define PRE_SYMS 8
#define GAP_SYMS 4
#define AMPLITUDE 16000.0
#define MAX_MSG 255
#define MAX_FRAMES 16

#define MODE_TRIGGER 0
#define MODE_LIVE 1
#define MODE_DATA 2

#define DEC_RATE 44100
#define DEC_N (DEC_RATE / SYMS_PER_SEC) /* 441: the three tones fall on exact DFT bins */
#define DEC_HOP (DEC_N / 8)
#define RING 2048                       /* power of two, > DEC_N + DEC_HOP */

#define TWO_PI 6.283185307179586

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* small maths helpers, so that the library needs no libm */
static long round_l(double x) { return x >= 0 ? (long) (x + 0.5) : -(long) (-x + 0.5); }

static double sin_(double x) {
    x -= TWO_PI * (double) round_l(x / TWO_PI); /* -pi..pi */
    double term = x, sum = x;
    for (int n = 1; n < 12; n++) {
        term *= -x * x / ((2 * n) * (2 * n + 1));
        sum += term;
    }
    return sum;
}

static double cos_(double x) { return sin_(x + TWO_PI / 4); }

static double sqrt_(double x) {
    if (x <= 0) return 0;
    double r = x > 1 ? x : 1;
    for (int i = 0; i < 200; i++) {
        double next = 0.5 * (r + x / r);
        if (next >= r) break;
        r = next;
    }
    return r;
}

static unsigned char crc8(const unsigned char *p, int n) {
    unsigned char c = 0;
    for (int i = 0; i < n; i++) {
        c ^= p[i];
        for (int b = 0; b < 8; b++) c = (c & 0x80) ? (unsigned char) ((c << 1) ^ 0x07) : (unsigned char) (c << 1);
    }
    return c;
}

/* ---- transmit side ---- */

typedef struct {
    unsigned char bytes[MAX_MSG + 3];
    int nbytes;
} frame_t;

static frame_t tx_frames[MAX_FRAMES];
static int tx_head, tx_count;
static long tx_pos;      /* samples played of the current frame */
static double tx_phase;

static int tx_queue(int mode, const char *msg) {
    int len = msg ? (int) strlen(msg) : 0;
    if (len < 1 || len > MAX_MSG || tx_count == MAX_FRAMES) return -1;
    frame_t *f = &tx_frames[(tx_head + tx_count) % MAX_FRAMES];
    f->bytes[0] = (unsigned char) mode;
    f->bytes[1] = (unsigned char) len;
    memcpy(f->bytes + 2, msg, (size_t) len);
    f->bytes[2 + len] = crc8(f->bytes, 2 + len);
    f->nbytes = len + 3;
    tx_count++;
    return 0;
}

static void tx_fill(short *out, int n, int rate) {
    long ns = (rate + SYMS_PER_SEC / 2) / SYMS_PER_SEC;
    long ramp = rate / 1000 + 1;
    for (int i = 0; i < n; i++) {
        if (tx_count == 0 || rate < 40000) {
            out[i] = 0;
            continue;
        }
        frame_t *f = &tx_frames[tx_head];
        long nbits = f->nbytes * 8L, sym = tx_pos / ns;
        long tone_end = (PRE_SYMS + nbits) * ns;
        double freq = 0;
        if (sym < PRE_SYMS) {
            freq = F_SYNC;
        } else if (sym < PRE_SYMS + nbits) {
            long bit = sym - PRE_SYMS;
            freq = ((f->bytes[bit / 8] >> (7 - bit % 8)) & 1) ? F_ONE : F_ZERO;
        }
        if (freq > 0) {
            double env = 1.0;
            if (tx_pos < ramp) env = (double) tx_pos / ramp;
            if (tone_end - tx_pos < ramp) env = (double) (tone_end - tx_pos) / ramp;
            tx_phase += TWO_PI * freq / rate;
            if (tx_phase > TWO_PI) tx_phase -= TWO_PI;
            out[i] = (short) round_l(AMPLITUDE * env * sin_(tx_phase));
        } else {
            out[i] = 0;
            tx_phase = 0;
        }
        if (++tx_pos >= (PRE_SYMS + nbits + GAP_SYMS) * ns) {
            tx_pos = 0;
            tx_head = (tx_head + 1) % MAX_FRAMES;
            tx_count--;
        }
    }
}

/* ---- receive side ---- */

enum { DEC_SEARCH, DEC_PREAMBLE, DEC_DATA };

static float dec_ring[RING];
static long dec_t;            /* samples fed so far */
static int dec_state;
static int dec_hits;          /* hops in a row with the preamble tone */
static double dec_max, dec_prev;
static long dec_next;         /* sample count at which the next bit is read */
static long dec_start;        /* estimated start of the signal */
static unsigned char dec_bytes[MAX_MSG + 3];
static int dec_bits;
static double cos_tab[3][DEC_N], sin_tab[3][DEC_N];
static int tabs_ready;

/* magnitude of tone j (0 sync, 1 zero, 2 one) in the window that ends at dec_t; *energy gets sum x^2 */
static void dec_window(double mag[3], double *energy) {
    if (!tabs_ready) {
        const double freqs[3] = {F_SYNC, F_ZERO, F_ONE};
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < DEC_N; i++) {
                cos_tab[j][i] = cos_(TWO_PI * freqs[j] * i / DEC_RATE);
                sin_tab[j][i] = sin_(TWO_PI * freqs[j] * i / DEC_RATE);
            }
        tabs_ready = 1;
    }
    double re[3] = {0}, im[3] = {0}, e = 0;
    for (int i = 0; i < DEC_N; i++) {
        double x = dec_ring[(dec_t - DEC_N + i) & (RING - 1)];
        e += x * x;
        for (int j = 0; j < 3; j++) {
            re[j] += x * cos_tab[j][i];
            im[j] += x * sin_tab[j][i];
        }
    }
    /* scaled so that a full-window tone of amplitude A gives A */
    for (int j = 0; j < 3; j++) mag[j] = sqrt_(re[j] * re[j] + im[j] * im[j]) / (DEC_N / 2.0);
    *energy = e;
}

static void dec_reset(void) {
    dec_state = DEC_SEARCH;
    dec_hits = 0;
}

/* feeds one sample; returns 1 and fills json when a frame is complete */
static int dec_push(float x, char *json, size_t json_size) {
    double mag[3], e;
    dec_ring[dec_t & (RING - 1)] = x;
    dec_t++;
    if (dec_t < DEC_N) return 0;

    if (dec_state == DEC_SEARCH || dec_state == DEC_PREAMBLE) {
        if (dec_t % DEC_HOP) return 0;
        dec_window(mag, &e);
        double rms_amp = sqrt_(2 * e / DEC_N); /* amplitude of a full-window tone of that energy */
        if (dec_state == DEC_SEARCH) {
            /* most of the energy at the preamble tone, above -60 dBFS */
            int hit = e > DEC_N * 1e-6 && mag[0] * mag[0] > 0.4 * rms_amp * rms_amp;
            dec_hits = hit ? dec_hits + 1 : 0;
            if (dec_hits * DEC_HOP >= 3 * DEC_N) {
                dec_state = DEC_PREAMBLE;
                dec_max = dec_prev = mag[0];
                dec_hits = 0;
            }
            return 0;
        }
        /* the preamble ends where the tone's magnitude falls to half: the window half covers it */
        if (mag[0] > dec_max) dec_max = mag[0];
        if (mag[0] < dec_max / 2) {
            double frac = dec_prev > mag[0] ? (dec_prev - dec_max / 2) / (dec_prev - mag[0]) : 1;
            long cross = dec_t - DEC_HOP + round_l(frac * DEC_HOP);
            long end = cross - DEC_N / 2;
            dec_state = DEC_DATA;
            dec_next = end + DEC_N;
            dec_start = end - PRE_SYMS * DEC_N;
            dec_bits = 0;
            memset(dec_bytes, 0, sizeof dec_bytes);
        } else if (++dec_hits * DEC_HOP > 3 * PRE_SYMS * DEC_N) {
            dec_reset(); /* a steady tone, not a preamble */
        }
        dec_prev = mag[0];
        return 0;
    }

    /* DEC_DATA: read one bit per symbol window */
    if (dec_t < dec_next) return 0;
    dec_next += DEC_N;
    dec_window(mag, &e);
    double p0 = mag[1] * mag[1], p1 = mag[2] * mag[2];
    if (e <= 0 || (p0 + p1) * DEC_N / 2 < 0.15 * e) {
        dec_reset(); /* signal lost */
        return 0;
    }
    if (p1 > p0) dec_bytes[dec_bits / 8] |= (unsigned char) (0x80 >> (dec_bits % 8));
    dec_bits++;
    if (dec_bits == 16 && (dec_bytes[0] > MODE_DATA || dec_bytes[1] == 0)) {
        dec_reset();
        return 0;
    }
    int len = dec_bytes[1];
    if (dec_bits < 16 || dec_bits < (len + 3) * 8) return 0;

    dec_reset();
    if (crc8(dec_bytes, len + 2) != dec_bytes[len + 2]) return 0;
    size_t o = (size_t) snprintf(json, json_size, "{\"mode\":%d,\"raw-indices\":\"", dec_bytes[0]);
    for (int i = 0; i < len; i++) {
        unsigned char c = dec_bytes[2 + i];
        if (c == 0) return 0;
        if (c == '"' || c == '\\') o += (size_t) snprintf(json + o, json_size - o, "\\%c", c);
        else if (c < 0x20) o += (size_t) snprintf(json + o, json_size - o, "\\u%04x", c);
        else json[o++] = (char) c;
    }
    snprintf(json + o, json_size - o, "\",\"latency\":%ld}", (dec_t - dec_start) * 1000 / DEC_RATE);
    return 1;
}

/* ---- JNI ---- */

#define JSON_SIZE (64 + 6 * MAX_MSG)

static char *engine_config;
static int allow_reporting, default_generation;
static char device_id[37];

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_setupJNI(
        JNIEnv *env, jobject thiz, jstring api_key, jstring config, jobject settings, jboolean use_settings) {
    const char *c = config ? (*env)->GetStringUTFChars(env, config, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(engine_config);
    engine_config = c && *c ? strdup(c) : NULL;
    pthread_mutex_unlock(&lock);
    if (c) (*env)->ReleaseStringUTFChars(env, config, c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_feedJNI(
        JNIEnv *env, jobject thiz, jfloatArray buffer, jint length, jdouble timestamp) {
    if (!buffer) return 0;
    jsize n = (*env)->GetArrayLength(env, buffer);
    if (length < n) n = length < 0 ? 0 : length;
    float chunk[1024];
    int found = 0;
    for (jsize off = 0; off < n; off += 1024) {
        jsize m = n - off < 1024 ? n - off : 1024;
        (*env)->GetFloatArrayRegion(env, buffer, off, m, chunk);
        for (jsize i = 0; i < m; i++) {
            char json[JSON_SIZE];
            pthread_mutex_lock(&lock);
            int done = dec_push(chunk[i], json, sizeof json);
            pthread_mutex_unlock(&lock);
            if (!done) continue;
            found++;
            jclass cls = (*env)->GetObjectClass(env, thiz);
            jmethodID mid = (*env)->GetMethodID(env, cls, "receiverCallbackJNI", "(Ljava/lang/String;)V");
            jstring s = (*env)->NewStringUTF(env, json);
            if (mid && s) (*env)->CallVoidMethod(env, thiz, mid, s);
            (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, cls);
            if ((*env)->ExceptionCheck(env)) return found; /* rethrown in Java */
        }
    }
    return found;
}

/* a trigger is JSON: its payload is that object; anything else gets non-JSON back */
JNIEXPORT jstring JNICALL Java_com_selrodor_engine_CUEEngine_getPayloadJNI(JNIEnv *env, jobject thiz, jstring trigger) {
    if (!trigger) return (*env)->NewStringUTF(env, "not a trigger");
    const char *t = (*env)->GetStringUTFChars(env, trigger, NULL);
    const char *b = t, *e = t + strlen(t);
    while (*b == ' ' || *b == '\n' || *b == '\r' || *b == '\t') b++;
    while (e > b && (e[-1] == ' ' || e[-1] == '\n' || e[-1] == '\r' || e[-1] == '\t')) e--;
    jstring r = (*env)->NewStringUTF(env, e > b && *b == '{' && e[-1] == '}' ? t : "not a trigger");
    (*env)->ReleaseStringUTFChars(env, trigger, t);
    return r;
}

JNIEXPORT jshortArray JNICALL Java_com_selrodor_engine_CUEEngine_getSoundBuf(
        JNIEnv *env, jobject thiz, jint buffer_size, jint sample_rate) {
    int n = buffer_size > 0 ? buffer_size : 0;
    jshortArray arr = (*env)->NewShortArray(env, n);
    if (!arr || n == 0) return arr;
    short *samples = malloc(sizeof(short) * (size_t) n);
    if (!samples) return arr;
    pthread_mutex_lock(&lock);
    tx_fill(samples, n, sample_rate);
    pthread_mutex_unlock(&lock);
    (*env)->SetShortArrayRegion(env, arr, 0, n, samples);
    free(samples);
    return arr;
}

JNIEXPORT jstring JNICALL Java_com_selrodor_engine_CUEEngine_getConfig(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jstring r = (*env)->NewStringUTF(env, engine_config ? engine_config : "{}");
    pthread_mutex_unlock(&lock);
    return r;
}

/* nothing to refresh: the completion gets an empty payload set */
JNIEXPORT void JNICALL Java_com_selrodor_engine_CUEEngine_refreshPayloads(JNIEnv *env, jobject thiz, jobject completion) {
    if (!completion) return;
    jclass cls = (*env)->GetObjectClass(env, completion);
    jmethodID mid = (*env)->GetMethodID(env, cls, "run", "(Ljava/lang/String;)V");
    if (!mid) return;
    jstring s = (*env)->NewStringUTF(env, "{}");
    if (s) (*env)->CallVoidMethod(env, completion, mid, s);
}

JNIEXPORT void JNICALL Java_com_selrodor_engine_CUEEngine_setAllowReporting(JNIEnv *env, jobject thiz, jboolean enabled) {
    allow_reporting = enabled;
}

JNIEXPORT void JNICALL Java_com_selrodor_engine_CUEEngine_setDefaultGeneration(JNIEnv *env, jobject thiz, jint gen) {
    default_generation = gen;
}

/* a random id, fixed for the life of the process */
JNIEXPORT jstring JNICALL Java_com_selrodor_engine_CUEEngine_getEngineDeviceId(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (!device_id[0]) {
        unsigned char r[16];
        FILE *f = fopen("/dev/urandom", "rb");
        if (!f || fread(r, 1, sizeof r, f) != sizeof r) {
            srand((unsigned) time(NULL) ^ (unsigned) getpid());
            for (int i = 0; i < 16; i++) r[i] = (unsigned char) rand();
        }
        if (f) fclose(f);
        r[6] = (r[6] & 0x0f) | 0x40;
        r[8] = (r[8] & 0x3f) | 0x80;
        snprintf(device_id, sizeof device_id,
                 "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                 r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15]);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, device_id);
}

static jint queue_string(JNIEnv *env, int mode, jstring message) {
    if (!message) return -1;
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    if (!m) return -1;
    pthread_mutex_lock(&lock);
    int r = tx_queue(mode, m);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, message, m);
    return r;
}

static jint queue_number(int mode, jlong number) {
    char m[24];
    snprintf(m, sizeof m, "%lld", (long long) number);
    pthread_mutex_lock(&lock);
    int r = tx_queue(mode, m);
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueLiveJNI(JNIEnv *env, jobject thiz, jstring message) {
    return queue_string(env, MODE_LIVE, message);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueLLJNI(JNIEnv *env, jobject thiz, jstring message) {
    return queue_string(env, MODE_DATA, message);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueTriggerJNI(JNIEnv *env, jobject thiz, jstring message) {
    return queue_string(env, MODE_TRIGGER, message);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueMultiTriggerJNI(JNIEnv *env, jobject thiz, jstring message) {
    return queue_string(env, MODE_TRIGGER, message);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueTriggerAsNumberJNI(JNIEnv *env, jobject thiz, jlong message) {
    return queue_number(MODE_TRIGGER, message);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueMultiTriggerAsNumberJNI(JNIEnv *env, jobject thiz, jlong message) {
    return queue_number(MODE_TRIGGER, message);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueDataJNI(JNIEnv *env, jobject thiz, jstring message) {
    return queue_string(env, MODE_DATA, message);
}

JNIEXPORT jint JNICALL Java_com_selrodor_engine_CUEEngine_queueMessageJNI(JNIEnv *env, jobject thiz, jstring message) {
    return queue_string(env, MODE_DATA, message);
}

/* nothing to refresh in the stand-in */
JNIEXPORT void JNICALL Java_com_selrodor_engine_CUEEngine_refresh(JNIEnv *env, jobject thiz) {
}
