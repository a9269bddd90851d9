package jp.jalrorio.poca.clocksync;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app's start under Robolectric, its Android host (README: not part of the test run).
 * Does what Android does at launch: creates SyncService and hands its binder to MainActivity's
 * bindService, then starts MainActivity from the manifest's launcher entry. It lets the app run,
 * picks the menu items named in -Dmenu (for example get_time,sync_time) one after another, and
 * prints what the main screen shows. An item that starts one of the app's activities launches it
 * from that intent, prints its screen and closes it. -Dntp.server sets the NTP server, as the
 * settings screen does. -Dgps.offset=SECONDS stands for the GPS receiver and the user's yes to the
 * location prompt: fine location is granted, and GPS fixes at this machine's time plus SECONDS come
 * while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("ntp.server");
        if (server != null) {
            Settings.getInstance(app).setNtpServer(app, server);
        }
        String gps = System.getProperty("gps.offset");
        if (gps != null) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            gpsOffset = Long.parseLong(gps) * 1000;
        }
        ActivityController<MainActivity> controller = launchMain();
        MainActivity activity = controller.get();
        runFor(2000);
        print(activity);
        for (String item : System.getProperty("menu", "").split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            System.out.println("== menu " + item);
            shadowOf(activity).clearNextStartedActivities();
            shadowOf(activity).clickMenuItem(app.getResources().getIdentifier(item, "id", app.getPackageName()));
            runFor(3000);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && app.getPackageName().equals(started.getComponent().getPackageName())) {
                launchStarted(started);
            }
            print(activity);
        }
        controller.pause().stop().destroy();
    }

    /**
     * Launches an activity that the app started, lets it run, prints its screen and closes it.
     */
    private static void launchStarted(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== " + type.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        runFor(2000);
        print(controller.get());
        controller.pause().stop().destroy();
        System.out.println("== back");
    }

    /**
     * Binds SyncService and launches MainActivity, as Android does from the launcher.
     */
    public static ActivityController<MainActivity> launchMain() {
        bindSyncService();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Creates SyncService and hands its binder to whoever binds it.
     */
    public static SyncService bindSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncService.class);
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncService.class), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper for about the given time, its clock kept with the real one.
     */
    public static void runFor(long millis) throws InterruptedException {
        long start = System.nanoTime();
        long advanced = 0;
        while (advanced < millis) {
            Thread.sleep(50);
            if (gpsOffset != null) {
                simulateGpsFix(System.currentTimeMillis() + gpsOffset);
            }
            long real = (System.nanoTime() - start) / 1000000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - advanced));
            advanced = real;
        }
    }

    /**
     * Gives Robolectric's LocationManager a GPS fix taken at the given time, as the receiver does.
     */
    public static void simulateGpsFix(long time) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** -Dgps.offset in milliseconds; null without it. */
    private static Long gpsOffset = null;

    private static int toastsSeen = 0;

    private static void print(Activity activity) {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            System.out.println("spinner: " + (main.progress.isShowing() || main.progressAdjusting.isShowing()));
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            if (view.getId() == View.NO_ID || ((TextView) view).getText().length() == 0) {
                return;
            }
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
