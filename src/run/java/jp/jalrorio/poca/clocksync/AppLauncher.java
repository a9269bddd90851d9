package jp.jalrorio.poca.clocksync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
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
 * prints what the main screen shows. -Dntp.server sets the NTP server, as the settings screen does.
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
        ActivityController<MainActivity> controller = launchMain();
        MainActivity activity = controller.get();
        runFor(2000);
        print(activity);
        for (String item : System.getProperty("menu", "").split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            System.out.println("== menu " + item);
            shadowOf(activity).clickMenuItem(app.getResources().getIdentifier(item, "id", app.getPackageName()));
            runFor(3000);
            print(activity);
        }
        controller.pause().stop().destroy();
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
            long real = (System.nanoTime() - start) / 1000000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - advanced));
            advanced = real;
        }
    }

    private static int toastsSeen = 0;

    private static void print(MainActivity activity) {
        printTexts(activity.getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        System.out.println("spinner: " + (activity.progress.isShowing() || activity.progressAdjusting.isShowing()));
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
