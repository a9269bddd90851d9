/*
 * Edits the NTP server name: an EditText prefilled from Settings is shown in an alert dialog, OK
 * writes the text back, and the dismissal is forwarded to a host activity that listens for it.
 */
package jp.jalrorio.poca.clocksync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.jalrorio.poca.clocksync.utils.Utils;

public class SetNtpSrverDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        // Without an attached activity there is no context to build the views, so no dialog is
        // made.
        if(context == null){
            return null;
        }

        final EditText editText = new EditText(context);
        editText.setText(Settings.getInstance(getContext()).getNtpServer(getActivity()));
        // Height is given in pixels, so 48 dp is converted first.
        editText.setHeight(Utils.dpToPx(context, 48));

        return new AlertDialog.Builder(context)
                .setTitle(R.string.text_ntp_server)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is saved as typed, and only the OK button writes it, so closing
                        // the dialog any other way keeps the old name.
                        Settings.getInstance(getContext()).setNtpServer(context, editText.getText().toString());
                        dismiss();
                    }
                })
                .create();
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
