/*
 * Robolectric tests of the settings screen and of the AutoSync schedule. Each test clears the
 * singletons, opens SettingsActivity, taps an area to open its dialog and picks a list position or
 * types a value, then checks the stored setting, the summary text, the alarms in Robolectric's
 * AlarmManager and the starts and stops of SyncService. The helpers rely on the dialog opened by a
 * tap being the latest dialog once the main looper has idled. Boot handling is driven by sending
 * the boot-completed broadcast to the app.
 */
package jp.jalrorio.poca.clocksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings settings = Settings.getInstance(app);
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private void launch() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Clicks the area, idles so that its dialog is shown, and returns the latest dialog, which
     * must be an AlertDialog.
     */
    private AlertDialog open(int areaId) {
        activity.findViewById(areaId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds the row view from the list's adapter and passes it to performItemClick, then idles so
     * the choice is saved and the summary refreshed.
     */
    private void pick(int areaId, int position) {
        ListView list = open(areaId).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first EditText in the dialog's view tree; returns null when there
     * is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void eachDialogSavesItsChoiceAndTheSummaryShowsIt() {
        // Granted up front so choosing a GPS method starts no location request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        assertEquals("NTP, then GPS", summary(R.id.query_method));

        // Position 1 of the method list is GPS only.
        pick(R.id.queryMethodArea, 1);
        assertEquals(Settings.QUERY_METHOD_GPS, settings.getQueryMethod(app));
        assertEquals("GPS", summary(R.id.query_method));

        AlertDialog server = open(R.id.ntpServerArea);
        findEditText(server.getWindow().getDecorView()).setText("localhost");
        server.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("localhost", settings.getNtpServer(app));
        assertEquals("localhost", summary(R.id.ntp_server));

        // Position 3 of the interval list is 72 hours, shown as every 3 days.
        pick(R.id.autosyncArea, 3);
        assertEquals(72, settings.getIntervalAutoSync(app));
        assertEquals("Every 3 days", summary(R.id.autosyncInterval));

        // Position 1 turns sync at boot on.
        pick(R.id.autosyncOnBootArea, 1);
        assertEquals(Settings.AUTOSYNC_ONBOOT_ENABLE, settings.getOnBootAutoSync(app));
        assertEquals("On", summary(R.id.autosynconBoot));
    }

    @Test
    public void refusedLocationPermissionSwitchesTheMethodToNtp() {
        launch();
        // Fine location is not granted, so turning sync at boot on starts the location request for
        // a result.
        pick(R.id.autosyncOnBootArea, 1);

        // The request is played out by hand: the activity is built from the captured intent, gets
        // a denial for request code 1000 and finishes, and the settings screen then receives
        // RESULT_CANCELED.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity permission = Robolectric.buildActivity(RequestLocationPermissionActivity.class, request).setup().get();
        permission.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(permission.isFinishing());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        // After the refusal only NTP is left as the method.
        assertEquals(Settings.QUERY_METHOD_NTP, settings.getQueryMethod(app));
        assertEquals("NTP", summary(R.id.query_method));
    }

    @Test
    public void intervalSetsARepeatingSyncAlarmAndNoneCancelsIt() {
        // NTP only, so no location request is started while choosing intervals.
        settings.setQueryMethod(app, Settings.QUERY_METHOD_NTP);
        launch();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ComponentName service = new ComponentName(app, SyncService.class);

        // Position 2 is 24 hours: a repeating alarm whose PendingIntent sends ACTION_SYNC to
        // SyncService, and the service is also started at once.
        pick(R.id.autosyncArea, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SyncService.ACTION_SYNC, sent.getAction());
        assertEquals(service, sent.getComponent());
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent());

        // Position 0 removes every alarm and stops the service.
        pick(R.id.autosyncArea, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void bootCompletedSchedulesTheFirstSyncAMinuteAfterBoot() {
        // Sync at boot on with no interval: a single alarm, interval 0, one minute after boot.
        settings.setOnBootAutoSync(app, Settings.AUTOSYNC_ONBOOT_ENABLE);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm once = alarms.peekNextScheduledAlarm();
        // Robolectric's elapsed-time clock does not move while the looper only idles, so the
        // trigger can be compared exactly.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000, once.getTriggerAtMs());
        assertEquals(0, once.getIntervalMs());

        // With a 168-hour interval the boot alarm repeats, from the same first trigger a minute
        // after boot.
        settings.setIntervalAutoSync(app, 168);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm repeating = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000, repeating.getTriggerAtMs());
        assertEquals(168 * 3600 * 1000L, repeating.getIntervalMs());
    }
}
