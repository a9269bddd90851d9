// ISyncService.aidl
package jp.jalrorio.poca.clocksync;

import jp.jalrorio.poca.clocksync.ISyncServiceObserver;

// SyncService's binder, used by MainActivity.
interface ISyncService {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);

    void setObserver(ISyncServiceObserver observer);
    void removeObserver(ISyncServiceObserver observer);
    boolean startQueryTime();
    void cancelQueryTime();
    String adjustTime();
}
