/*
 * Gives every screen that extends it the shared title bar, a banner ad, permission requests and a
 * single tip dialog. A subclass calls setContentView first, since setTitleText and loadAd look up
 * views of the inflated layout. At most one helper of each kind is kept in fields. That lets the
 * permission result, configuration changes and onDestroy reach the same instance that was started.
 */
package com.dralario.pwdcheck.activity;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.ad.AdBannerHolder;
import com.dralario.pwdcheck.helper.AdBannerLoader;
import com.dralario.pwdcheck.permission.PermissionHelper;

import java.util.List;

/**
 * Base for the screens: title bar, banner ad, permission requests and the tip dialog.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Kept so that onRequestPermissionsResult can forward the answer to the helper that made the
     * request. Each checkPermissions call replaces it.
     */
    private PermissionHelper permissionHelper;
    /**
     * Set only for ad channel 2. It is released in onDestroy but never told about configuration
     * changes.
     */
    private AdBannerHolder bannerAd;
    /**
     * Set only for ad channel 1. It is re-rendered on configuration changes and released in
     * onDestroy.
     */
    private AdBannerLoader adLoader;
    /**
     * Points at the only dialog that is showing, or is null when none is.
     */
    private Dialog tipDialog;

    /**
     * Shows the text in the title bar; its back row closes the screen.
     */
    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.titleText)).setText(title);
        findViewById(R.id.pageBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Loads the banner of the current ad channel into R.id.container when ads are on.
     */
    public void loadAd(String id) {
        // Nothing is loaded when ads are off or the channel is neither 1 nor 2. R.id.container
        // then stays as the layout has it.
        if (WifiApplication.getInstance().showAd) {
            FrameLayout adContainer = findViewById(R.id.container);
            if (WifiApplication.getInstance().adChannel == 2) {
                bannerAd = new AdBannerHolder(this, adContainer);
                bannerAd.load(id);
            } else if (WifiApplication.getInstance().adChannel == 1) {
                adLoader = new AdBannerLoader(this, adContainer);
                adLoader.createBanner(id).loadAD();
            }
        }
    }

    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests what is not yet granted, then sends the handler the message what.
     */
    public void checkPermissions(String[] required, Handler handler, int what, boolean customRequest,
                                 List<String> optional, boolean showTip) {
        // A new helper replaces the previous one, so only the latest request gets the result
        // forwarded by onRequestPermissionsResult.
        permissionHelper = new PermissionHelper(this, null, required, handler, what, customRequest, optional, showTip);
        permissionHelper.start();
    }

    /**
     * A null listener just dismisses the dialog.
     */
    public void showTipDialog(String message, String confirmText, String cancelText,
                              View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        // Closing any open dialog first keeps the field pointing at the only visible one.
        dismissTipDialog();
        tipDialog = new Dialog(this, R.style.MyDialog);
        tipDialog.setContentView(R.layout.delete_dialog);
        // Back presses and outside taps do not close it, so the user must pick a button.
        tipDialog.setCancelable(false);
        ((TextView) tipDialog.findViewById(R.id.dialog_message)).setText(message);
        TextView confirm = tipDialog.findViewById(R.id.btn_confirm);
        TextView cancel = tipDialog.findViewById(R.id.btn_cancel);
        confirm.setText(confirmText);
        cancel.setText(cancelText);
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTipDialog();
            }
        };
        // A listener that is passed in replaces the default dismissal. It must close the dialog
        // itself, as the listeners in WifiSplashActivity do.
        confirm.setOnClickListener(confirmListener != null ? confirmListener : dismiss);
        cancel.setOnClickListener(cancelListener != null ? cancelListener : dismiss);
        tipDialog.show();
    }

    public void dismissTipDialog() {
        if (tipDialog != null) {
            tipDialog.dismiss();
            // Clearing the field makes a later call do nothing, for example the one from onDestroy
            // after a button has already closed the dialog.
            tipDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or results that arrive before any checkPermissions
        // call, go to the superclass only.
        if (requestCode == PermissionHelper.REQUEST_CODE && permissionHelper != null) {
            permissionHelper.onPermissionsResult();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adLoader != null) {
            adLoader.onConfigurationChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is closed before the screen's window goes away, and every helper that was
        // created is released.
        dismissTipDialog();
        if (permissionHelper != null) {
            permissionHelper.release();
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (adLoader != null) {
            adLoader.destroy();
        }
    }
}
