/*
 * Tests the two logging paths under Robolectric: Logger writing to the Android log, which
 * ShadowLog captures, and LogFileManager appending lines to a per-day file in the app's external
 * "log" directory and pruning older files. The file test resets singletons first so that
 * LogFileManager is built against a directory it has seeded itself.
 */
package jp.jalrorio.poca.clocksync.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.jalrorio.poca.clocksync.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void loggerWritesToTheAndroidLogWithTagAndLevel() {
        Logger.i("SyncService", "query started");
        // With no tag given, the message lands under the "clocksync" tag, as the check below
        // expects.
        Logger.w("no tag given");

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("SyncService").get(0);
        assertEquals(Log.INFO, item.type);
        assertEquals("query started", item.msg);
        item = ShadowLog.getLogsForTag("clocksync").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("no tag given", item.msg);
    }

    @Test
    public void logFileManagerAppendsToTheDaysFileAndKeepsTen() throws Exception {
        // Resetting makes getInstance build a fresh manager that sees the seeded files.
        TestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "log");
        dir.mkdirs();
        // Seeds twelve empty files named by date. With today's file, that makes thirteen, so
        // keeping ten removes the three oldest names.
        for (int day = 1; day <= 12; day++) {
            new File(dir, String.format(Locale.US, "202601%02d.log", day)).createNewFile();
        }

        LogFileManager.getInstance(app).i("SyncService", "first");
        LogFileManager.getInstance(app).w("SyncService", "second");

        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        List<String> lines = Files.readAllLines(new File(dir, today + ".log").toPath());
        assertEquals(2, lines.size());
        // Everything up to the first tab is a time prefix that changes between runs, so only
        // "(level/tag)", a tab and the message are compared.
        assertEquals("(I/SyncService)\tfirst", lines.get(0).substring(lines.get(0).indexOf('\t') + 1));
        assertEquals("(W/SyncService)\tsecond", lines.get(1).substring(lines.get(1).indexOf('\t') + 1));
        String[] kept = dir.list();
        Arrays.sort(kept);
        assertEquals(10, kept.length);
        assertEquals("20260104.log", kept[0]);
        assertFalse(new File(dir, "20260103.log").exists());
    }
}
