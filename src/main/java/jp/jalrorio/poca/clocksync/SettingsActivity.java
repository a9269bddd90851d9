/*
 * Runs the settings screen: each row opens its own dialog, the dialogs save straight to Settings,
 * and their dismissals come back here through onDismiss. There the activity either launches the
 * location permission request or refreshes the labels and reschedules sync. After the permission
 * activity returns, onActivityResult refreshes the labels. updateSettingsText turns each stored
 * value into a label and finishes the activity when a value is outside the known set.
 */
package jp.jalrorio.poca.clocksync;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.jalrorio.poca.clocksync.utils.Logger;

public class SettingsActivity extends AppCompatActivity implements DialogInterface.OnDismissListener{
    private static final String TAG = "SettingsActivity";
    /**
     * Request code used to recognise the result of the location permission activity in
     * onActivityResult.
     */
    private static final int RESULT_REQUEST_LOCATION_PERMISSION = 1000;
    /**
     * These labels are filled in by updateSettingsText and are looked up in onCreate before the
     * first refresh.
     */
    TextView text_query_method = null;
    TextView text_ntp_server = null;
    TextView text_autosync_interval = null;
    TextView text_autosync_onBoot = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //ToolBar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.text_settings);
        setSupportActionBar(toolbar);

        text_query_method = findViewById(R.id.query_method);
        text_ntp_server = findViewById(R.id.ntp_server);
        text_autosync_interval = findViewById(R.id.autosyncInterval);
        text_autosync_onBoot = findViewById(R.id.autosynconBoot);

        findViewById(R.id.queryMethodArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectQueryMethodDialog dialog = new SelectQueryMethodDialog();
                // Each area builds a fresh dialog; the fragment is not yet added, so getTag()
                // gives null and the dialog is shown without a tag.
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        findViewById(R.id.ntpServerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetNtpSrverDialog dialog = new SetNtpSrverDialog();
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        findViewById(R.id.autosyncArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectIntervalDialog dialog = new SelectIntervalDialog();
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        findViewById(R.id.autosyncOnBootArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectOnBootDialog dialog = new SelectOnBootDialog();
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        // Fills the labels once on creation; within this class, later refreshes come only from
        // onDismiss and onActivityResult.
        updateSettingsText();
    }

    void updateSettingsText(){
       // 時刻の取得方法
        int t = Settings.getInstance(this).getQueryMethod(this);
        // The combined value is checked first: a stored 3 shows method_ntp_gps, while 1 or 2 alone
        // picks the single method.
        if(t == (Settings.QUERY_METHOD_NTP | Settings.QUERY_METHOD_GPS)){
            text_query_method.setText(R.string.method_ntp_gps);
        }
        else if(t == Settings.QUERY_METHOD_GPS){
            text_query_method.setText(R.string.method_gps);
        }
        else if(t == Settings.QUERY_METHOD_NTP){
            text_query_method.setText(R.string.method_ntp);
        }
        else{
            Logger.e(TAG, "Illegal QUERY_METHOD");
            // finish() does not return from this method, so the remaining labels are still filled
            // in.
            finish();
        }

        // NTPサーバー名
        text_ntp_server.setText(Settings.getInstance(this).getNtpServer(this));

        // 自動同期の間隔
        t = Settings.getInstance(this).getIntervalAutoSync(this);
        // Only the five values listed in the Settings javadoc are known; for example 72 shows
        // interval_3days, and any other value logs and ends the activity.
        switch (t){
            case 0:
                text_autosync_interval.setText(R.string.interval_none);
                break;
            case 1:
                text_autosync_interval.setText(R.string.interval_1hour);
                break;
            case 24:
                text_autosync_interval.setText(R.string.interval_24hours);
                break;
            case 72:
                text_autosync_interval.setText(R.string.interval_3days);
                break;
            case 168:
                text_autosync_interval.setText(R.string.interval_7days);
                break;
            default:
                Logger.e(TAG, "Illegal Interval");
                finish();
                break;
        }

        // 起動時の自動同期
        t = Settings.getInstance(this).getOnBootAutoSync(this);
        switch (t){
            case Settings.AUTOSYNC_ONBOOT_DISABLE:
                text_autosync_onBoot.setText(R.string.onboot_disable);
                break;
            case Settings.AUTOSYNC_ONBOOT_ENABLE:
                text_autosync_onBoot.setText(R.string.onboot_enable);
                break;
            default:
                Logger.e(TAG, "Illegal OnBoot");
                finish();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog's dismissal can lead to the permission request; in that case the labels are
        // refreshed on its result, and the schedule update below is not run on that path.
        if(RequestLocationPermissionActivity.isNeedRequestLocationPermission(this)){
            Intent intent = new Intent(this, RequestLocationPermissionActivity.class);
            startActivityForResult(intent, RESULT_REQUEST_LOCATION_PERMISSION);
        }
        else {
            updateSettingsText();
            // The schedule update runs after every dismissal that needs no permission, whether or
            // not a value changed.
            ScheduleManager.updateSchedule(this, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request code leads to a refresh; its result code is not checked.
        switch (requestCode){
            case RESULT_REQUEST_LOCATION_PERMISSION:
                updateSettingsText();
                break;
        }
    }
}
