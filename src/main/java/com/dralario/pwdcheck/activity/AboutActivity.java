/*
 * Shows an about screen whose version line joins the package's versionName with a channel string
 * read from the application's manifest meta-data. Two text links each open WebViewActivity,
 * passing a title and a page bundled in the app's assets. The channel is read before the version
 * line is built, so the text shows either the channel that was read or the empty default when that
 * lookup throws.
 */
package com.dralario.pwdcheck.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralario.pwdcheck.R;

@SuppressLint("SetTextI18n")
public class AboutActivity extends BaseActivity {
    private TextView versionView,userAgreementView,privacyPolicyView;

    // 初始化渠道号
    private String channel = "";

    /**
     * 函数名： onCreate
     * 功 能：activity创建
     * 参 数：Bundle savedInstanceState: 保存Activity数据的实体
     * 返回值：void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        WifiApplication.getInstance().addActivity(this);

        //页面控件初始化
        versionView = findViewById(R.id.version_view);
        userAgreementView=findViewById(R.id.tv_UserAgreement);
        privacyPolicyView=findViewById(R.id.tv_PrivacyPolicy);

        userAgreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", "file:///android_asset/protocol.html");
                startActivity(intent);
            }
        });
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "file:///android_asset/privacy.html");
                startActivity(intent);
            }
        });

        //显示渠道号与版本号
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // Any exception here, including a missing metaData bundle, is caught below and leaves
            // channel at its earlier value.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version is read in its own try block, so a failed channel lookup does not stop the
        // version from being shown.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            versionView.setText("当前版本：" + version + "\t\t渠道：" + channel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
