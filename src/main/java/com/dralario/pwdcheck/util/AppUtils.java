/*
 * Groups unrelated static helpers: clipboard copy, a preference flag, the picture save folder,
 * byte-size text, device query parameters and WiFi security codes. None of them keeps state
 * between calls.
 */
package com.dralario.pwdcheck.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class AppUtils {

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // This replaces whatever the clipboard held, under the label text.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Records that the user chose "no remind", so the market row of the WiFi-info dialog stays
     * hidden.
     */
    public static void savePasswordInfo(Context context, SharedPreferences.Editor editor) {
        editor.putBoolean("has_market", true);
        // commit writes synchronously, so the flag is on disk when the call returns.
        editor.commit();
    }

    /**
     * The pictures folder where QR images are saved, created when missing, ending in a separator.
     */
    public static String getSaveDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pwdcheck");
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Example: 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
     */
    public static String formatBytes(long bytes) {
        // Each tier starts at 1024 of the one below, so 1023 gives 1023B and 1024 gives 1.00KB.
        // Locale.US keeps the decimal point a dot on every device.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Device facts for the online-config request, as a query string.
     */
    public static String getDeviceParams(Context context) {
        // Brand and model go through Uri.encode, so spaces and symbols stay inside their query
        // values.
        return "brand=" + Uri.encode(Build.BRAND) + "&model=" + Uri.encode(Build.MODEL)
                + "&sdk=" + Build.VERSION.SDK_INT + "&lang=" + Locale.getDefault().getLanguage();
    }

    /**
     * 0 = open, 1 = WEP, 2 = WPA-PSK, 3 = EAP.
     */
    public static int getSecurityType(WifiConfiguration config) {
        // WPA-PSK is tested first, so a config allowing both PSK and EAP reports 2. Only when
        // neither WPA kind is set does a key in the first WEP slot give 1.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return 2;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 3;
        }
        return config.wepKeys[0] != null ? 1 : 0;
    }
}
