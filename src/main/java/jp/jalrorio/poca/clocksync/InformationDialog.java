/*
 * Builds an alert dialog whose title is the app name and whose message is the version line, with
 * an OK button that only closes it.
 */
package jp.jalrorio.poca.clocksync;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Shows the app's name and version.
 */
public class InformationDialog extends AppCompatDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This initial value is kept when the package lookup throws NameNotFoundException, which
        // is ignored, so the dialog still opens and formats its message.
        String version = "";
        try {
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.version, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
