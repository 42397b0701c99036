/*
 * Wraps the system WifiManager to switch WiFi on and off, scan, read the current network name and
 * join a hotspot. Every call goes straight to the manager, and getScanResults returns whatever the
 * last scan produced.
 */
package com.dralario.pwdcheck.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dralario.pwdcheck.model.PasswordItem;

import java.util.List;

public class WifiHelper {
    private WifiManager wifiManager;

    public WifiHelper(Context context) {
        // The application context is used, so the helper holds no reference to a short-lived
        // activity.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void enable() {
        wifiManager.setWifiEnabled(true);
    }

    public void disable() {
        wifiManager.setWifiEnabled(false);
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * The connected network's name without quotes, or null when not connected.
     */
    public String getSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no network is joined, and that case returns null just like
        // missing info.
        if (info == null || info.getNetworkId() == -1 || info.getSSID() == null) {
            return null;
        }
        // The system reports names wrapped in double quotes; every quote is removed, including any
        // inside the name.
        return info.getSSID().replace("\"", "");
    }

    /**
     * Saves the hotspot as a network (open when it has no password, WPA otherwise) and joins it.
     */
    public void connect(PasswordItem item) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects plain-text names and passphrases wrapped in double quotes.
        config.SSID = "\"" + item.ssid + "\"";
        if (TextUtils.isEmpty(item.password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + item.password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // Passing true asks the system to join this network and disable the others.
        wifiManager.enableNetwork(networkId, true);
    }
}
