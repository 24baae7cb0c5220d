/*
 * Stand-in for com.instacart.library.truetime.TrueTime (not served by the registry): a
 * replacement with only the members the project calls, handing on to commons-net's NTP client
 * (org.apache.commons.net.ntp.NTPUDPClient). initialize() asks the given NTP host once (timeout
 * TIMEOUT_MS) and keeps the measured offset of the system clock; now() is the system time plus
 * that offset. With withSharedPreferencesCache the offset is also stored in SharedPreferences
 * (file PREFS_NAME, key KEY_OFFSET) and read back on a later start, which counts as initialized.
 * As in the original, now() throws IllegalStateException before any offset is known: check
 * isInitialized() first.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {

    public static final String PREFS_NAME = "com.instacart.library.truetime";
    public static final String KEY_OFFSET = "truetime_offset";
    public static final int TIMEOUT_MS = 5000;

    private static final String TAG = "TrueTime";
    private static final TrueTime INSTANCE = new TrueTime();

    /** Offset of the system clock from NTP time in ms; null until measured or read from cache. */
    private static volatile Long offsetMs;

    private volatile SharedPreferences cache;
    private volatile boolean loggingEnabled;
    private volatile String ntpHost;

    protected TrueTime() {
    }

    public static TrueTime build() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return offsetMs != null;
    }

    /** The system time corrected by the NTP offset. */
    public static Date now() {
        Long offset = offsetMs;
        if (offset == null) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis() + offset);
    }

    /** Keeps the offset in SharedPreferences, and takes an offset stored earlier if none is known. */
    public synchronized TrueTime withSharedPreferencesCache(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (offsetMs == null && cache.contains(KEY_OFFSET)) {
            offsetMs = cache.getLong(KEY_OFFSET, 0L);
            log("offset " + offsetMs + " ms read from cache");
        }
        return this;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        return this;
    }

    public TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    /** Measures the offset from the NTP host (blocking: call off the main thread). */
    @SuppressWarnings("deprecation") // setDefaultTimeout(int) is the form every commons-net 3.x has
    public void initialize() throws IOException {
        String host = ntpHost;
        if (host == null || host.isEmpty()) {
            throw new IOException("No NTP host given");
        }
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT_MS);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            info.computeDetails();
            Long offset = info.getOffset();
            if (offset == null) {
                throw new IOException("NTP reply from " + host + " gave no offset");
            }
            offsetMs = offset;
            SharedPreferences prefs = cache;
            if (prefs != null) {
                prefs.edit().putLong(KEY_OFFSET, offset).apply();
            }
            log("offset " + offset + " ms measured from " + host);
        } finally {
            client.close();
        }
    }

    private void log(String message) {
        if (loggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
