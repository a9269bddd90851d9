package jp.jalrorio.poca.clocksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        Settings.getInstance(app).setNtpServer(app, "localhost");
        Settings.getInstance(app).setQueryMethod(app, Settings.QUERY_METHOD_NTP);
    }

    @Test
    public void actionSyncQueriesSetsTheClockAndStopsWithoutInterval() throws Exception {
        Intent sync = new Intent(app, SyncService.class).setAction(SyncService.ACTION_SYNC);
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, sync);
        controller.create().startCommand(0, 1);

        TestSupport.waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        long[] dates = TestSupport.suDates();
        assertEquals(1, dates.length);
        // chrony serves this machine's clock: the accurate time is the system time
        long age = System.currentTimeMillis() - dates[0];
        assertTrue(String.valueOf(age), Math.abs(age) < 3000);
    }
}
