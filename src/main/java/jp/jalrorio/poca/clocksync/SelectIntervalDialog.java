/*
 * Lets the user pick an auto-sync interval from a list and stores it in Settings as hours, with 0
 * meaning none. When the dialog closes, the host activity receives the dismiss event if it
 * implements OnDismissListener.
 */
package jp.jalrorio.poca.clocksync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.jalrorio.poca.clocksync.utils.ListDialogBuilder;

public class SelectIntervalDialog extends AppCompatDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListDialogBuilder builder = new ListDialogBuilder(getActivity());
        builder.setTitle(R.string.text_auto_sync);
        builder.setItems(R.array.list_autosync_interval, new ListDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Settings settings = Settings.getInstance(getContext());
                // which is compared with string resource IDs rather than list positions, so it
                // must carry the chosen item's ID; a value matching no case saves nothing. Days
                // are stored as hours: 3 days is 72, 7 days is 168.
                switch (which) {
                    case R.string.interval_none: {
                        settings.setIntervalAutoSync(getActivity(), 0);
                        break;
                    }
                    case R.string.interval_1hour: {
                        settings.setIntervalAutoSync(getActivity(), 1);
                        break;
                    }
                    case R.string.interval_24hours: {
                        settings.setIntervalAutoSync(getActivity(), 24);
                        break;
                    }
                    case R.string.interval_3days: {
                        settings.setIntervalAutoSync(getActivity(), 72);
                        break;
                    }
                    case R.string.interval_7days: {
                        settings.setIntervalAutoSync(getActivity(), 168);
                        break;
                    }
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        // Hosts implementing the interface receive the same dismiss event; others are skipped.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
