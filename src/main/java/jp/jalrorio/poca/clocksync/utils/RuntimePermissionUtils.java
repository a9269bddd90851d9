/*
 * Two checks for Android runtime permissions: whether every named permission is already held, and
 * whether a permission request result granted everything.
 */
package jp.jalrorio.poca.clocksync.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class RuntimePermissionUtils {

    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // Before Android M, permissions are granted at install, so this returns true; an empty
        // permission list also returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkGrantResults(int... grantResults) {
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
