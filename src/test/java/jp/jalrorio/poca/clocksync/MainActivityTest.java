/*
 * Robolectric tests of the main screen: each test resets the app's singletons, sets NTP against
 * localhost, launches MainActivity with SyncService bound through AppLauncher, then clicks menu
 * items or views and waits on the spinners while the main looper runs. Results are checked on the
 * screen's text views, the toasts, the notification, the started activities and the dates the su
 * stub recorded. GPS fixes are fed to Robolectric's LocationManager at a chosen distance from this
 * machine's clock, so the offset the screen shows can be predicted.
 */
package jp.jalrorio.poca.clocksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;

import jp.jalrorio.poca.clocksync.utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before any setting is written, so the settings below go to the instance the app
        // then uses, and the su record starts empty.
        TestSupport.resetSingletons();
        // The last test expects a server on localhost that serves this machine's clock.
        Settings.getInstance(app).setNtpServer(app, "localhost");
        Settings.getInstance(app).setQueryMethod(app, Settings.QUERY_METHOD_NTP);
    }

    @After
    public void tearDown() {
        // A test that failed before launching leaves controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        controller = AppLauncher.launchMain();
        activity = controller.get();
    }

    /**
     * Shared start for GPS tests: GPS only, with fine location granted so no permission activity
     * is started, and the spinner must be up right after the click.
     */
    private void startGpsQuery() {
        Settings.getInstance(app).setQueryMethod(app, Settings.QUERY_METHOD_GPS);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        shadowOf(activity).clickMenuItem(R.id.get_time);
        assertTrue(activity.progress.isShowing());
    }

    @Test
    public void mainScreenShowsSystemTimeAndUnknownOffsetWithServiceBound() throws Exception {
        // Both methods and no location permission, so launching must ask for location.
        Settings.getInstance(app).setQueryMethod(app, Settings.QUERY_METHOD_NTP | Settings.QUERY_METHOD_GPS);
        launch();
        AppLauncher.runFor(300);

        String shown = activity.currentDateAndTime.getText().toString();
        // The text holds a date line and then a time line; only the part after the first newline
        // is parsed, and it must be within two seconds of now.
        LocalTime time = LocalTime.parse(shown.substring(shown.indexOf('\n') + 1));
        assertTrue(shown, Math.abs(Duration.between(time, LocalTime.now()).getSeconds()) <= 2);
        assertEquals("unknown", activity.timeOffset.getText().toString());
        // Exactly one connection, the one MainActivity made to SyncService.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // The notification posted under id 100 must use the clock icon and a channel that exists.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(100);
        assertEquals(R.drawable.ic_clock, notification.getSmallIcon().getResId());
        assertEquals("channel_100", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("channel_100"));

        // GPS is a method and location permission is missing; notifications are asked for on resume
        boolean locationAsked = false;
        // Drains all started activities, since the location request need not be the first one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            locationAsked |= new ComponentName(app, RequestLocationPermissionActivity.class).equals(i.getComponent());
        }
        assertTrue(locationAsked);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void informationMenuShowsTheDialog() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.information);
        // Idling lets the fragment transaction commit before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("information");
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void ntpQueryShowsOffsetAndUpdated() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.get_time);
        assertTrue(activity.progress.isShowing());

        // Waits until the query has ended, then runs 200 ms more so the views updated from the
        // result are read.
        TestSupport.waitUntil(() -> !activity.progress.isShowing());
        AppLauncher.runFor(200);
        // The offset from localhost is shown as an optional sign and space, one digit, tenths and
        // "sec".
        assertTrue(activity.timeOffset.getText().toString().matches("([+-] )?\\d\\.\\d sec"));
        assertTrue(activity.lastUpdated.getText().toString().startsWith("Updated: "));
        assertFalse(activity.accurateDateAndTime.getText().toString().isEmpty());
    }

    @Test
    public void ntpFailureFallsBackToGpsFix() throws Exception {
        // The .invalid top-level domain is reserved, so the lookup fails and the NTP query reports
        // failure.
        Settings.getInstance(app).setNtpServer(app, "ntp.invalid");
        Settings.getInstance(app).setQueryMethod(app, Settings.QUERY_METHOD_NTP | Settings.QUERY_METHOD_GPS);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // Tapping the accurate-time area starts a query just as the menu item does.
        activity.findViewById(R.id.accurateTimeArea).performClick();
        assertTrue(activity.progress.isShowing());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS request appearing in the LocationManager shows the fallback has begun; by then
        // the NTP failure was toasted with the server name and the spinner is still up.
        TestSupport.waitUntil(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ntp.invalid"));
        assertTrue(activity.progress.isShowing());

        // a fix whose time is five minutes ahead of this machine's clock
        AppLauncher.simulateGpsFix(System.currentTimeMillis() + 5 * 60 * 1000 + 500);
        TestSupport.waitUntil(() -> !activity.progress.isShowing());
        // The extra 500 ms absorbs the time between building the fix and reading the clock, so the
        // shown value stays at five minutes.
        assertEquals("- 0:05:00", activity.timeOffset.getText().toString());
    }

    @Test
    public void backOnSpinnerCancelsTheQuery() throws Exception {
        startGpsQuery();
        // Back on the progress dialog cancels the pending GPS request; the failure is toasted and
        // no accurate time is stored.
        activity.progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitUntil(() -> !activity.progress.isShowing());
        assertEquals(app.getString(R.string.failed_queryTime), ShadowToast.getTextOfLatestToast());
        assertFalse(TimeUtils.getInstance().hasAccurateTime());
    }

    @Test
    public void syncTimeSetsTheClockToTheAccurateTime() throws Exception {
        startGpsQuery();
        // A fix ten minutes ahead of this machine's clock becomes the accurate time.
        AppLauncher.simulateGpsFix(System.currentTimeMillis() + 10 * 60 * 1000);
        TestSupport.waitUntil(() -> !activity.progress.isShowing());

        shadowOf(activity).clickMenuItem(R.id.sync_time);
        assertTrue(activity.progressAdjusting.isShowing());
        TestSupport.waitUntil(() -> !activity.progressAdjusting.isShowing());
        assertEquals(app.getString(R.string.success_syncTime), ShadowToast.getTextOfLatestToast());

        // Exactly one date reached su, from this one sync.
        long[] dates = TestSupport.suDates();
        assertEquals(1, dates.length);
        long accurateNow = System.currentTimeMillis() + 10 * 60 * 1000;
        // The date argument has whole seconds, so the set time is a multiple of 1000 ms, and it
        // must lie within 3 s of this machine's time plus ten minutes.
        assertEquals(0, dates[0] % 1000);
        assertTrue(Math.abs(accurateNow - dates[0]) < 3000);
    }

    @Test
    public void syncTimeWithoutAccurateTimeDoesNothing() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.sync_time);
        // Without an accurate time the click does nothing, so the adjusting spinner never shows.
        assertFalse(activity.progressAdjusting.isShowing());

        // Calls the service's binder directly to read its refusal message; no date reaches su.
        SyncService service = AppLauncher.bindSyncService();
        assertEquals("AccurateTime is unknown.", ISyncService.Stub.asInterface(service.onBind(null)).adjustTime());
        assertEquals(0, TestSupport.suDates().length);
    }

    @Test
    public void syncTimeThroughADeadServiceReportsFailure() throws Exception {
        // Any stored accurate time is enough for sync_time to reach the service.
        TimeUtils.getInstance().setAccurateTime(0);
        // A proxy binder whose every transact throws DeadObjectException, so the service call
        // fails as it would for a dead process; its other methods return null.
        IBinder dead = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("transact")) {
                        throw new DeadObjectException();
                    }
                    return null;
                });
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), dead);
        // Built without AppLauncher so that the proxy binder, not a real SyncService, is bound.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.sync_time);
        TestSupport.waitUntil(() -> !activity.progressAdjusting.isShowing());
        assertEquals(app.getString(R.string.failed_syncTime), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionSyncQueriesSetsTheClockAndStopsWithoutInterval() throws Exception {
        // ACTION_SYNC is started directly, as the alarm sends it: the service queries, sets the
        // clock once and, with no AutoSync interval set, stops itself.
        Intent sync = new Intent(app, SyncService.class).setAction(SyncService.ACTION_SYNC);
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, sync);
        service.create().startCommand(0, 1);

        TestSupport.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        long[] dates = TestSupport.suDates();
        assertEquals(1, dates.length);
        // chrony serves this machine's clock: the accurate time is the system time
        long age = System.currentTimeMillis() - dates[0];
        assertTrue(String.valueOf(age), Math.abs(age) < 3000);
    }
}
