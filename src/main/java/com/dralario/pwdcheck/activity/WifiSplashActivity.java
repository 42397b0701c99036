/*
 * Decides on launch whether the agreement dialog, the permission request or the main screen comes
 * next, using two booleans in my_config. The order is always agreement, then one permission round,
 * then WifiMainActivity. Each step stores its flag with commit before moving on, so a run that is
 * cut short resumes at the first unfinished step.
 */
package com.dralario.pwdcheck.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dralario.pwdcheck.R;

import java.util.Arrays;

/**
 * The launcher. The first run asks for the agreement, then once for the permissions; both
 * answers are stored in my_config, so later runs go straight to the main screen.
 */
public class WifiSplashActivity extends BaseActivity {

    /**
     * All five are passed both as the required set and as the optional list.
     */
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    private SharedPreferences prefs;

    /**
     * Ignores the message's what and contents. Any message it receives marks the round as done and
     * opens the main screen.
     */
    private Handler permissionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // commit writes synchronously, so the flag is stored before this screen finishes.
            prefs.edit().putBoolean("permission_has_requested", true).commit();
            openMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume);
        ((TextView) findViewById(R.id.text_app_name)).setText(R.string.app_name);
        prefs = getSharedPreferences("my_config", MODE_PRIVATE);
        // An earlier agreement skips the dialog.
        if (prefs.getBoolean("agree_agreement", false)) {
            requestPermissionsOnce();
            return;
        }
        showTipDialog("欢迎使用" + getString(R.string.app_name) + "！请阅读并同意《用户协议》和《隐私政策》，"
                        + "我们会按其所述使用WiFi、位置和存储权限为你提供服务。", "同意", "不同意",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored before the permission step starts, so declining the permissions
                        // later does not bring the agreement back.
                        prefs.edit().putBoolean("agree_agreement", true).commit();
                        dismissTipDialog();
                        requestPermissionsOnce();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining stores nothing, so the next launch shows the agreement again.
                        dismissTipDialog();
                        finish();
                    }
                });
    }

    private void requestPermissionsOnce() {
        // Once this flag is set, this screen never requests the permissions again, even if they
        // were denied.
        if (prefs.getBoolean("permission_has_requested", false)) {
            openMain();
        } else {
            checkPermissions(permissions, permissionHandler, 1, false, Arrays.asList(permissions), true);
        }
    }

    private void openMain() {
        startActivity(new Intent(this, WifiMainActivity.class));
        finish();
    }
}
