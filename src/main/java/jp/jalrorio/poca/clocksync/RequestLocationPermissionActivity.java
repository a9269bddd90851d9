/*
 * Obtains fine-location permission for the GPS query method. When it is already granted the
 * activity finishes with RESULT_OK at once; otherwise it asks the system directly or, when a
 * rationale should be shown, first shows RequestLocationPermissionDialog, whose OK button makes
 * the system request and whose Cancel or back goes to rejectRequest. onRequestPermissionsResult
 * then finishes with RESULT_OK or rejects.
 */
package jp.jalrorio.poca.clocksync;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for fine location. A refusal switches the query method to NTP alone, so
 * isNeedRequestLocationPermission stops returning true.
 */
public class RequestLocationPermissionActivity extends AppCompatActivity {
    /**
     * Request code passed with both permission requests here and matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1000;

    public static class RequestLocationPermissionDialog extends DialogFragment {

        /**
         * Host activity taken in onCreateDialog; cleared after rejectRequest, so a second
         * rejection from the same dialog is a no-op and OK does nothing after it.
         */
        RequestLocationPermissionActivity activity;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            activity = (RequestLocationPermissionActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // OK passes the same request code, so the answer reaches the activity's
            // onRequestPermissionsResult.
            builder.setMessage(R.string.request_location_permission)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity != null) {
                                        ActivityCompat.requestPermissions(activity,
                                                getPermissionStrings(), MY_PERMISSIONS_REQUEST_LOCATION);
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity != null) {
                                        activity.rejectRequest();
                                        activity = null;
                                    }
                                }
                            });
            return builder.create();
        }

        /**
         * Back or an outside touch cancels the dialog, which counts as a refusal just like the
         * negative button.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (activity != null) {
                activity.rejectRequest();
                activity = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three outcomes: already granted finishes at once, a needed rationale shows the dialog,
        // otherwise the system prompt opens directly.
        if (!hasLocationPermission(this)) {
            // Permission is not found
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                RequestLocationPermissionDialog dialog = new RequestLocationPermissionDialog();
                dialog.show(getSupportFragmentManager(), dialog.getClass().toString());
            }
            else {
                ActivityCompat.requestPermissions(this, getPermissionStrings(),
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            // Permission is granted
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes are ignored and leave the activity open.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Re-reads the permission state instead of grantResults, so an empty result array
                // also counts as a refusal.
                if (hasLocationPermission(this)) {
                    // 権限を取得できた
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    // 権限を取得できなかった
                    rejectRequest();
                }
                break;
            }
        }
    }

    /**
     * Checks ACCESS_FINE_LOCATION only; coarse location alone counts as not granted.
     */
    public static boolean hasLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    //
    // 位置情報使用権限が必要か調べる
    //
    public static boolean isNeedRequestLocationPermission(Context context) {
        // True only when the query method has the GPS bit set and fine location is not granted yet.
        return (((Settings.getInstance(context).getQueryMethod(context) &
                Settings.QUERY_METHOD_GPS) != 0) &&
                (! hasLocationPermission(context)));
    }

    public void rejectRequest() {
        // NTP alone has the GPS bit cleared, so location is no longer requested.
        Settings.getInstance(this).setQueryMethod(this, Settings.QUERY_METHOD_NTP);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Single permission, shared by the direct request and the dialog's OK button.
     */
    private static String[] getPermissionStrings() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
