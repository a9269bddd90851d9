/*
 * Helpers shared by the Robolectric tests: resetSingletons nulls each listed class's static
 * instance field and deletes the su record, waitUntil runs the main looper in 50 ms steps until a
 * condition holds, and suDates parses the lines the su stub wrote. The record's path comes from
 * the SU_RECORD environment variable, so the tests need it set.
 */
package jp.jalrorio.poca.clocksync;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import jp.jalrorio.poca.clocksync.utils.LogFileManager;
import jp.jalrorio.poca.clocksync.utils.TimeUtils;

/**
 * Resets the app's singletons, which outlive a test in Robolectric's class loader; waits for the
 * app's threads; reads the dates that reached stubs/su.
 */
public final class TestSupport {
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {TimeUtils.class, Settings.class, LogFileManager.class}) {
            // Each listed class must keep its singleton in a static field named "instance", or
            // getDeclaredField throws.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Deleting the record makes suDates return only dates written during the current test.
        Files.deleteIfExists(Paths.get(System.getenv("SU_RECORD")));
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 s; running the looper between checks lets posted results and timers
        // arrive.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppLauncher.runFor(50);
        }
    }

    /** The dates that reached su's date -u, as milliseconds. */
    static long[] suDates() throws Exception {
        if (!Files.exists(Paths.get(System.getenv("SU_RECORD")))) {
            // No file means su was never asked to set a date.
            return new long[0];
        }
        List<String> lines = Files.readAllLines(Paths.get(System.getenv("SU_RECORD")));
        // Parsed as UTC because the dates were given to date -u; seconds are the finest unit, so
        // each result is a multiple of 1000 ms.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmyy.ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long[] dates = new long[lines.size()];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = format.parse(lines.get(i)).getTime();
        }
        return dates;
    }
}
