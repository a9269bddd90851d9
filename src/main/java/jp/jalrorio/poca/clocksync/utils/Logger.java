package jp.jalrorio.poca.clocksync.utils;

/**
 * Every method here has an empty body, so these calls produce no output. File logging goes through
 * LogFileManager instead.
 */
public class Logger {

    private static final String TAG = "clocksync";

    public static void v(String msg) {
    }

    public static void v(String TAG, String msg) {
    }


    public static void d(String msg) {
    }

    public static void d(String TAG, String msg) {
    }


    public static void i(String msg) {
    }

    public static void i(String TAG, String msg) {
    }

    public static void w(String msg) {
    }

    public static void w(String TAG, String msg) {
    }

    public static void e(String msg) {
    }

    public static void e(String TAG, String msg) {
    }


    /**
     * Uses the class TAG "clocksync".
     */
    public static void heap() {
        heap(TAG);
    }

    private static void heap(String TAG) {
    }

}
