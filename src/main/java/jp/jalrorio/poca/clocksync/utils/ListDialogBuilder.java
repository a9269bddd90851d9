/*
 * Extends the AppCompat alert dialog builder with a setItems overload whose listener receives the
 * resource ID stored at the clicked row of a typed-array resource, not the row index. The context
 * kept by both constructors resolves that array when a row is clicked.
 */
package jp.jalrorio.poca.clocksync.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;

import androidx.appcompat.app.AlertDialog;

public class ListDialogBuilder extends AlertDialog.Builder {

    private Context mContext;

    public ListDialogBuilder(Context context) {
        super(context);
        mContext = context;
    }

    public ListDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public void setItems(final int itemsId, final OnItemClickListener listener) {
        setItems(itemsId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TypedArray ta = mContext.getResources().obtainTypedArray(itemsId);
                // The array is looked up again on each click, and an entry that is not a resource
                // reference passes 0 to the listener.
                int resId = ta.getResourceId(which, 0);
                listener.onClick(dialog, resId);
                ta.recycle();
            }
        });
    }

    public interface OnItemClickListener {
        void onClick(DialogInterface dialog, int which);
    }

}
