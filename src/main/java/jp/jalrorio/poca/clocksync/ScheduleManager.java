/*
 * Turns the saved auto-sync settings into AlarmManager alarms that start SyncService with
 * ACTION_SYNC. updateSchedule reads the interval in hours and the on-boot flag: a nonzero interval
 * sets a repeating inexact alarm, while zero cancels it and, for a one-time call with on-boot sync
 * enabled, sets a single alarm 60 seconds out. On Android 8 and later, setting a schedule also
 * starts SyncService in the foreground and resetting stops it. All alarms use createIntent, so
 * cancel matches what was set.
 */
package jp.jalrorio.poca.clocksync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import jp.jalrorio.poca.clocksync.utils.LogFileManager;
import jp.jalrorio.poca.clocksync.utils.Logger;

public class ScheduleManager {
    private static final String TAG = "ScheduleManager";
    /**
     * 60,000 ms after the call, measured on the elapsed-realtime clock, which keeps counting
     * during sleep.
     */
    private static final int DELAY_BOOT_COMPLETED = 60 * 1000;

    public static void updateSchedule(Context context, boolean isOnetime) {
        Logger.i(TAG, "updateSchedule");
        LogFileManager.getInstance(context).i(TAG, "updateSchedule");

        int interval     = Settings.getInstance(context).getIntervalAutoSync(context);
        int executeOnBoot = Settings.getInstance(context).getOnBootAutoSync(context);

        // 間隔が指定されていたらスケジューリングする
        if (interval != 0) {
            // The 60-second first run applies only when on-boot sync is enabled and the call is
            // one-time.
            setSchedule(context, interval, executeOnBoot == Settings.AUTOSYNC_ONBOOT_ENABLE && isOnetime);
        } else {
            resetSchedule(context);

            // 間隔は指定なしでも、起動後同期が指定されていたら一回だけ実行する
            if (executeOnBoot == Settings.AUTOSYNC_ONBOOT_ENABLE && isOnetime) {
                setScheduleOnce(context);
            }
        }
    }

    // 指定時間間隔でAutoSyncを動作させる
    private static void setSchedule(Context context, int hour, boolean bootCompleted) {
        Logger.i(TAG, "setSchedule interval = " + hour + " onBootExecute = " + bootCompleted);
        LogFileManager.getInstance(context).i(TAG, "setSchedule interval = " + hour + " onBootExecute = " + bootCompleted);

        // Hours to milliseconds in int: 24 gives 86,400,000 and 168 gives 604,800,000, and the
        // product stays within int up to 596 hours. With bootCompleted the first alarm comes after
        // 60 s, otherwise after one full interval; both repeat inexactly and wake the device.
        int interval = hour * 60 * 60 * 1000;

        // 端末起動直後のAutoSyncでは60秒待って同期する
        if (bootCompleted) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + DELAY_BOOT_COMPLETED,
                    interval,
                    createIntent(context)
            );
        }
        else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval,
                    interval,
                    createIntent(context)
            );
        }
        // Started on each scheduling call, matching the stopService in resetSchedule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8(API level 26)以上では、ForegroundServiceから時刻を取得する
            context.startForegroundService(new Intent(context, SyncService.class));
        }
    }

    // 端末起動直後のAutoSyncのみを実行する
    private static void setScheduleOnce(Context context) {
        // A one-shot alarm, so after the on-boot sync nothing follows until updateSchedule runs
        // again.
        Logger.i(TAG, "setScheduleOnce");
        LogFileManager.getInstance(context).i(TAG, "setScheduleOnce");

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + DELAY_BOOT_COMPLETED,
                createIntent(context)
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8(API level 26)以上では、ForegroundServiceから時刻を取得する
            context.startForegroundService(new Intent(context, SyncService.class));
        }
    }

    // AutoSyncのスケジュールをリセットする
    private static void resetSchedule(Context context) {
        // Cancels by an equal PendingIntent from createIntent, so it removes whichever of the
        // repeating or one-shot alarms is set.
        Logger.i(TAG, "resetSchedule");
        LogFileManager.getInstance(context).i(TAG, "resetSchedule");

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
                createIntent(context)
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ForegroundServiceから時刻を取得しない
            context.stopService(new Intent(context, SyncService.class));
        }
    }

    private static PendingIntent createIntent(Context context) {
        // Request code -1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
        // intent; FLAG_MUTABLE states mutability explicitly, which Android 12 and later require.
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(SyncService.ACTION_SYNC);
        return PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
