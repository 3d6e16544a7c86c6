package com.tapsdk.tapad.internal.download;

import android.os.SystemClock;

import java.util.Locale;

/**
 * The speed of a running download, measured from the bytes read since the body began.
 */
public class DownloadModel {
    private long startTime;
    private long bytes;

    /**
     * Starts measuring again, for a new connection.
     */
    synchronized void start() {
        startTime = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    synchronized void add(long count) {
        bytes += count;
    }

    /**
     * Bytes read per second so far; 0 before the first whole millisecond has passed.
     */
    public synchronized long getBytesPerSecond() {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        return elapsed <= 0 ? 0 : bytes * 1000 / elapsed;
    }

    /**
     * The speed for display, such as "512 B/s", "12.5 KB/s" or "3.2 MB/s".
     */
    public String getSpeedText() {
        long speed = getBytesPerSecond();
        if (speed < 1024) {
            return speed + " B/s";
        } else if (speed < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", speed / 1024f);
        }
        return String.format(Locale.US, "%.1f MB/s", speed / (1024f * 1024f));
    }
}
