/*
 * Checks TimeUtils offset formatting, where the shown sign is the opposite of the stored offset.
 */
package jp.jalrorio.poca.clocksync.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The offset goes into the shared singleton, so each call overwrites the previous one.
     */
    private String offsetString(long offset) {
        TimeUtils.getInstance().setAccurateTime(offset);
        return TimeUtils.getInstance().getOffsetString(app);
    }

    @Test
    public void offsetStringShowsSecondsHoursAndDaysWithTheSystemClocksSign() {
        assertEquals("0.0 sec", offsetString(0));
        // 1234 ms prints as "- 1.2 sec". From one minute up it switches to h:mm:ss, so -90000
        // gives "+ 0:01:30". From one day up a day field is added.
        assertEquals("- 1.2 sec", offsetString(1234));
        assertEquals("+ 59.0 sec", offsetString(-59000));
        assertEquals("+ 0:01:30", offsetString(-90000));
        assertEquals("- 23:59:59", offsetString(86399000));
        assertEquals("- 2:03:00:00", offsetString(2 * 86400000L + 3 * 3600000L));
    }
}
