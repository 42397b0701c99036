/*
 * Lists the installed apps that lack the system flag as plain text rows, built once when the
 * screen is created. Nothing refreshes the list afterwards.
 */
package com.dralario.pwdcheck.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dralario.pwdcheck.R;

import java.util.ArrayList;
import java.util.List;


/**
 * The installed non-system apps with name, package and version.
 */
public class AppsInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        WifiApplication.getInstance().addActivity(this);
        setTitleText("应用信息");
        PackageManager pm = getPackageManager();
        List<String> apps = new ArrayList<>();
        // Flags 0 asks the package manager for the basic package data only. Rows keep the order in
        // which the manager returns the packages.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Each row is the label, then the package, then the version name when there is
                // one. A package with a null version name therefore shows only two lines.
                apps.add(info.applicationInfo.loadLabel(pm) + "\n" + info.packageName
                        + (info.versionName == null ? "" : "\n版本：" + info.versionName));
            }
        }
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, apps));
    }
}
