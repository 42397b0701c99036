/*
 * Base for the tab fragments, holding helpers they call while building their views: runtime
 * permission checking and requesting, a full-width prompt dialog with an optional
 * do-not-show-again box, and banner ad loading for two ad channels. Subclasses call loadAd from
 * onCreateView and call showPrompt or startPermissionCheck as needed. The dialog, permission
 * helper and ad objects are kept in fields so that onDestroyView can dismiss, release or destroy
 * them. Preference state lives in the private my_config file, whose editor is opened only by
 * showPrompt.
 */
package com.dralario.pwdcheck.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.activity.WifiApplication;
import com.dralario.pwdcheck.ad.AdBannerHolder;
import com.dralario.pwdcheck.permission.PermissionHelper;
import com.dralario.pwdcheck.helper.AdBannerLoader;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    /* 提示 */
    public Dialog promptDialog;
    /* 广告 */
    FrameLayout adContainer = null;
    /* 广告位ID */
    String adId;
    private List<String> pendingPermissions = new ArrayList<>();
    private List<String> deniedPermissions = new ArrayList<>();
    /* Dialog */
    private Dialog dialog;
    private boolean shouldRequest = true;
    private boolean finished = false;

    /* 不再提示标记 */
    public boolean dontShowAgain = false;

    /* 保存本地开关 */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /* 权限处理 */
    private PermissionHelper permissionHelper;
    /** 广告（渠道 2） */
    private AdBannerHolder bannerAd;
    /** 广告（渠道 1） */
    private AdBannerLoader adLoader;

    /**
     * Returns false on the first non-empty permission the host activity has not been granted.
     * Empty entries are skipped, and below API 23 or with no attached activity every permission
     * counts as granted. For example, {"", CAMERA} with CAMERA denied on API 23 gives false.
     */
    public boolean hasPermissions(String[] permissions) {
        // Android 6.0 requires permissions to be requested at Run Time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check requested permissions
            for (String permission : permissions) {
                if (!TextUtils.isEmpty(permission) && getActivity() != null
                        && ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * 关闭提示框
     */
    public void dismissPrompt() {
        // Does nothing when no prompt has been built yet.
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
    }

    /*
     * 获取应用名
     */
    public String getAppName(Context context) {
        // Resolves the label resource from the package's application info; any exception prints
        // its trace and the method returns null, so callers must handle null.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * 权限申请检查
     */
    public void startPermissionCheck(String[] required, Handler handler, int what,
                                     boolean customRequest, List<String> optional) {
        // Each call builds a new helper, replacing any earlier one, and starts it; the field lets
        // onRequestPermissionsResult and onDestroyView reach it.
        permissionHelper = new PermissionHelper(null, this, required, handler, what, customRequest, optional, true);
        permissionHelper.start();
    }

    /*
     * 保存不再显示提示开关
     */
    public void saveDontShowAgain(String key) {
        // Writes only a true flag, and needs showPrompt to have opened prefsEditor first; an
        // unchecked box leaves whatever value is already stored under the key.
        if (key != null && dontShowAgain) {
            prefsEditor.putBoolean(key, dontShowAgain);
            prefsEditor.commit();
        }
    }

    /*
     * 应用广告
     */
    public void loadAd(View view, String id) {
        // The global showAd switch gates everything; the subclass layout must contain a view with
        // id container, which becomes the banner's parent.
        if(WifiApplication.getInstance().showAd){
            adContainer = view.findViewById(R.id.container);
            adId = id;
            // Channel 2 uses AdBannerHolder and channel 1 uses AdBannerLoader; any other channel
            // value loads nothing and leaves both ad fields null.
            if(WifiApplication.getInstance().adChannel == 2){
                //加载广告
                bannerAd = new AdBannerHolder(getActivity(), adContainer);
                bannerAd.load(adId);
            }else if(WifiApplication.getInstance().adChannel == 1){
                adLoader = new AdBannerLoader(getActivity(), adContainer);
                adLoader.createBanner(adId).loadAD();
            }
        }
    }

    /**
     * 自定义提示框
     */
    public void showPrompt(String title, String content, String confirmStr,
                    View.OnClickListener cancelListener, View.OnClickListener confirmListener,
                    final String prefKey, boolean cancelable) {

        // Each call builds a new dialog and overwrites promptDialog, so dismissPrompt and
        // onDestroyView reach only the latest one.
        promptDialog = new Dialog(getActivity(), R.style.MyDialog);
        promptDialog.setContentView(R.layout.layout_prompt);
        promptDialog.setCancelable(cancelable);

        // 获取本地开关
        prefs = getActivity().getSharedPreferences("my_config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Starts from the stored flag for prefKey, false when absent, so a key saved as true
        // earlier hides the check row below.
        dontShowAgain = prefs.getBoolean(prefKey, false);

        // 设置dialog宽度
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams wl = promptDialog.getWindow().getAttributes();
        // Stretches the dialog window to the full width of the default display.
        wl.width = display.getWidth();
        promptDialog.getWindow().setAttributes(wl);

        // 根据id在布局中找到控件对象
        final LinearLayout checkLayout = promptDialog.findViewById(R.id.alert_check);
        final ImageView checkBox = promptDialog.findViewById(R.id.alert_dont);
        TextView cancel = promptDialog.findViewById(R.id.alert_cancel);
        TextView confirm = promptDialog.findViewById(R.id.alert_action);
        TextView text = promptDialog.findViewById(R.id.alert_title);
        View line = promptDialog.findViewById(R.id.alert_line);

        // 为按钮绑定点击事件监听器
        text.setText(title);
        cancel.setText(content);
        confirm.setText(confirmStr);

        cancel.setOnClickListener(cancelListener);
        // Without a confirm listener, the default one saves the flag and closes the dialog. A
        // custom listener replaces both steps, so it must save and dismiss itself if that is
        // wanted.
        if (confirmListener == null) {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDontShowAgain(prefKey);
                    dismissPrompt();
                }
            });
        } else {
            confirm.setOnClickListener(confirmListener);
        }

        // The check row appears only when a key is given and not yet stored as true; otherwise it
        // is hidden and the separator line is shown instead.
        if (TextUtils.isEmpty(prefKey) || dontShowAgain) {
            checkLayout.setVisibility(View.GONE);
            line.setVisibility(View.VISIBLE);
        } else {
            line.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            checkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips dontShowAgain and swaps the box image; nothing is written
                    // until saveDontShowAgain runs.
                    if (dontShowAgain) {
                        checkBox.setBackgroundResource(R.drawable.checkbox_uncheck);
                        dontShowAgain = false;
                    } else {
                        checkBox.setBackgroundResource(R.drawable.checkbox_checked);
                        dontShowAgain = true;
                    }
                }
            });
        }
        promptDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the channel 1 loader is told about configuration changes.
        if(adLoader!=null){
            adLoader.onConfigurationChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        /* 关闭提示框 */
        if (promptDialog != null) {
            // Dismissing here keeps the dialogs from outliving the view that created them.
            promptDialog.dismiss();
            promptDialog = null;
        }
        /* 关闭dialog */
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        /* 权限管理Helper */
        if (permissionHelper != null) {
            permissionHelper.release();
        }

        /* 销毁广告 */
        if (bannerAd != null) {
            // Ads are destroyed with the view; a recreated view gets new ones when its
            // onCreateView calls loadAd again.
            bannerAd.destroy();
        }
        if (adLoader != null) {
            adLoader.destroy();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PermissionHelper.REQUEST_CODE is forwarded to the permission helper. Other codes
        // stop at super.
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            // Expects startPermissionCheck to have set permissionHelper before a result with this
            // code arrives.
            permissionHelper.onPermissionsResult();
        }
    }
}
