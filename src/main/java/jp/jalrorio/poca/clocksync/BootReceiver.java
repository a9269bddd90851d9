package jp.jalrorio.poca.clocksync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for the boot-completed broadcast: sets the AutoSync schedule again, with the first
 * run after boot when sync at boot is enabled.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ScheduleManager.updateSchedule(context, true);
    }
}
