/*
 * Tracks an accurate time learned elsewhere and uses it to report and correct the system clock's
 * drift. setAccurateTime stores that time together with the elapsedRealtime reading at that
 * moment. Later accurate times are that anchor plus the elapsed time, unaffected by changes to the
 * system clock. getOffsetString shows the current difference as signed text. adjustSystemClock
 * waits until the accurate time reaches a whole second and sets the system clock to it through
 * RootedOperation.
 */
package jp.jalrorio.poca.clocksync.utils;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Date;

import jp.jalrorio.poca.clocksync.R;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class TimeUtils {

    private static final String TAG = "TimeUtils";

    private static final int MILLISEC_1SEC = 1000;
    private static final int MILLISEC_1MIN = 60 * MILLISEC_1SEC;
    private static final int MILLISEC_1DAY = 24 * 3600 * MILLISEC_1SEC;

    private static TimeUtils instance = null;

    /**
     * Both anchor fields stay null until the first setAccurateTime call, which sets them together.
     */
    private Long lastCheckAccurateTime = null;
    private Long lastCheckElapsedRealTime = null;

    private TimeUtils() {

    }

    public static TimeUtils getInstance() {
        if (instance == null) {
            instance = new TimeUtils();
        }
        return instance;
    }

    public Long getSystemTime() {
        return System.currentTimeMillis();
    }

    public boolean hasAccurateTime() {
        return (lastCheckAccurateTime != null && lastCheckElapsedRealTime != null);
    }

    public Long getAccurateTime() {
        if (hasAccurateTime()) {
            return lastCheckAccurateTime + SystemClock.elapsedRealtime() - lastCheckElapsedRealTime;
        } else {
            return null;
        }
    }

    public Long getLastUpdateTime() {
        return lastCheckAccurateTime;
    }

    /**
     * offset is the accurate time minus the system time at the moment of this call.
     */
    public void setAccurateTime(long offset) {
        lastCheckAccurateTime = System.currentTimeMillis() + offset;
        lastCheckElapsedRealTime = SystemClock.elapsedRealtime();
    }

    private Long getOffset() {
        if (hasAccurateTime()) {
            return getAccurateTime() - getSystemTime();
        } else {
            return null;
        }
    }

    public String getOffsetString(Context context) {
        Long offset = getOffset();

        if (offset != null) {
            // Rounds to the nearest 100 ms and drops the sign: an offset of 1234 becomes 1200, and
            // -40 becomes 0.
            long diffMillis = Math.abs(Math.round(offset / 100f) * 100);

            if (diffMillis < MILLISEC_1MIN) {
                String diffStr = DurationFormatUtils.formatDuration(diffMillis, "s.SS");
                // Trimming the last two characters leaves tenths, so 1.200 becomes 1.2; a zero
                // result gets no sign.
                diffStr = diffStr.substring(0, diffStr.length() - 2);

                if (!"0.0".equals(diffStr)) {
                    // A positive offset means the system clock is behind the accurate time, and it
                    // is shown with a minus sign.
                    if (offset > 0) {
                        diffStr = "- " + diffStr;
                    } else {
                        diffStr = "+ " + diffStr;
                    }
                }
                diffStr += " " + context.getString(R.string.sec);
                return diffStr;
            } else if (diffMillis < 1 * MILLISEC_1DAY) {
                String diffStr = DurationFormatUtils.formatDuration(diffMillis, "H:mm:ss");
                if (offset > 0) {
                    diffStr = "- " + diffStr;
                } else {
                    diffStr = "+ " + diffStr;
                }
                return diffStr;
            } else {
                String diffStr = DurationFormatUtils.formatDuration(diffMillis, "d:HH:mm:ss");
                if (offset > 0) {
                    diffStr = "- " + diffStr;
                } else {
                    diffStr = "+ " + diffStr;
                }
                return diffStr;
            }
        } else {
            return context.getString(R.string.unknown);
        }
    }

    public void adjustSystemClock(Context context) throws IOException, InterruptedException, UnsupportedOperationException {

        Long offset = getOffset();

        if (offset == null) {
            throw new IllegalStateException("AccurateTime is unknown.");
        }

        long offsetVal = offset;

        try {
            // Root権限をリクエストする
            RootedOperation.requestRootPrivilege(context);
        } catch (Exception e) {
            e.printStackTrace();
            throw new UnsupportedOperationException(context.getString(R.string.failed_rootPrivilege));
        }

        // Root権限を有効化してから現在時刻を取得して、１秒後に設定する時刻を決める
        long curTime = new Date().getTime();
        // sleepTime makes the accurate time at wake-up, curTime + offsetVal + sleepTime, land on a
        // whole second, and curTimeNew is that second; each branch keeps the sleep between 1 and
        // 1000 ms. Example: curTime 12300 and offset 1500 give a sleep of 200 and a target of
        // 14000, and at wake-up the system reads 12500 while the accurate time is 14000.
        long sleepTime = MILLISEC_1SEC - (curTime % MILLISEC_1SEC) - (offsetVal % MILLISEC_1SEC);
        long curTimeNew;

        // Happens when offsetVal is negative, since Java's remainder keeps the sign: curTime 12100
        // and offset -300 give 1200, cut to 200 with a target of 12000.
        if (sleepTime > MILLISEC_1SEC) {
            // 待ち時間が1秒を超える場合は1秒前倒しする
            Logger.i(TAG, "adjustSystemClock(): Patter(0)");
            curTimeNew = (curTime + MILLISEC_1SEC) / MILLISEC_1SEC * MILLISEC_1SEC
                    + (offsetVal / MILLISEC_1SEC - 1) * MILLISEC_1SEC;
            sleepTime -= MILLISEC_1SEC;
        } else if (sleepTime > 0) {
            Logger.i(TAG, "adjustSystemClock(): Patter(1)");
            curTimeNew = (curTime + MILLISEC_1SEC) / MILLISEC_1SEC * MILLISEC_1SEC
                    + offsetVal / MILLISEC_1SEC * MILLISEC_1SEC;
        } else {
            // 待ち時間が0以下の場合は1秒後ろ倒しする
            Logger.i(TAG, "adjustSystemClock(): Patter(2)");
            // Reached when the two millisecond parts sum to 1000 or more: curTime 12700 and offset
            // 500 give -200, moved to 800 with a target of 14000.
            curTimeNew = (curTime + MILLISEC_1SEC) / MILLISEC_1SEC * MILLISEC_1SEC
                    + (offsetVal / MILLISEC_1SEC + 1) * MILLISEC_1SEC;
            sleepTime += MILLISEC_1SEC;
        }
        String log = "adjustSystemClock(): curTime = " + curTime + " sleepTime = " + sleepTime + " curTimeNew = " + curTimeNew;
        Logger.i(TAG, log);
        LogFileManager.getInstance(context).i(TAG, log);

        // 1秒後になるまで待つ
        try {
            // An interrupted sleep is printed, and setting the clock goes ahead.
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 時刻を設定する
        try {
            RootedOperation.adjustSystemClock(context, curTimeNew);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
