// ISyncServiceObserver.aidl
package jp.jalrorio.poca.clocksync;

// Told by SyncService of a query's progress and result.
interface ISyncServiceObserver {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);

    void onNotifyQueryTime(boolean finished, long offset, String msg, String statusMsg);
}
