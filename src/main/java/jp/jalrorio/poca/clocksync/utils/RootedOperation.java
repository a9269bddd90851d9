/*
 * Runs shell commands through su to set the device clock. requestRootPrivilege sends a harmless
 * echo, so a missing or refused root grant shows up as an exception before any timing-critical
 * work. adjustSystemClock formats the target instant for the date command of the running Android
 * version. Both go through runCommand, which treats a nonzero exit code or any stderr output as
 * failure and logs each success to both the Android log and the log file.
 */
package jp.jalrorio.poca.clocksync.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.jalrorio.poca.clocksync.R;

public class RootedOperation {

    private static final String TAG = "RootedOperation";

    public static void requestRootPrivilege(Context context) throws IOException, InterruptedException, UnsupportedOperationException {
        runCommand(context, "echo hello");
    }

    public static void adjustSystemClock(Context context, long newUnixTime) throws IOException, InterruptedException, UnsupportedOperationException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.i(TAG, "new unixtime = " + newUnixTime);
            // From Android M on, the date is given in UTC with -u, and the TIME_SET broadcast
            // announces the clock change.
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyy.ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            runCommand(context, String.format("date -u %s", sdf.format(new Date(newUnixTime))));
            runCommand(context, "am broadcast -a android.intent.action.TIME_SET");
        } else {
            // Older releases use date -s with the instant formatted in the device's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.ENGLISH);
            runCommand(context, String.format("date -s %s", sdf.format(new Date(newUnixTime))));
        }
    }

    private static void runCommand(Context context, String command) throws InterruptedException, IOException, UnsupportedOperationException {
        Process proc = Runtime.getRuntime().exec("su -c " + command);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O the wait is capped at one second; earlier versions wait with no
                // limit.
                proc.waitFor(1000, TimeUnit.MILLISECONDS);
            } else {
                proc.waitFor();
            }

            String stderr = "";

            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines of stderr are joined with no separator.
                stderr += line;
            }
            String log;
            if (stderr.isEmpty()) {
                log = String.format(Locale.ENGLISH, "command = \"%s\": exitCode = %d", command, proc.exitValue());
            } else {
                log = String.format(Locale.ENGLISH, "command = \"%s\": exitCode = %d, stderr = \"%s\"", command, proc.exitValue(), stderr);
            }

            if (proc.exitValue() != 0 || !stderr.isEmpty()) {
                throw new UnsupportedOperationException(context.getString(R.string.failed_shellCommand) + "\n" + log);
            } else {
                Logger.i(TAG, log);
                LogFileManager.getInstance(context).i(TAG, log);
            }

        } finally {
            // Closes the process's streams and ends it if it still runs.
            proc.destroy();
        }
    }

}
