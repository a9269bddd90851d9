/*
 * Stores the sync preferences in one SharedPreferences file, and each getter supplies a default
 * when a key is absent. From Android 7 the file lives in device-protected storage, and the first
 * getInstance call moves any existing file there. The single instance holds no values of its own;
 * every call reads or writes through the context passed in.
 */
package jp.jalrorio.poca.clocksync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Settings {
    private static final String QUERY_METHOD = "QueryMethod";
    private static final String NTP_SERVER = "NtpServer";
    private static final String AUTOSYNC_INTERVAL = "Interval";
    private static final String AUTOSYNC_ONBOOT = "OnBoot";

    /**
     * These are bit flags, combined with | when both sources are wanted; SyncService tests each
     * bit separately.
     */
    public static final int QUERY_METHOD_NTP = 1;
    public static final int QUERY_METHOD_GPS = 2;

    /**
     * 0 means no periodic sync: SettingsActivity shows it as none, and SyncService then stops
     * itself after a sync.
     */
    private static final int AUTOSYNC_INTERVAL_DEFAULT = 0;

    public static final int AUTOSYNC_ONBOOT_DISABLE = 0;
    public static final int AUTOSYNC_ONBOOT_ENABLE = 1;

    private Settings(){}

    /**
     * Created on the first getInstance call and never replaced, so the storage move runs at most
     * once per process.
     */
    private static Settings instance;

    // Android 7 以上でも、デバイス暗号化前からアクセスできるようにするためのおまじない
    public static Context createPreferenceStorageContext(Context context) {
        // On API 24 and above the device-protected context stores files that stay readable before
        // the first unlock; older versions just use the given context.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // DeviceProtectedContext上で参照出来るようにするおまじない
            return context.createDeviceProtectedStorageContext();
        }
        return context;
    }

    private SharedPreferences getPreferences(Context context){
        // This name must match the one moved in getInstance, or reads and writes would go to a
        // different file from the migrated one.
        final String ENCRYPTED_PREFS_FILENAME = "user_data";
        return createPreferenceStorageContext(context).getSharedPreferences(ENCRYPTED_PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    public static Settings getInstance(Context context){
        if(instance == null){
            instance = new Settings();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // 既存のSharedPreference を device protected storage に移動する
                final String ENCRYPTED_PREFS_FILENAME = "user_data";
                createPreferenceStorageContext(context).moveSharedPreferencesFrom(context, ENCRYPTED_PREFS_FILENAME);
            }
        }
        return instance;
    }

    public int getQueryMethod(Context context){
        SharedPreferences preferences = getPreferences(context);
        // Defaults to both bits, value 3, so with nothing saved NTP is tried first and GPS after
        // it.
        return preferences.getInt(QUERY_METHOD, QUERY_METHOD_NTP | QUERY_METHOD_GPS);
    }

    public void setQueryMethod(Context context, int value){
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(QUERY_METHOD, value);
        editor.apply();
    }

    public String getNtpServer(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString(NTP_SERVER, "time.nist.gov");
    }

    public void setNtpServer(Context context, String value){
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(NTP_SERVER, value);
        editor.apply();
    }

    /**
     * 自動同期を行う間隔を取得します
     * @param context Context
     * @return 0, 1, 24, 72, 168
     */
    public int getIntervalAutoSync(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(AUTOSYNC_INTERVAL, AUTOSYNC_INTERVAL_DEFAULT);
    }

    public void setIntervalAutoSync(Context context, int value){
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AUTOSYNC_INTERVAL, value);
        editor.apply();
    }

    /**
     * 端末がブートされた際に自動同期を実施するかを取得します
     * @param context Context
     * @return AUTOSYNC_ONBOOT_DISABLE または AUTOSYNC_ONBOOT_ENABLE
     */
    public int getOnBootAutoSync(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt(AUTOSYNC_ONBOOT, AUTOSYNC_ONBOOT_DISABLE);
    }

    public void setOnBootAutoSync(Context context, int value){
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AUTOSYNC_ONBOOT, value);
        editor.apply();
    }
}
