/*
 * Appends timestamped, level-tagged lines to one text file per day, kept in a "log" folder under
 * the app's external files directory. A lazily created single instance holds that folder path.
 * Each level method builds a line of date-time, tab, "(level/tag)", tab and message, then hands it
 * to writeLog. writeLog picks today's file by name and prunes older files only when that file does
 * not exist yet, so the new file brings the total to at most ten.
 */
package jp.jalrorio.poca.clocksync.utils;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class LogFileManager {

    private static LogFileManager instance = null;
    /**
     * Upper bound on kept log files, counting the file about to be created.
     */
    private static final int LOG_COUNT = 10;

    private String logDir = null;

    private LogFileManager(Context context) {
        File baseDir = context.getExternalFilesDir(null);
        File logDirFile = new File(baseDir, "log");
        logDirFile.mkdir();
        logDir = logDirFile.getAbsolutePath();
    }

    /**
     * The context of the first call fixes the folder, and contexts passed later are ignored.
     */
    public static LogFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogFileManager(context);
        }
        return instance;
    }

    public void d(String TAG, String msg) {
        String text = getDateTime() + "\t(D/" + TAG + ")\t" + msg;
        writeLog(text);
    }

    public void v(String TAG, String msg) {
        String text = getDateTime() + "\t(V/" + TAG + ")\t" + msg;
        writeLog(text);
    }

    public void i(String TAG, String msg) {
        String text = getDateTime() + "\t(I/" + TAG + ")\t" + msg;
        writeLog(text);
    }

    public void w(String TAG, String msg) {
        String text = getDateTime() + "\t(W/" + TAG + ")\t" + msg;
        writeLog(text);
    }

    public void e(String TAG, String msg) {
        String text = getDateTime() + "\t(E/" + TAG + ")\t" + msg;
        writeLog(text);
    }


    /**
     * Each call opens, writes and closes the file, so no writer stays open between calls; every
     * I/O error is printed and dropped.
     */
    private void writeLog(String msg) {
        try {
            File file = new File(getLogFileName());
            if (file.exists()) {
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                    bw.append(msg);
                    bw.newLine();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                cyclicklog();
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                    bw.write(msg);
                    bw.newLine();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    private void cyclicklog(){
        final String[] filelist = new File(logDir).list();
        if (filelist == null || filelist.length == 0) return;

        // File names are yyyyMMdd.log, so reverse string order puts the newest first.
        Arrays.sort(filelist, Collections.reverseOrder());

        for (int i=0; i<filelist.length; i++) {
            // Keeps the first nine names: with twelve files, indexes 9 to 11 are deleted, leaving
            // nine plus the file about to be created.
            if (i >= LOG_COUNT - 1) {
                new File(logDir, filelist[i]).delete();
            }
        }
    }

    private String getLogFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String day = sdf.format(new Date(System.currentTimeMillis()));
        File file = new File(logDir, day + ".log");
        return file.getAbsolutePath();
    }

    private String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd-HH:mm:ss", Locale.US);
        return sdf.format(new Date(System.currentTimeMillis()));
    }

}
