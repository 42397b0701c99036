/*
 * Runs the main three-tab screen and the QR scanning flow. Tab clicks go through TabClickListener
 * to showFragment and selectTab. The scan icon posts message 1110 to messageHandler, which chains
 * the permission check, the camera scanner or image picker, and onActivityResult; the decoded text
 * then lands in handleScanResult. Codes carrying this app's prefix are decrypted in readWifiQrCode
 * and travel as a local broadcast to QrCodeReceiver, which stores the hotspot and builds
 * showResultDialog. Back opens an exit dialog, optionally with a native ad whose listener
 * callbacks fill or clear adContainer, and messageHandler is published as the static uiHandler so
 * code outside this activity can post the same message codes.
 */
package com.dralario.pwdcheck.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.crypto.CipherUtil;
import com.dralario.pwdcheck.db.GenericDao;
import com.dralario.pwdcheck.fragment.AboutFragment;
import com.dralario.pwdcheck.fragment.FirstTabFragment;
import com.dralario.pwdcheck.fragment.ToolsFragment;
import com.dralario.pwdcheck.model.ErrorInfo;
import com.dralario.pwdcheck.model.PasswordItem;
import com.dralario.pwdcheck.util.AdConfig;
import com.dralario.pwdcheck.util.AppUtils;
import com.dralario.pwdcheck.util.WifiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主界面
 */
public class WifiMainActivity extends BaseActivity implements NativeExpressAD.NativeExpressADListener {

    //需要申请的权限
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    //扫码前需要具备的权限
    private String[] permissionList = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Set to this activity in onCreate so dialogs and toasts built inside anonymous listeners can
     * reach it.
     */
    private Context context;
    /**
     * Created in onCreate before initViews, because initViews reads isEnabled for the switch's
     * starting state.
     */
    private WifiHelper wifiHelper;
    private CheckBox wifiCheckBox;
    private LinearLayout toolsTab;
    private LinearLayout aboutTab;
    private LinearLayout wifiTab;
    /**
     * Tab fragments in tab order; TabClickListener indexes into it, so 0 is FirstTabFragment, 1
     * ToolsFragment and 2 AboutFragment.
     */
    private List<Fragment> fragments;
    /**
     * Editor for the "my_config" file; writes take effect only after commit, as QrCodeReceiver
     * does.
     */
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;
    private ImageView wifiTabIcon, toolsTabIcon, aboutTabIcon;
    private TextView aboutTabText, toolsTabText, wifiTabText;
    private Button centerButton;
    private ImageView scanButton;
    private Dialog resultDialog;
    private Animation loadingAnimation;
    /**
     * True between messages 5 and 6; only the center button listener reads it.
     */
    private boolean scanning = false;//是否正在扫描
    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView adView;
    /**
     * Assigned only when showExitAdDialog inflates its layout, so onADLoaded depends on that
     * dialog having been built first.
     */
    private FrameLayout adContainer;
    /**
     * Nulled after dismissal in onADClicked and onDestroy, so later null checks skip a dialog that
     * is already gone.
     */
    private Dialog exitAdDialog;
    private Dialog exitDialog;
    private QrCodeReceiver qrCodeReceiver;
    /**
     * Points at messageHandler from onCreate until onDestroy, and is null outside that window.
     */
    public static Handler uiHandler;
    /**
     * The no-argument Handler constructor binds to the looper of the thread creating the activity
     * (the main thread), so every case below can touch views directly.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 6 ends a scan: it clears the flag, stops the spin and restores the idle
                // background; 5 below is its mirror.
                case 6:
                    scanning = false;
                    centerButton.clearAnimation();
                    centerButton.setBackgroundResource(R.drawable.scan_idle);
                    break;


                case 5:
                    scanning = true;
                    centerButton.setBackgroundResource(R.drawable.scan_running);
                    centerButton.startAnimation(loadingAnimation);
                    break;
                case 7:
                    // The listener is detached before setChecked so a programmatic state change
                    // does not call enable/disable back on the radio; an identical listener is
                    // then reattached. Case 8 does the same for the unchecked state.
                    wifiCheckBox.setOnCheckedChangeListener(null);
                    wifiCheckBox.setChecked(true);
                    wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                wifiHelper.enable();
                            } else {
                                wifiHelper.disable();
                            }
                        }
                    });
                    break;
                case 8:
                    wifiCheckBox.setOnCheckedChangeListener(null);
                    wifiCheckBox.setChecked(false);
                    wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                wifiHelper.enable();
                            } else {
                                wifiHelper.disable();
                            }
                        }
                    });
                    break;

                case 1110:
                    // Requests permissions with follow-up code 1111. Case 1111 re-tests
                    // permissionList with hasPermissions, so the scanner opens only once all three
                    // are granted.
                    checkPermissions(permissions, uiHandler, 1111, false, Arrays.asList(permissionList), true);
                    break;
                case 1111:
                    if (hasPermissions(permissionList)) {
                        //去扫描我们的二维码
                        Intent intent = new Intent(WifiMainActivity.this, CaptureActivity.class);
                        // Request code 111 is matched in onActivityResult to read the
                        // "result_string" extra.
                        startActivityForResult(intent, 111);
                    }
                    break;
                case 1112:
                    // The same permission step for choosing a QR image from storage, followed by
                    // 1113; case 1113 opens the picker without checking again.
                    checkPermissions(permissions, uiHandler, 1113, false, Arrays.asList(permissionList), true);
                    break;
                case 1113:
                    Intent innerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Intent wrapperIntent = Intent.createChooser(innerIntent, "选择二维码图片");
                    // The chosen image comes back as request 1114.
                    startActivityForResult(wrapperIntent, 1114);
                    break;
            }
        }
    };

    /**
     * 展示扫码结果dialog
     *
     * @param pwd        热点信息，为空时只展示扫描内容
     * @param content    扫描内容
     * @param isScanCode 是否显示连接按钮
     */
    private void showResultDialog(final PasswordItem pwd, final String content, final boolean isScanCode) {
        // Each call builds a new dialog and replaces the field; callers must call show()
        // themselves afterwards.
        resultDialog = new Dialog(context, R.style.dialog);
        resultDialog.setContentView(R.layout.dialog_scan_result);
        LinearLayout connectLayout = resultDialog.findViewById(R.id.ll_connect);
        TextView titleText = resultDialog.findViewById(R.id.tv_dialog_title);
        TextView contentText = resultDialog.findViewById(R.id.tv_dialog_content);
        TextView connectText = resultDialog.findViewById(R.id.tv_connect);
        TextView copyText = resultDialog.findViewById(R.id.tv_copy);
        TextView cancelText = resultDialog.findViewById(R.id.tv_cancle);
        LinearLayout marketLayout = resultDialog.findViewById(R.id.ll_save_market);
        TextView noRemindText = resultDialog.findViewById(R.id.tv_save_to_market);
        // A null pwd means plain scanned text: the connect and market rows are hidden whatever
        // isScanCode says.
        if (pwd == null) {
            //非wifi密码
            //展示扫码结果
            connectLayout.setVisibility(View.GONE);
            marketLayout.setVisibility(View.GONE);
            contentText.setText(content);
            copyText.setText("复制内容");
            titleText.setText("扫描结果");
        } else {
            // The market row appears only when the application's marketEnabled flag is on and
            // "has_market" is not yet stored as true (it defaults to false).
            if (WifiApplication.getInstance().marketEnabled) {
                boolean hasMarket = preferences.getBoolean("has_market", false);
                if (!hasMarket) {
                    marketLayout.setVisibility(View.VISIBLE);
                } else {
                    marketLayout.setVisibility(View.GONE);
                }
            } else {
                marketLayout.setVisibility(View.GONE);
            }
            titleText.setText("WiFi信息");
            if (isScanCode) {
                connectLayout.setVisibility(View.VISIBLE);
            } else {
                connectLayout.setVisibility(View.GONE);
            }
            // The closing line says the hotspot was saved; on the QrCodeReceiver path the item is
            // inserted through GenericDao before this dialog is built.
            contentText.setText("热点名称:" + pwd.ssid + "\n"
                    + "热点密码:" + pwd.password + "\n"
                    + "加密类型:" + pwd.security + "\n" + "已将该热点信息保存到密码管理");
            copyText.setText("复制密码");
        }

        noRemindText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.savePasswordInfo(context, preferencesEditor);
                resultDialog.dismiss();
            }
        });

        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the password when a hotspot is given, otherwise the raw scanned text.
                if (pwd != null) {
                    AppUtils.copyToClipboard(pwd.password, context);
                    Toast.makeText(context, "复制密码成功", Toast.LENGTH_LONG).show();
                    resultDialog.dismiss();
                } else {
                    AppUtils.copyToClipboard(content, context);
                    Toast.makeText(context, "复制内容成功", Toast.LENGTH_LONG).show();
                    resultDialog.dismiss();
                }
            }
        });
        connectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connecting needs Wi-Fi on, then looks for pwd.ssid among the scan results by
                // exact, case-sensitive equality, skipping empty SSIDs; for example "Home" matches
                // "Home" but not "home".
                boolean enabled = wifiHelper.isEnabled();
                boolean hasScan = false;
                if (enabled) {
                    //连接wifi
                    wifiHelper.startScan();
                    List<ScanResult> scanResults = wifiHelper.getScanResults();
                    for (ScanResult result : scanResults) {
                        String ssid = result.SSID;
                        if (!TextUtils.isEmpty(ssid)) {
                            if (ssid.equals(pwd.ssid)) {
                                hasScan = true;
                                break;
                            }
                        }
                    }
                    if (hasScan) {
                        // The actual connection is handed off as message 9, carrying the
                        // PasswordItem, to FirstTabFragment's static handler; if that handler is
                        // null nothing is sent.
                        if (FirstTabFragment.handler != null) {
                            Message msg = FirstTabFragment.handler.obtainMessage();
                            msg.what = 9;
                            msg.obj = pwd;
                            msg.sendToTarget();
                        }
                    } else {
                        //无此热点
                        Toast.makeText(context, "附近没有该热点,无法连接", Toast.LENGTH_LONG).show();
                    }
                } else {
                    //wifi未开启
                    Toast.makeText(context, "WiFi处于关闭状态，请开启后再连接", Toast.LENGTH_LONG).show();
                }
                // Dismissed on every branch, including the two failure toasts.
                resultDialog.dismiss();

            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
            }
        });
    }

    private void initViews() {
        // The view IDs do not follow tab order (the wifi tab is ll_second_tab, its icon
        // btn_first_tab); the field names and the TabClickListener indices decide each tab's role.
        wifiTabText = findViewById(R.id.tv_third_tab);
        toolsTabText = findViewById(R.id.tv_second_tab);
        aboutTabText = findViewById(R.id.tv_first_tab);
        wifiTab = findViewById(R.id.ll_second_tab);
        aboutTab = findViewById(R.id.ll_third_tab);
        toolsTab = findViewById(R.id.ll_first_tab);
        wifiTabIcon = findViewById(R.id.btn_first_tab);
        toolsTabIcon = findViewById(R.id.btn_second_tab);
        aboutTabIcon = findViewById(R.id.btn_third_tab);
        wifiTab.setOnClickListener(new TabClickListener(0));
        toolsTab.setOnClickListener(new TabClickListener(1));
        aboutTab.setOnClickListener(new TabClickListener(2));
        centerButton = findViewById(R.id.btn_center);
        // Hidden from the start; selectTab hides it again on every switch.
        centerButton.setVisibility(View.GONE);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!scanning) {

                } else {

                }
            }
        });
        wifiCheckBox = findViewById(R.id.cb_hint);
        wifiCheckBox.setChecked(wifiHelper.isEnabled());
        // After the initial state is set, a user toggle turns the radio on or off directly.
        wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiHelper.enable();
                } else {
                    wifiHelper.disable();
                }
            }
        });
        scanButton = findViewById(R.id.iv_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts 1110 instead of calling checkPermissions directly, so the whole scan flow
                // runs as a message on messageHandler.
                messageHandler.sendEmptyMessage(1110);
            }
        });
    }

    private void initFragments() {
        // Built once. showFragment adds the first fragment to the container now; the others are
        // added the first time their tab is clicked.
        fragments = new ArrayList<>();
        fragments.add(FirstTabFragment.newInstance());
        fragments.add(ToolsFragment.newInstance());
        fragments.add(AboutFragment.newInstance());
        showFragment(fragments.get(0));
        selectTab(0);
    }

    private void handleScanResult(String result) {
        // Null or empty scanner output only shows a failure toast.
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(getApplicationContext(), "扫码失败", Toast.LENGTH_SHORT).show();
        } else if (result.startsWith("pwdcheck-WiFi:")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(readWifiQrCode(result.substring("pwdcheck-WiFi:".length())));
        } else {
            // Any other text is shown as a plain result with copy and cancel only.
            showResultDialog(null, result, true);
            resultDialog.show();
        }
    }

    /**
     * 解密本应用的加密二维码 WIFI:T:<加密类型>;P:"<密码>";S:<热点名称>;
     * 读出热点信息时带 pwdBackup，无法识别时带 errorInfo
     */
    private Intent readWifiQrCode(String payload) {
        // This action must match the one registered in registerQrReceiver, or no one receives the
        // result.
        Intent intent = new Intent("com.dralario.pwdcheck.qrCodeAction");
        try {
            // The key is derived from QR_KEY and QR_SALT on every call. matches() requires the
            // whole decrypted text to fit, DOTALL lets password and SSID span lines, and the
            // greedy password group runs to the last `";S:`. For example
            // `WIFI:T:WPA;P:"a";b";S:Home;` yields security WPA, password `a";b` and SSID Home.
            Matcher matcher = Pattern.compile("WIFI:T:([^;]*);P:\"(.*)\";S:(.*);", Pattern.DOTALL).matcher(CipherUtil.decrypt(
                    CipherUtil.deriveKey(CipherUtil.QR_KEY, CipherUtil.QR_SALT), payload));
            if (matcher.matches()) {
                PasswordItem pwd = new PasswordItem();
                pwd.security = matcher.group(1);
                pwd.password = matcher.group(2);
                pwd.ssid = matcher.group(3);
                return intent.putExtra("pwdBackup", pwd);
            }
        } catch (Exception e) {
            // Decryption or derivation errors are swallowed here and fall through to the error
            // result below.
            e.printStackTrace();
        }
        // Reached both when decryption throws and when the text does not match; QrCodeReceiver
        // answers code 2 with a tip dialog.
        return intent.putExtra("errorInfo", new ErrorInfo(2, "无法识别该二维码"));
    }

    /**
     * 选择tab
     *
     * @param index
     */
    private void selectTab(int index) {
        // All three tabs are reset to the normal colour and icon, then the switch highlights only
        // the chosen one; an index outside 0–2 leaves every tab plain.
        wifiTabText.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        toolsTabText.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        aboutTabText.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        wifiTabIcon.setBackgroundResource(R.drawable.tab_wifi_normal);
        toolsTabIcon.setBackgroundResource(R.drawable.tab_tools_normal);
        aboutTabIcon.setBackgroundResource(R.drawable.tab_about_normal);
        // The Wi-Fi switch stays visible on every tab.
        wifiCheckBox.setVisibility(View.VISIBLE);
        // Any index other than 4, including the 0–2 the tabs pass, stops the center button's
        // animation and hides it.
        if (index != 4) {
            centerButton.clearAnimation();
            centerButton.setVisibility(View.GONE);
        }
        switch (index) {
            case 0:
                wifiTabText.setTextColor(getResources().getColor(R.color.colorTextAccent));
                wifiTabIcon.setBackgroundResource(R.drawable.tab_wifi_selected);
                break;
            case 1:
                toolsTabText.setTextColor(getResources().getColor(R.color.colorTextAccent));
                toolsTabIcon.setBackgroundResource(R.drawable.tab_tools_selected);
                break;
            case 2:
                aboutTabText.setTextColor(getResources().getColor(R.color.colorTextAccent));
                aboutTabIcon.setBackgroundResource(R.drawable.tab_about_selected);
                break;
        }
    }

    /**
     * 显示指定fragment
     *
     * @param fragment
     */
    private void showFragment(Fragment fragment) {
        // One transaction per call: add the target to R.id.fl_content if it is not yet added, hide
        // every fragment in the list, then show the target. Hidden fragments keep their state
        // instead of being recreated, and commit() schedules the transaction rather than running
        // it at once.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (!fragment.isAdded()) {
            // 未添加，则添加
            ft.add(R.id.fl_content, fragment);
            fragments.add(fragment);
        }
        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            Fragment next = iterator.next();
            ft.hide(next);
        }
        ft.show(fragment);
        ft.commit();
    }

    public class TabClickListener implements View.OnClickListener {
        /**
         * Fixed at construction and used directly as an index into fragments, so it must be 0–2.
         */
        private int tabIndex = 0;

        public TabClickListener(int index) {
            this.tabIndex = index;
        }

        @Override
        public void onClick(View v) {
            // Switches both the content area and the tab bar highlight.
            showFragment(fragments.get(tabIndex));
            selectTab(tabIndex);
        }
    }

    private ADSize createAdSize() {
        // 宽度占满，高度根据广告内容而定
        return new ADSize(-1, -2);
    }

    @Override
    public void onNoAD(AdError adError) {
        // With no ad to show, the ad version of the dialog is closed and the plain exit dialog is
        // shown instead, so Back still leads to an exit prompt.
        if (exitAdDialog != null) {
            exitAdDialog.dismiss();
        }
        showExitDialog();
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // The previous ad view is destroyed, and the container made visible and emptied, so only
        // the new ad shows. Only the first ad is used, which matches the single ad requested by
        // loadAD(1).
        if (adView != null) {
            adView.destroy();
        }
        if (adContainer.getVisibility() != View.VISIBLE) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (adContainer.getChildCount() > 0) {
            adContainer.removeAllViews();
        }
        adView = list.get(0);
        // The download confirmation listener is attached only when AdConfig asks for it.
        if (AdConfig.needDownloadConfirm) {
            adView.setDownloadConfirmListener(AdConfig.downloadConfirmListener);
        }
        adContainer.addView(adView);
        // render() comes after addView; the render success and failure callbacks below do nothing.
        adView.render();
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        //广告曝光
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        // Clicking the ad closes the exit dialog and nulls the field, so onNoAD and onDestroy skip
        // it later.
        if (exitAdDialog != null) {
            exitAdDialog.dismiss();
            exitAdDialog = null;
        }
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        // Null until showExitAdDialog has run; the container is hidden only when it actually held
        // an ad.
        if (adContainer != null) {
            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

    }

    /**
     * Handles the broadcast from readWifiQrCode, or any local broadcast with the same action.
     * "pwdBackup" is checked before "errorInfo".
     */
    private class QrCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dralario.pwdcheck.qrCodeAction".equals(intent.getAction())) {
                if (intent.getSerializableExtra("pwdBackup") != null) {
                    PasswordItem pwd = (PasswordItem) intent.getSerializableExtra("pwdBackup");
                    // The hotspot is stored before the dialog that reports it saved; isScanCode
                    // false keeps the connect row hidden.
                    new GenericDao<PasswordItem>(context).insert(pwd);
                    showResultDialog(pwd, null, false);
                    resultDialog.show();
                } else if (intent.getSerializableExtra("errorInfo") != null) {
                    final ErrorInfo errorInfo = (ErrorInfo) intent.getSerializableExtra("errorInfo");
                    // Code 2 (unrecognised code) shows a tip whose confirm button only closes it.
                    if (errorInfo.getCode() == 2) {
                        View.OnClickListener confirmListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissTipDialog();
                            }
                        };
                        showTipDialog(errorInfo.getMessage(), "确定", "取消", confirmListener, null);
                    } else if (errorInfo.getCode() == 1) {
                        // Code 1 commits "versionTooLow" and its message at once. Its confirm
                        // button restarts the scan flow through 1110, guarded because uiHandler is
                        // nulled in onDestroy.
                        preferencesEditor.putBoolean("versionTooLow", true);
                        preferencesEditor.putString("versionTooLowTip", errorInfo.getMessage());
                        preferencesEditor.commit();
                        View.OnClickListener confirmListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (uiHandler != null) {
                                    uiHandler.sendEmptyMessage(1110);
                                }
                                dismissTipDialog();
                            }
                        };
                        showTipDialog(errorInfo.getMessage(), "确定", "取消", confirmListener, null);
                    }

                }
            }
        }
    }

    protected void registerQrReceiver() {
        // Called once from onCreate and undone in onDestroy; a LocalBroadcastManager receiver sees
        // only broadcasts sent inside this process.
        qrCodeReceiver = new QrCodeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralario.pwdcheck.qrCodeAction");
        LocalBroadcastManager.getInstance(this).registerReceiver(qrCodeReceiver, filter);
    }

    public void showExitAdDialog() {
        // Builds the exit dialog at full screen width and assigns adContainer for the ad
        // callbacks, so it has to run before loadAD.
        exitAdDialog = new Dialog(this, R.style.dialog);
        exitAdDialog.setContentView(R.layout.dialog_exit_ad);
        Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = exitAdDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth();
        exitAdDialog.getWindow().setAttributes(p);
        TextView confirmText = exitAdDialog.findViewById(R.id.tv_confirm);
        TextView cancelText = exitAdDialog.findViewById(R.id.tv_cancle);
        adContainer = exitAdDialog.findViewById(R.id.container);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAdDialog.dismiss();
                // Confirm closes the dialog and exits the whole app through WifiApplication;
                // cancel only closes the dialog.
                WifiApplication.getInstance().exitApp();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAdDialog.dismiss();
            }
        });
        exitAdDialog.show();
    }

    public void showExitDialog() {
        // The same full-width layout without an ad area, used when exit ads are off or onNoAD
        // fires.
        exitDialog = new Dialog(this, R.style.dialog);
        exitDialog.setContentView(R.layout.dialog_exit);
        Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = exitDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth();
        exitDialog.getWindow().setAttributes(p);
        TextView confirmText = exitDialog.findViewById(R.id.tv_confirm);
        TextView cancelText = exitDialog.findViewById(R.id.tv_cancle);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                WifiApplication.getInstance().exitApp();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 111) {
                // The camera scanner returns its decoded text under "result_string".
                handleScanResult(data.getExtras().getString("result_string"));
            } else if (requestCode == 1114) {
                //查询所选图片的文件路径
                String[] proj = {MediaStore.Images.Media.DATA};
                // The picked image URI is resolved to a file path through the MediaStore DATA
                // column, and the path goes to CodeUtils.analyzeBitmap. A successful decode feeds
                // the same handleScanResult as the camera scanner.
                Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String path = cursor.getString(columnIndex);
                    if (path != null) {
                        CodeUtils.analyzeBitmap(path, new CodeUtils.AnalyzeCallback() {
                            @Override
                            public void onAnalyzeFailed() {
                                Toast.makeText(getApplicationContext(), "扫码失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onAnalyzeSuccess(Bitmap bmp, String result) {
                                handleScanResult(result);
                            }
                        });
                    }
                }
                // Closed whether or not a row or a path was found.
                cursor.close();

            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout is set before initViews finds its views, and wifiHelper is
        // created before initViews. The views exist before initFragments calls selectTab, and the
        // receiver is registered before any scan can broadcast.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_main);
        context = this;
        WifiApplication.getInstance().addActivity(this);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_scan_loading);
        preferences = getSharedPreferences("my_config", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        uiHandler = messageHandler;
        wifiHelper = new WifiHelper(this);
        initViews();
        initFragments();
        selectTab(0);
        registerQrReceiver();
        // The ad loader is created once here, but an ad is only requested from onKeyDown.
        nativeExpressAD = new NativeExpressAD(this, createAdSize(), "YOUR_GDT_POS_ID", this);
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) // WIFI 环境下可以自动播放视频
                .setAutoPlayMuted(true) // 自动播放时为静音
                .setEnableDetailPage(true)
                .build());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so they do not outlive the destroyed activity's window.
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
        if (qrCodeReceiver != null) {
            // Matches the registration in registerQrReceiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(qrCodeReceiver);
        }
        // The static handler is cleared only if it still belongs to this instance, so a newer
        // instance that already replaced it keeps working.
        if (uiHandler == messageHandler) {
            uiHandler = null;
        }
        if (adView != null) {
            // Frees the last loaded ad view.
            adView.destroy();
        }
        if (exitAdDialog != null) {
            exitAdDialog.dismiss();
            exitAdDialog = null;
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed by returning true, so the activity is never finished here by
        // default; leaving goes through an exit dialog's confirm button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (WifiApplication.getInstance().exitAdEnabled) {
                // The dialog is shown before loading so adContainer exists when onADLoaded
                // arrives; one ad is requested.
                showExitAdDialog();
                nativeExpressAD.loadAD(1);
            } else {
                showExitDialog();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
