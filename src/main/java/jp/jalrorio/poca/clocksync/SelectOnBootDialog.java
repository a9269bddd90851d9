/*
 * Shows a list dialog asking whether auto sync runs at boot. It saves the picked choice through
 * Settings as AUTOSYNC_ONBOOT_DISABLE or AUTOSYNC_ONBOOT_ENABLE, and on dismissal passes the event
 * to the host activity so it can refresh its display.
 */
package jp.jalrorio.poca.clocksync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.jalrorio.poca.clocksync.utils.ListDialogBuilder;

public class SelectOnBootDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListDialogBuilder builder = new ListDialogBuilder(getActivity());
        builder.setTitle(R.string.text_auto_sync_onboot);
        builder.setItems(R.array.list_autosync_onboot, new ListDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Settings settings = Settings.getInstance(getContext());
                // The item is matched against string resource ids, not a list position; a value
                // matching neither case leaves the stored setting unchanged.
                switch (item) {
                    case R.string.onboot_disable:
                        settings.setOnBootAutoSync(getActivity(), Settings.AUTOSYNC_ONBOOT_DISABLE);
                        break;
                    case R.string.onboot_enable:
                        settings.setOnBootAutoSync(getActivity(), Settings.AUTOSYNC_ONBOOT_ENABLE);
                        break;
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Only a host that implements OnDismissListener, such as SettingsActivity, hears of the
        // dismissal; any other host is skipped.
        if(activity instanceof DialogInterface.OnDismissListener){
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
