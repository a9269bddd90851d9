/*
 * Runs as a foreground service that finds the real time offset and sets the system clock. An
 * ACTION_SYNC start runs a query round: NTP and then GPS, as enabled in Settings, each tried once,
 * with a failure moving on to the next source. A separate thread, syncClock, waits on the
 * waitQueryTime monitor until onSuccess or the last onFailure wakes it. It then sets the clock
 * only on success and stops the service by startId. Bound clients use the same query and adjust
 * calls through the ISyncService binder and get progress through registered observers.
 */
package jp.jalrorio.poca.clocksync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import jp.jalrorio.poca.clocksync.provider.GpsTimeProvider;
import jp.jalrorio.poca.clocksync.provider.NtpTimeProvider;
import jp.jalrorio.poca.clocksync.provider.TimeProviderListener;
import jp.jalrorio.poca.clocksync.utils.LogFileManager;
import jp.jalrorio.poca.clocksync.utils.Logger;
import jp.jalrorio.poca.clocksync.utils.TimeUtils;

public class SyncService extends Service implements TimeProviderListener {

    private static final String TAG = "SyncService";
    /**
     * Local copies of the Settings flags with the same values, 1 and 2, so startQueryTime can test
     * Settings bits and set these.
     */
    private static final int QUERY_METHOD_NTP = 1;
    private static final int QUERY_METHOD_GPS = 2;

    public SyncService() {
    }

    public static final String ACTION_SYNC = "ACTION_SYNC";
    private static final int notification_id = 100;
    private static final String channelId = "channel_100";

    /**
     * Receives the offset in onSuccess and is used by adjustTime to set the clock.
     */
    TimeUtils timeUtils = TimeUtils.getInstance();
    /**
     * Overwritten from Settings at the start of each round.
     */
    int queryMethod = Settings.QUERY_METHOD_GPS | Settings.QUERY_METHOD_NTP;   //設定に従って調整する
    /**
     * Bits of the sources already tried in this round; resumeQueryTime skips any source whose bit
     * is set.
     */
    int queriedMethod = 0;  //既に問い合わせを行ったQueryMethod
    /**
     * Written by provider callbacks and the start handler, and read by the syncClock thread after
     * its wait ends.
     */
    boolean querySucceed = false;
    /**
     * Monitor that hands the end of a round to the waiting syncClock thread; one notify wakes one
     * waiting thread.
     */
    final Object waitQueryTime = new Object();

    NtpTimeProvider ntpTimeProvider;
    GpsTimeProvider gpsTimeProvider;

    private RemoteCallbackList<ISyncServiceObserver> observers = new RemoteCallbackList<>();
    /**
     * Binder interface for clients; its query and adjust calls delegate to the service's own
     * methods.
     */
    private final ISyncService.Stub bindService = new ISyncService.Stub() {
        @Override
        public void setObserver(ISyncServiceObserver observer) throws RemoteException {
            Logger.d(TAG, "setObserver called by " + Thread.currentThread().getName());
            observers.register(observer);
        }

        @Override
        public void removeObserver(ISyncServiceObserver observer) throws RemoteException {
            Logger.d(TAG, "removeObserver called by " + Thread.currentThread().getName());
            observers.unregister(observer);
        }

        @Override
        public boolean startQueryTime() throws RemoteException {
            return SyncService.this.startQueryTime();
        }

        @Override
        public void cancelQueryTime() throws RemoteException {
            SyncService.this.cancelQueryTime();
        }

        @Override
        public String adjustTime() throws RemoteException {
            return SyncService.this.adjustTime();
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "OnCreate");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "OnCreate()");

        // Both providers get the service as context and as listener, so their results arrive in
        // onSuccess and onFailure.
        ntpTimeProvider = new NtpTimeProvider(this, this);
        gpsTimeProvider = new GpsTimeProvider(this, this);
        // From API 26 (O) a notification needs a channel; IMPORTANCE_NONE keeps it silent. The
        // builder below names the same channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    channelId, getString(R.string.service_name), NotificationManager.IMPORTANCE_NONE);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(SyncService.this, MainActivity.class);
        // Tapping the notification opens MainActivity; a mutability flag is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(SyncService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_clock);
        builder.setContentTitle(getString(R.string.service_name));
        builder.setContentText(getString(R.string.running));
        builder.setWhen(0);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);    // for under API16(Android 4.1)
        builder.setColor(Color.BLACK);
        startForeground(notification_id, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return bindService;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "onStartCommand()");

        // A sticky restart delivers a null intent, which becomes an empty action and starts no
        // round.
        final String action = (intent != null) ? intent.getAction() : "";
        if (ACTION_SYNC.equals(action)) {
            synchronized (waitQueryTime) {
                // Wakes a syncClock thread still waiting from an earlier request; that thread can
                // only resume once this block exits, after querySucceed has been reset and the new
                // round started.
                waitQueryTime.notify();
                // The new thread also needs this lock before it can wait, so it begins waiting
                // only after startQueryTime has been called.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        syncClock(startId);
                    }
                }).start();

                querySucceed = false;
                startQueryTime();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v(TAG, "onDestroy");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "onDestroy()");

        boolean removeNotification = true;
        stopForeground(removeNotification);
        // Ends a pending NTP or GPS query, so that no location listener outlives the service.
        cancelQueryTime();
    }

    /**
     * Reads the enabled sources from Settings and starts the first query. For a stored 3 both bits
     * are set and the NTP server name is passed on before any request; the result is whether that
     * first request was sent.
     */
    private boolean startQueryTime(){
        Logger.v(TAG, "startQueryTime()");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "startQueryTime()");

        queryMethod = 0;
        int method = Settings.getInstance(this).getQueryMethod(this);
        if((method & Settings.QUERY_METHOD_NTP) != 0){
            queryMethod |= QUERY_METHOD_NTP;
            ntpTimeProvider.setNtpServerName(Settings.getInstance(this).getNtpServer(this));
        }
        if((method & Settings.QUERY_METHOD_GPS) != 0){
            queryMethod |= QUERY_METHOD_GPS;
        }

        queriedMethod = 0;
        querySucceed = false;
        return resumeQueryTime();
    }

    public void cancelQueryTime(){
        Logger.v(TAG, "cancelQueryTime()");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "cancelQueryTime()");

        queriedMethod = -1;    //全てのQueryMethodを問い合わせ済みとする
        ntpTimeProvider.cancel();
        gpsTimeProvider.cancel();
    }

    /**
     * Starts at most one query per call, NTP before GPS, and marks the source as tried even if the
     * request was not sent. With queryMethod 3, the first call sends NTP and sets queriedMethod to
     * 1. After an NTP failure the next call sends GPS and sets 3, and a further call finds nothing
     * and returns false.
     */
    private boolean resumeQueryTime(){
        Logger.v(TAG, "resumeQueryTime()");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "resumeQueryTime()");

        boolean sent = false;
        if((queryMethod & QUERY_METHOD_NTP)!=0 && (queriedMethod & QUERY_METHOD_NTP)==0) {
            sent = ntpTimeProvider.getRealTimeOffset();
            queriedMethod |= QUERY_METHOD_NTP;
            notifyQueryTime(false, 0, null, getString(R.string.querying_ntp));
        }
        else if((queryMethod & QUERY_METHOD_GPS)!=0 && (queriedMethod & QUERY_METHOD_GPS)==0) {
            sent = gpsTimeProvider.getRealTimeOffset();
            queriedMethod |= QUERY_METHOD_GPS;
            notifyQueryTime(false, 0, null, getString(R.string.querying_gps));
        }
        return sent;
    }

    @Override
    public void onSuccess(long offset) {
        Logger.v(TAG, "onSuccess");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "onSuccess()");
        // The offset and querySucceed are set before the notify so the woken syncClock thread sees
        // them.
        timeUtils.setAccurateTime(offset);
        querySucceed = true;
        synchronized (waitQueryTime) {
            waitQueryTime.notify();
        }
        notifyQueryTime(true, offset, null, null);
    }

    @Override
    public void onFailure(Exception e) {
        Logger.w(TAG, "onFailure");
        LogFileManager.getInstance(getApplicationContext()).w(TAG, "onFailure()");
        String errorMessage = getErrorMessage(e);
        if (errorMessage != null) {
            notifyQueryTime(false, 0, errorMessage, null);
            Logger.w(TAG, errorMessage);
            LogFileManager.getInstance(getApplicationContext()).w(TAG, errorMessage);
        }

        // 他の方法でリトライする
        if(resumeQueryTime()){
            return;
        }

        synchronized (waitQueryTime) {
            waitQueryTime.notify();
        }
        // finished true marks the round as ended, not successful; success is told apart by no
        // error message.
        notifyQueryTime(true, 0, getString(R.string.failed_queryTime), null);
    }



    private void notifyQueryTime(boolean finished, long offset, String errorMessage, String statusMessage){
        // beginBroadcast must be paired with finishBroadcast; a RemoteException from a gone client
        // is ignored so the other observers still get the call.
        int size = observers.beginBroadcast();
        for(int i=0; i<size; i++){
            try {
                observers.getBroadcastItem(i).onNotifyQueryTime(finished, offset, errorMessage, statusMessage);
            } catch (RemoteException e) {
            }
        }
        observers.finishBroadcast();
    }

    /**
     * Returns null when the clock was set, or an error text, falling back to failed_syncTime when
     * the exception has none.
     */
    private String adjustTime(){
        Logger.v(TAG, "adjustTime()");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "adjustTime()");

        String errorMessage = null;
        try {
            timeUtils.adjustSystemClock(this);
        } catch (Exception e) {
            errorMessage = getErrorMessage(e);
            if(errorMessage == null || errorMessage.isEmpty()){
                errorMessage = getText(R.string.failed_syncTime).toString();
            }
            Logger.w(TAG, errorMessage);
            LogFileManager.getInstance(getApplicationContext()).w(TAG, errorMessage);
        }
        return errorMessage;
    }

    /**
     * Runs on its own thread: blocks until the round ends, sets the clock only after a successful
     * query, then stops the service unless a periodic interval is set on API 26 and above. The stop
     * names this request's startId, so it is skipped when a newer request has started a new round.
     */
    private void syncClock(int startId){
        Logger.d(TAG, "syncClock");
        LogFileManager.getInstance(getApplicationContext()).v(TAG, "syncClock()");
        synchronized (waitQueryTime) {
            try {
                // Ends on the notify from onSuccess, from the last onFailure, or from a new
                // ACTION_SYNC request.
                waitQueryTime.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(querySucceed){
            adjustTime();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int interval = Settings.getInstance(this).getIntervalAutoSync(this);
            Logger.i(TAG, "intervalAutoSync = "+interval);
            LogFileManager.getInstance(this).i(TAG, "intervalAutoSync = "+interval);

            if(interval == 0) {
                stopSelf(startId);
            }
        }
        else {
            stopSelf(startId);
        }
    }

    /**
     * Returns the exception message, or null when it is null or empty; an exception while reading
     * it is printed and also gives null.
     */
    private String getErrorMessage(Exception e) {
        String errorMessage = null;
        try {
            errorMessage = e.getMessage();
            if (errorMessage == null || errorMessage.isEmpty()) {
                Logger.w(TAG, "Empty errorMessage: exception=" + e.toString());
                errorMessage = null;
            }
        }catch (Exception e2){
            e2.printStackTrace();
        }
        return errorMessage;
    }
}
