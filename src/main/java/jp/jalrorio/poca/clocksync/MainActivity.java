/*
 * Shows the device clock beside a clock corrected by an offset obtained from the bound
 * SyncService, and lets the user start a time query or set the system clock from that offset.
 * Service callbacks arrive through an AIDL observer that packs each result into a Message for
 * InnerHandler, which updates the shared TimeUtils singleton and the views. RefreshTask redraws
 * both clocks every 100 ms while the activity is resumed. AdjustTime runs the clock adjustment off
 * the main thread, and ManagedToast tracks toasts so each new action can cancel the old ones.
 * Binding happens in onCreate and is released in onDestroy.
 */
package jp.jalrorio.poca.clocksync;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.jalrorio.poca.clocksync.utils.Logger;
import jp.jalrorio.poca.clocksync.utils.RuntimePermissionUtils;
import jp.jalrorio.poca.clocksync.utils.TimeUtils;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    // Message ID
    private final static int MSG_QUERY_FINISHED  = 1;
    private final static int MSG_QUERY_UPDATE_STATUS = 2;

    // Bundle key string
    private final static String BUNDLE_ERROR_MSG  = "errorMsg";
    /**
     * Keys shared by onNotifyQueryTime, which fills the Bundle, and InnerHandler, which reads it
     * back.
     */
    private final static String BUNDLE_OFFSET     = "offset";
    private final static String BUNDLE_STATUS_MSG = "statusMsg";

    /**
     * Non-null only between onResume and onPause; onPause cancels it so the redraw loop stops
     * while the screen is hidden.
     */
    RefreshTask uiRefreshTask   = null;
    /**
     * Created while the activity is constructed on the main thread, so its messages and posted
     * runnables run there and may touch views.
     */
    InnerHandler handler = new InnerHandler(this);
    /**
     * Shared holder of the offset and last update time; InnerHandler writes it, updateOffset and
     * RefreshTask read it.
     */
    TimeUtils timeUtils = TimeUtils.getInstance();

    TextView currentDateAndTime;
    TextView accurateDateAndTime;
    TextView timeOffset;
    TextView lastUpdated;
    /**
     * progress covers a time query, progressAdjusting covers a clock adjustment; both are built
     * once in prepareProgressDialog.
     */
    ProgressDialog progress;
    ProgressDialog progressAdjusting;

    private final ManagedToast mToast = new ManagedToast();

    // Service communication
    private boolean isBound;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; getRealTimeOffset and
     * adjustSystemClock return early while it is null.
     */
    private ISyncService syncService;
    private ISyncServiceObserver syncServiceObserver;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface yields either the local object or a proxy for the binder; registering
            // the observer lets the service push query progress back here.
            syncService = ISyncService.Stub.asInterface(iBinder);
            try {
                syncService.setObserver(syncServiceObserver);
            } catch (RemoteException ignored) {
            }
            // Set even if setObserver throws, so the observer is still removed in onDestroy.
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing both fields stops new queries and skips observer removal until a new
            // connection arrives.
            syncService = null;
            isBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        // Installs the toolbar as the action bar so the menu inflated in onCreateOptionsMenu
        // appears on it.
        setSupportActionBar(toolbar);

        currentDateAndTime  = findViewById(R.id.currentDateAndTime);
        accurateDateAndTime = findViewById(R.id.accurateDateAndTime);
        lastUpdated         = findViewById(R.id.lastUpdated);
        timeOffset          = findViewById(R.id.timeOffset);

        // 数値表示部分のフォントサイズを変更
        setTextScale(currentDateAndTime);
        setTextScale(accurateDateAndTime);
        setTextScale(timeOffset);

        prepareTapEvent();
        prepareProgressDialog();

        // start sync service
        syncServiceObserver = new ISyncServiceObserver.Stub() {
            // Empty; only onNotifyQueryTime carries data.
            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean,
                                   float aFloat, double aDouble, String aString) {
            }

            // May run off the main thread, so it only copies its arguments into a Bundle and hands
            // them to handler; finished picks the message id, e.g. finished=false with a status
            // text becomes MSG_QUERY_UPDATE_STATUS.
            @Override
            public void onNotifyQueryTime(boolean finished, long offset, String msg, String statusMsg) {
                Logger.i(TAG, "finished = " + finished + ": offset = " + offset + " : error = " + msg + ": status = " + statusMsg);

                Bundle bundle = new Bundle();
                bundle.putLong(BUNDLE_OFFSET, offset);
                bundle.putString(BUNDLE_ERROR_MSG, msg);
                bundle.putString(BUNDLE_STATUS_MSG, statusMsg);

                Message message = new Message();
                if (finished) {
                    message.what = MSG_QUERY_FINISHED;
                }
                else {
                    message.what = MSG_QUERY_UPDATE_STATUS;
                }
                message.setData(bundle);
                handler.sendMessage(message);
            }
        };
        // Bound only after syncServiceObserver exists, because onServiceConnected passes that
        // field to setObserver.
        doBindService();

        // Opens the permission screen when the saved query method includes GPS but fine location
        // is not granted yet.
        if (RequestLocationPermissionActivity.isNeedRequestLocationPermission(this)) {
            Intent intent = new Intent(this, RequestLocationPermissionActivity.class);
            this.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume()");

        super.onResume();

        // Keeps the offset and last-update text in step with TimeUtils whenever the activity
        // returns to the front.
        updateOffset();

        uiRefreshTask = new RefreshTask();
        // THREAD_POOL_EXECUTOR runs the endless loop in parallel, so it does not occupy the serial
        // executor that AdjustTime.execute uses.
        uiRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        requestPermission();
    }

    /**
     * On Android 13 and later, asks for the notification permission on each resume until it is
     * granted; when the system says a rationale should be shown, a toast explains instead of a new
     * request.
     */
    void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (! RuntimePermissionUtils.hasSelfPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    Toast.makeText(this, this.getString(R.string.error_access_notification), Toast.LENGTH_LONG).show();
                }
                else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause()");

        super.onPause();

        if (uiRefreshTask != null) {
            // cancel(true) interrupts the sleeping loop, so RefreshTask ends through its
            // InterruptedException catch rather than waiting out the 100 ms.
            uiRefreshTask.cancel(true);
            uiRefreshTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy()");

        super.onDestroy();

        // Pairs with doBindService in onCreate, so the binding spans the whole activity lifetime.
        doUnbindService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both clock actions first cancel tracked toasts so an old result message does not linger
        // over the new one.
        switch (item.getItemId()) {
            case R.id.get_time: {
                mToast.cancel();
                getRealTimeOffset();
                return true;
            }
            case R.id.sync_time: {
                mToast.cancel();
                adjustSystemClock();
                return true;
            }
            case R.id.settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.information: {
                FragmentManager fm = getSupportFragmentManager();
                InformationDialog informationDialog = new InformationDialog();
                informationDialog.show(fm, "information");
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    // TextView のフォントサイズを text_scale 倍に変更
    void setTextScale(TextView view) {
        // getValue with resolveRefs true follows references to the float dimension; the size is
        // scaled in pixels, e.g. 40 px with a scale of 1.5 becomes 60 px, and calling this twice
        // on one view scales it twice.
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.text_scale, outValue, true);
        float scale = outValue.getFloat();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
    }

    // タップイベント登録
    void prepareTapEvent() {
        // A tap on the accurate-time area starts a query, the same as the get_time menu item.
        findViewById(R.id.accurateTimeArea).setOnClickListener(
                view -> {
                    mToast.cancel();
                    getRealTimeOffset();
                }
        );

        // A long press on the offset area adjusts the clock like sync_time; returning false
        // reports the long click as not consumed.
        findViewById(R.id.offsetTimeArea).setOnLongClickListener(
                view -> {
                    mToast.cancel();
                    adjustSystemClock();
                    return false;
                }
        );
    }

    /**
     * timeOffset always gets the current offset string, but when TimeUtils has no last update time
     * the method returns before touching lastUpdated, so that view keeps its earlier text.
     */
    void updateOffset() {
        timeOffset.setText(timeUtils.getOffsetString(this));

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.updated));
        Long timestamp = timeUtils.getLastUpdateTime();
        if (timestamp == null) {
            return;
        }
        sb.append(' ');
        // The date part uses the default locale's short date format and the time part a fixed
        // 24-hour HH:mm, each joined to the updated label with a single space.
        sb.append(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(timestamp)));
        sb.append(' ');
        sb.append(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(timestamp)));
        lastUpdated.setText(sb.toString());
    }

    // Query Time
    private void getRealTimeOffset() {
        // No query is possible before the service connects; the request is silently ignored.
        if (syncService == null) {
            return;
        }

        try {
            // true means the query started, and the spinner then stays up until InnerHandler gets
            // MSG_QUERY_FINISHED; false shows failed_queryTime, and a RemoteException is only
            // printed and shows neither.
            if (syncService.startQueryTime()) {
                if (progress != null && ! progress.isShowing()) {
                    progress.show();
                }
            }
            else {
                mToast.show(MainActivity.this, getString(R.string.failed_queryTime), Toast.LENGTH_LONG);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Adjust time
    private void adjustSystemClock() {
        // Adjusting needs both a connected service and an accurate time from an earlier query;
        // otherwise nothing happens.
        if (syncService == null || ! timeUtils.hasAccurateTime()) {
            return;
        }

        if (progressAdjusting != null && ! progressAdjusting.isShowing()) {
            progressAdjusting.show();
        }

        // The task holds the activity only weakly, so leaving the screen during the call does not
        // keep it alive; execute uses AsyncTask's serial executor.
        AdjustTime task = new AdjustTime();
        task.mainActivityWeakReference = new WeakReference<>(MainActivity.this);
        task.execute();
    }

    // Progress bar
    void prepareProgressDialog() {
        // The query spinner cannot be dismissed by touch or back; the key listener turns a back
        // key-up into cancelQueryTime on the service and consumes it, leaving the dialog up until
        // InnerHandler's finished message closes it.
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.querying_time));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnKeyListener(
                (dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (progress.isShowing()) {
                            if (syncService != null) {
                                try {
                                    syncService.cancelQueryTime();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }
        );

        // Has no key listener, so a running adjustment cannot be cancelled from here;
        // AdjustTime.onPostExecute closes it.
        progressAdjusting = new ProgressDialog(this);
        progressAdjusting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressAdjusting.setMessage(getString(R.string.adjusting_time));
        progressAdjusting.setCancelable(false);
        progressAdjusting.setCanceledOnTouchOutside(false);
    }

    /**
     * Dismisses only a visible dialog of an activity that is neither finishing nor destroyed;
     * isDestroyed is checked only from API 17, where it exists, and any exception from dismiss is
     * swallowed, since results can arrive after the activity began to go away.
     */
    static void closeDialogSafe(Activity activity, Dialog dialog) {
        if (dialog == null) {
            return;
        }

        if (! dialog.isShowing()) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return;
            }
        }

        try {
            dialog.dismiss();
        }
        catch(Exception ignored) {
        }
    }

    // Service binding
    void doBindService() {
        // BIND_AUTO_CREATE starts SyncService if needed; the connection is reported later through
        // mConnection.
        bindService(new Intent(this, SyncService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        // The observer is removed only while connected; the binding made in onCreate is always
        // released, also before the connection arrives or after onServiceDisconnected.
        if (isBound) {
            if (syncService != null) {
                try {
                    syncService.removeObserver(syncServiceObserver);
                } catch (RemoteException ignored) {
                }
            }
        }
        unbindService(mConnection);
    }

    // Update views

    private static class InnerHandler extends Handler {
        /**
         * Weak, so queued messages do not keep a destroyed activity reachable; handleMessage drops
         * messages once it is gone.
         */
        private final WeakReference<MainActivity> mActivity;

        InnerHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();

            if (activity == null) {
                // MainActivity is not living
                return;
            }

            switch (msg.what) {
                // The spinner closes first; a null error means success, and the offset is stored
                // in TimeUtils and shown, while any error text is toasted and the previous offset
                // kept. getLong would yield 0 if the key were absent.
                case MSG_QUERY_FINISHED: {
                    // Dialog の後始末
                    closeDialogSafe(activity, activity.progress);

                    // 結果表示
                    String errMsg = msg.getData().getString(BUNDLE_ERROR_MSG);
                    if (errMsg == null) {
                        long offset = msg.getData().getLong(BUNDLE_OFFSET);
                        activity.timeUtils.setAccurateTime(offset);
                        activity.updateOffset();
                    }
                    else {
                        // 失敗した場合、トーストを出す
                        activity.mToast.show(activity, errMsg, Toast.LENGTH_LONG);
                    }
                    break;
                }

                // An error is toasted while the spinner stays up; otherwise a non-null status
                // replaces the spinner text, but only while it is showing, so a status arriving
                // after FINISHED is dropped.
                case MSG_QUERY_UPDATE_STATUS: {
                    String errMsg = msg.getData().getString(BUNDLE_ERROR_MSG);
                    String statusMsg = msg.getData().getString(BUNDLE_STATUS_MSG);

                    if (errMsg != null) {
                        activity.mToast.show(activity, errMsg, Toast.LENGTH_LONG);
                    } else {
                        if (statusMsg != null && activity.progress.isShowing()) {
                            activity.progress.setMessage(statusMsg);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    // ==============================================================================
    // AdjustTime class
    // ==============================================================================
    static class AdjustTime extends AsyncTask<Void, Void, String> {
        /**
         * Set by adjustSystemClock before execute; while it is null, both methods only log.
         */
        WeakReference<MainActivity> mainActivityWeakReference = null;

        @Override
        protected String doInBackground(Void... params) {
            Logger.d(TAG, "Enter AdjustTime.doInBackground");

            // Runs on a worker thread: adjustTime returns null on success or an error text, and a
            // RemoteException becomes failed_syncTime. Null is also returned when the activity is
            // gone, and because a cleared WeakReference stays cleared, onPostExecute then shows
            // nothing.
            if (mainActivityWeakReference != null) {
                MainActivity activity = mainActivityWeakReference.get();
                if (activity != null) {
                    try {
                        return activity.syncService.adjustTime();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return activity.getString(R.string.failed_syncTime);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            // On the main thread: success shows a short toast and refreshes the offset text, an
            // error shows a long toast, and the adjusting dialog is closed in both cases.
            Logger.d(TAG, "Enter AdjustTime.onPostExecute");
            super.onPostExecute(errorMsg);

            String text;
            if (mainActivityWeakReference != null) {
                MainActivity activity = mainActivityWeakReference.get();
                if (activity != null) {
                    if (errorMsg == null) {
                        text = activity.getString(R.string.success_syncTime);
                        activity.updateOffset();
                        activity.mToast.show(activity, text, Toast.LENGTH_SHORT);
                    } else {
                        activity.mToast.show(activity, errorMsg, Toast.LENGTH_LONG);
                    }

                    MainActivity.closeDialogSafe(activity, activity.progressAdjusting);
                }
            }
        }
    }

    // ==============================================================================
    // RefreshTask class
    // ==============================================================================
    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Non-static, so it reads the activity's views and timeUtils directly; publishProgress
         * every 100 ms has onProgressUpdate redraw on the main thread about ten times a second.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (! isCancelled()) {
                    publishProgress();
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            setDateString(currentDateAndTime, timeUtils.getSystemTime());
            // The accurate clock is left untouched until a query has produced an offset.
            if (timeUtils.hasAccurateTime()) {
                setDateString(accurateDateAndTime, timeUtils.getAccurateTime());
            }
        }

        /**
         * Long date in the default locale, then on a second line HH:mm:ss in 24-hour form.
         */
        void setDateString(TextView view, long time) {
            StringBuilder sb =  new StringBuilder();
            sb.append(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time)));
            sb.append('\n');
            sb.append(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(time)));
            view.setText(sb.toString());
        }
    }

    // ==============================================================================
    // ManagedToast class
    // ==============================================================================

    private class ManagedToast {
        private final static int SHORT_DELAY = 2000; // milliseconds
        private final static int LONG_DELAY = 3500; // milliseconds
        /**
         * Toasts shown and not yet cleared or cancelled; cancel and clearToast lock on this
         * ManagedToast while editing it.
         */
        ArrayList<Toast> toastArrayList = new ArrayList<>();

        public ManagedToast() {
        }

        /**
         * Cancels and forgets every tracked toast, taking the first until the list is empty.
         */
        public synchronized void cancel() {
            while (! toastArrayList.isEmpty()) {
                Toast toast = toastArrayList.get(0);
                toast.cancel();
                toastArrayList.remove(toast);
                Logger.d(TAG, "Cancel Toast!!! toast = " + toast);
            }
        }

        /**
         * Runs from handler after the delay; if cancel already removed the toast, nothing happens.
         */
        private synchronized void clearToast(Toast toast) {
            if (toastArrayList.contains(toast)) {
                Logger.d(TAG, "Auto Clear Toast!!! toast = " + toast);
                toastArrayList.remove(toast);
            }
        }

        public void show(Context context, CharSequence text, int time) {
            Toast toast = Toast.makeText(context, text, time);
            toast.show();
            toastArrayList.add(toast);
            // The delay grows with the list size after adding: with one tracked toast it is 3500 ×
            // 1 × 10 = 35,000 ms, with two 70,000 ms.
            handler.postDelayed(() -> clearToast(toast), (long) LONG_DELAY * toastArrayList.size() * 10);
        }
    }
}
