/*
 * Lists network traffic for each installed non-system package, largest total first, with
 * pull-to-refresh and a gate on the usage-access permission. loadAppTraffic runs an AsyncTask that
 * calls getTxBytes and getRxBytes for each package's uid. Below Android 6.0 these read
 * /proc/uid_stat counters; from 6.0 on they sum NetworkStatsManager Wi-Fi buckets from the start
 * of the month. The task refills appList, which the adapter shares, and adds up totalBytes for the
 * summary line. onCreate, onRefresh and onActivityResult decide whether to load at once or to show
 * the permission dialog first, and the static refreshHandler lets code outside this activity start
 * a reload by sending message 1.
 */
package com.dralario.pwdcheck.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.adapter.AppListAdapter;
import com.dralario.pwdcheck.model.AppInfo;
import com.dralario.pwdcheck.util.AppUtils;
import com.dralario.pwdcheck.myview.DividerItemDecoration;
import com.dralario.pwdcheck.myview.MyLayoutManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @Description:   app流量统计
 * <p>
 * 下拉刷新
 * 主要功能：实现app流量统计功能
 */
@SuppressLint("SetTextI18n")
public class AppsDataActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private boolean forceRefresh = false;
    private LinearLayout summaryLayout;
    private View emptyView;
    /**
     * Backing list shared with the adapter; loadAppTraffic clears and refills this same instance
     * instead of replacing it, so the adapter keeps seeing the current data.
     */
    private List<AppInfo> appList;
    private AppListAdapter adapter;
    private RecyclerView recyclerView;
    private TextView totalTrafficView;
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Running sum of sent plus received bytes over the listed apps; it is reset in onPreExecute
     * and added to during the background loop.
     */
    private long totalBytes;
    private TextView summaryLabel;
    private Dialog permissionDialog;
    /**
     * A message with what 1 triggers a full reload; every other value is ignored.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadAppTraffic();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Static alias assigned to messageHandler in onCreate, so it points at the handler of the most
     * recently created instance.
     */
    public static Handler refreshHandler;

    /**
     * 函数名：hasUsageStatsPermission
     * 功 能：是否授权了应用使用记录权限
     * 参 数：
     * 返回值：boolean: 是否拥有权限
     * 线 程：主线程
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasUsageStatsPermission() {
        // Before KitKat there is no app-ops check, so the permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so default
        // or ignored modes read as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * 函数名 getRxBytes
     * 功 能 获取指定uid的进程接收的流量
     * 参 数 int uid
     *
     * @return long 6.0以下为开机以来累积的接收流量，6.0及以上为本月的接收流量
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Long getRxBytes(int uid) {
        // Before 6.0 the result is the first line of /proc/uid_stat/<uid>/tcp_rcv, parsed as a
        // decimal byte count since boot; a uid with no directory gives 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String rawDatas = "0";
            try {
                File uidFileDir = new File("/proc/uid_stat/");
                String[] uids = uidFileDir.list();
                // If the directory cannot be listed, uids is null, Arrays.asList throws, and the
                // catch falls back to TrafficStats.
                if (!Arrays.asList(uids).contains(String.valueOf(uid))) return 0L;

                File uidActionFileDir = new File("/proc/uid_stat/" + String.valueOf(uid));
                File uidRxFile = new File(uidActionFileDir, "tcp_rcv");
                BufferedReader rxReader = new BufferedReader(new FileReader(uidRxFile));
                String rxDatas = rxReader.readLine();
                rxReader.close();

                // An empty file leaves rawDatas at "0", so the parse below yields 0.
                if (rxDatas != null) rawDatas = rxDatas;
            } catch (Exception e) {
                e.printStackTrace();
                // Any read failure falls back to the platform's per-uid receive counter.
                return TrafficStats.getUidRxBytes(uid);
            }
            return Long.valueOf(rawDatas);
        } else {
            // From 6.0 on, the subscriber id needs READ_PHONE_STATE; without it the method returns
            // 0 and does not query.
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                String subscriberId = manager.getSubscriberId();
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();

                NetworkStatsManager networkStatsManager = (NetworkStatsManager)
                        getSystemService(Context.NETWORK_STATS_SERVICE);
                long ioBytes = 0;
                try {
                    NetworkStats networkStats = networkStatsManager.querySummary(
                            ConnectivityManager.TYPE_WIFI,
                            subscriberId, AppsDataActivity.getMonthStartMillis(),
                            System.currentTimeMillis());
                    // Summary buckets cover every uid, so each one is filtered by uid and the
                    // matches summed; for example, buckets of 1000 and 500 bytes for this uid give
                    // 1500.
                    do {
                        networkStats.getNextBucket(bucket);
                        if (uid == bucket.getUid()) {
                            ioBytes += bucket.getRxBytes();
                        }
                    } while (networkStats.hasNextBucket());
                    networkStats.close();
                    return ioBytes;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0L;
                }
            } else {
                return 0L;
            }
        }
    }


    /**
     * 函数名 getMonthStartMillis
     * 功 能 获取本月第一天时间毫秒值
     *
     * @return 本月第一天时间毫秒值
     */
    public static long getMonthStartMillis() {
        // Sets today's time to 00:00:00, then moves the day to the month's first; for example, 17
        // March 14:05 becomes 1 March 00:00:00 in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        return calendar.getTimeInMillis();
    }

    /**
     * 函数名 getTxBytes
     * 功 能 获取指定uid的进程发送的流量
     * 参 数 int uid
     *
     * @return long 6.0以下为开机以来累积的发送流量，6.0及以上为本月的发送流量
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Long getTxBytes(int uid) {
        // Mirrors getRxBytes, but reads tcp_snd and sums each bucket's sent bytes, with the same 0
        // results and TrafficStats fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String rawDatas = "0";
            try {
                File uidFileDir = new File("/proc/uid_stat/");
                String[] uids = uidFileDir.list();
                if (!Arrays.asList(uids).contains(String.valueOf(uid))) return 0L;

                File uidActionFileDir = new File("/proc/uid_stat/" + String.valueOf(uid));
                File uidTxFile = new File(uidActionFileDir, "tcp_snd");
                BufferedReader txReader = new BufferedReader(new FileReader(uidTxFile));
                String txDatas = txReader.readLine();
                txReader.close();
                if (txDatas != null) rawDatas = txDatas;
            } catch (Exception e) {
                e.printStackTrace();
                return TrafficStats.getUidTxBytes(uid);
            }
            return Long.valueOf(rawDatas);
        } else {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                String subscriberId = manager.getSubscriberId();
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();

                NetworkStatsManager networkStatsManager = (NetworkStatsManager)
                        getSystemService(Context.NETWORK_STATS_SERVICE);
                long ioBytes = 0;
                try {
                    NetworkStats networkStats = networkStatsManager.querySummary(
                            ConnectivityManager.TYPE_WIFI,
                            subscriberId,
                            getMonthStartMillis(),
                            System.currentTimeMillis());
                    do {
                        networkStats.getNextBucket(bucket);
                        if (uid == bucket.getUid()) {
                            ioBytes += bucket.getTxBytes();
                        }
                    } while (networkStats.hasNextBucket());
                    networkStats.close();
                    return ioBytes;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0L;
                }
            } else {
                return 0L;
            }
        }
    }

    /**
     * 函数名 loadAppTraffic
     * 功 能 展示全部应用的当月流量统计
     * 线 程 新线程
     */
    private void loadAppTraffic() {
        // onPreExecute clears the UI and appList on the main thread, doInBackground builds a new
        // list off it, and onPostExecute copies that list into the shared appList and notifies the
        // adapter.
        new AsyncTask<Object, List<AppInfo>, List<AppInfo>>() {
            @Override
            protected List<AppInfo> doInBackground(Object... params) {
                List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                List<AppInfo> appList = new ArrayList<>();
                for (PackageInfo packageInfo : packages) {
                    // 只统计非系统应用
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setAppName(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                        appInfo.setIcon(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
                        appInfo.setPackageName(packageInfo.packageName);
                        int uid = packageInfo.applicationInfo.uid;
                        long sent = getTxBytes(uid);
                        long rec = getRxBytes(uid);
                        // For example, 2,000 bytes sent and 3,000 received give a total of 5,000;
                        // that total is added to totalBytes and used as the sort key.
                        long total = sent + rec;
                        totalBytes += total;
                        appInfo.setTotalBytes(total);
                        appInfo.setRxText(AppUtils.formatBytes(rec));
                        appInfo.setTxText(AppUtils.formatBytes(sent));
                        appInfo.setTotalText(AppUtils.formatBytes(total));

                        appList.add(appInfo);
                    }
                }
                // Comparing o2 to o1 sorts in descending order, so the heaviest users come first.
                Collections.sort(appList, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo o1, AppInfo o2) {
                        return o2.getTotalBytes().compareTo(o1.getTotalBytes());
                    }
                });
                return appList;
            }

            @Override
            protected void onPostExecute(List<AppInfo> arr) {
                // appList was emptied in onPreExecute, so one run replaces the previous contents
                // instead of appending duplicates.
                appList.addAll(arr);
                adapter.notifyDataSetChanged();
                totalTrafficView.setText(AppUtils.formatBytes(totalBytes));
                summaryLabel.setText("总流量");
                totalTrafficView.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected void onPreExecute() {
                totalTrafficView.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                totalBytes = 0;
                appList.clear();
                swipeRefreshLayout.setRefreshing(true);
            }
        }.execute();
    }

    /**
     * 函数名 showPermissionDialog
     * 功 能 获取应用权限的对话框
     * 线 程 主线程
     */
    private void showPermissionDialog() {
        // Builds a new non-cancelable dialog on every call, stretched to the screen width; it only
        // builds the dialog, so callers must call show() themselves.
        permissionDialog = new Dialog(this, R.style.CustomDialog);
        permissionDialog.setContentView(R.layout.layout_permission_dialog);
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = permissionDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为屏幕
        permissionDialog.getWindow().setAttributes(p);
        permissionDialog.setCancelable(false);
        TextView title = permissionDialog.findViewById(R.id.tv_permissionTitle);
        TextView ok = permissionDialog.findViewById(R.id.tv_permissionOK);
        TextView content = permissionDialog.findViewById(R.id.tv_permissionContent);
        TextView cancel = permissionDialog.findViewById(R.id.tv_permissionCancel);

        title.setText("申请访问记录权限");
        content.setText("使用本功能需要申请\"访问使用记录权限\"，请点击确定在弹出的界面选择我们的应用，点击进入之后选择允许。");
        ok.setText("去授权");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Request code 1111 sends the return from the settings screen to the permission
                // recheck in onActivityResult.
                startActivityForResult(intent, 1111);
                permissionDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });

        permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionDialog.dismiss();
            }
        });
    }

    /**
     * 函数名：onActivityResult
     * 功 能：从授权页面回到应用后再次刷新页面
     * 参 数：
     * 返回值：
     * 线 程：主线程
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 reloads without checking the permission.
        if (requestCode == 0) {
            forceRefresh = true;
            loadAppTraffic();
        } else if (requestCode == 1111) {
            // 从访问应用使用记录界面返回
            // 判断权限，通过权限看流量统计
            if (hasUsageStatsPermission()) {
                loadAppTraffic();
            } else {
                summaryLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                summaryLabel.setText("未授权，无法获取流量统计");
                // Reuses the dialog built earlier; it exists here because request 1111 is only
                // sent from that dialog's OK button.
                permissionDialog.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsdata);
        WifiApplication.getInstance().addActivity(this);
        // adChannel values 2 and 1 choose different ad slots; any other value loads no ad.
        if (WifiApplication.getInstance().adChannel == 2) {
            loadAd("<ad-slot-id-2>");
        }else if (WifiApplication.getInstance().adChannel == 1) {
            loadAd("<ad-slot-id-1>");
        }


        //页面控件初始化
        context = this;
        // Publishes this instance's handler through the static field so message 1 reaches
        // loadAppTraffic.
        refreshHandler = messageHandler;
        recyclerView = findViewById(R.id.rv_appdata);
        totalTrafficView = findViewById(R.id.tv_totaltraffic);
        summaryLabel = findViewById(R.id.tv_summaryLabel);
        setTitleText("应用流量统计");
        summaryLayout = findViewById(R.id.ll_totalTrafficLayout);
        emptyView = findViewById(R.id.ll_emptyLayout);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Created before setAdapter so the adapter and the loader share this one list.
        appList = new ArrayList<>();
        adapter = new AppListAdapter(this, appList);
        recyclerView.setAdapter(adapter);

        //初始化一个新的MyLayoutManager,实现不滑动
        MyLayoutManager layoutManager = new MyLayoutManager(context);
        //设置布局管理器
        recyclerView.setLayoutManager(layoutManager);

        //添加分割线
        recyclerView.addItemDecoration(new DividerItemDecoration(
                context, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.divider_color)));

        // Below 6.0 the /proc counters need no usage access, so traffic loads straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // 6.0以下的设备
            loadAppTraffic();
        } else {
            if (!hasUsageStatsPermission()) {
                // 手机版本6.0及以上，需要进行权限判断
                summaryLabel.setText("未授权，无法获取流量统计");
                summaryLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                // showPermissionDialog only builds the dialog, so it must run before show().
                showPermissionDialog();
                permissionDialog.show();
            } else { // 通过权限看流量统计
                loadAppTraffic();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that may still be showing so its window does not outlive the
        // activity.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    public void onRefresh() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // 6.0以下的设备
            loadAppTraffic();
        } else {
            if (!hasUsageStatsPermission()) {
                // 6.0及以上的设备，需要进行权限判断
                showPermissionDialog();
                permissionDialog.show();
                // Stops the spinner that the swipe gesture started, since no load will run to
                // clear it.
                swipeRefreshLayout.setRefreshing(false);
            } else {
                // 通过权限看流量统计
                loadAppTraffic();
            }
        }
    }
}
