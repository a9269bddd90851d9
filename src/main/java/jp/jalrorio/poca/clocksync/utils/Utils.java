package jp.jalrorio.poca.clocksync.utils;

import android.content.Context;

public class Utils {

    /**
     * Converts density-independent pixels to pixels for the current screen density.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
