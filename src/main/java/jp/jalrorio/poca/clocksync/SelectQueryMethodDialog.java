/*
 * Shows a list dialog for how the time is queried and stores the choice in Settings as a bit mask
 * of the NTP and GPS flags. Its dismissal is forwarded to the host activity when that activity
 * listens for it.
 */
package jp.jalrorio.poca.clocksync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.jalrorio.poca.clocksync.utils.ListDialogBuilder;

public class SelectQueryMethodDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListDialogBuilder builder = new ListDialogBuilder(getActivity());
        builder.setTitle(R.string.text_query_method);
        builder.setItems(R.array.list_sync_method, new ListDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Settings settings = Settings.getInstance(getContext());
                // As in the boot dialog, item is compared with string resource ids, and an
                // unmatched value saves nothing.
                switch (item){
                    case R.string.method_ntp:
                        settings.setQueryMethod(getActivity(), Settings.QUERY_METHOD_NTP);
                        break;
                    case R.string.method_gps:
                        settings.setQueryMethod(getActivity(), Settings.QUERY_METHOD_GPS);
                        break;
                    case R.string.method_ntp_gps:
                        // Both sources are kept as one value: 1 | 2 gives 3, which SyncService
                        // later splits back into its NTP and GPS bits.
                        settings.setQueryMethod(getActivity(), Settings.QUERY_METHOD_NTP | Settings.QUERY_METHOD_GPS);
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
        if(activity instanceof DialogInterface.OnDismissListener){
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
