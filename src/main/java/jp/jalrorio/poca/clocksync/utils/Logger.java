/*
 * Static wrappers over android.util.Log. Each level has a one-argument form and a two-argument
 * form whose tag parameter shadows the class constant, and heap logs runtime memory figures.
 */
package jp.jalrorio.poca.clocksync.utils;

import android.util.Log;

/**
 * Writes to the Android log, with the class TAG "clocksync" where no tag is given. File logging
 * goes through LogFileManager instead.
 */
public class Logger {

    private static final String TAG = "clocksync";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(String TAG, String msg) {
        Log.v(TAG, msg);
    }


    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        Log.d(TAG, msg);
    }


    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String TAG, String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String TAG, String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String TAG, String msg) {
        Log.e(TAG, msg);
    }


    public static void heap() {
        heap(TAG);
    }

    /**
     * Logs at debug level the JVM's maximum, currently allocated and free heap sizes, in bytes,
     * under the given tag.
     */
    private static void heap(String TAG) {
        Runtime runtime = Runtime.getRuntime();
        Log.d(TAG, "heap: max = " + runtime.maxMemory() + " total = " + runtime.totalMemory() + " free = " + runtime.freeMemory());
    }

}
