/*
 * Shows the connected network's name and opens the check, signal and speed screens, passing the
 * current SSID where a screen takes one. Other screens reach this tab through the static handler,
 * which is replaced each time the view is created. A receiver registered with the view forwards
 * WiFi on/off changes to the main and signal screens' static handlers and refreshes the name. The
 * location permission check reports through the same handler, so its message 1 redraws the name
 * once the answer arrives.
 */
package com.dralario.pwdcheck.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.activity.SpeedTestActivity;
import com.dralario.pwdcheck.activity.WifiCheckerActivity;
import com.dralario.pwdcheck.activity.WifiMainActivity;
import com.dralario.pwdcheck.activity.WifiQualityActivity;
import com.dralario.pwdcheck.model.PasswordItem;
import com.dralario.pwdcheck.util.WifiHelper;

import java.util.Arrays;

/**
 * WiFi tab: the connected network and the tools for it. Message 9 of handler connects to the
 * PasswordItem it carries; message 1 shows the network again.
 */
public class FirstTabFragment extends BaseFragment {

    /**
     * Static so other screens can post to it. It is null until the first view is created and
     * afterwards points at the latest view's handler.
     */
    public static Handler handler;
    /**
     * Both permissions are passed as the required set and as the optional list.
     */
    private String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private WifiHelper wifiHelper;
    private TextView wifiNameText;

    /**
     * Keeps the main screen's WiFi switch and the signal screen in step with the WiFi state.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // States other than enabled and disabled, such as enabling or unknown, notify no
            // screen but still refresh the name.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                send(WifiMainActivity.uiHandler, 7);
                send(WifiQualityActivity.mainHandler, 3);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                send(WifiMainActivity.uiHandler, 8);
                send(WifiQualityActivity.mainHandler, 2);
            }
            showWifiName();
        }
    };

    public static FirstTabFragment newInstance() {
        return new FirstTabFragment();
    }

    /**
     * A screen whose static handler is null is skipped, so the receiver works whichever screens
     * exist.
     */
    private static void send(Handler target, int what) {
        if (target != null) {
            target.sendEmptyMessage(what);
        }
    }

    private void showWifiName() {
        String ssid = wifiHelper.getSSID();
        // A null SSID from WifiHelper is shown as not connected.
        wifiNameText.setText(ssid == null ? "未连接WiFi" : ssid);
    }

    /**
     * With an extra key, the screen receives the SSID read at tap time, which can be null when
     * there is no connection.
     */
    private void open(Class<?> screen, String extra) {
        Intent intent = new Intent(getActivity(), screen);
        if (extra != null) {
            intent.putExtra(extra, wifiHelper.getSSID());
        }
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_wifi, parent, false);
        wifiHelper = new WifiHelper(getActivity());
        wifiNameText = rootView.findViewById(R.id.tv_wifi_name);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 9 carries a PasswordItem in obj. Every message, 9 included, then
                // refreshes the shown name.
                if (msg.what == 9) {
                    wifiHelper.connect((PasswordItem) msg.obj);
                }
                showWifiName();
            }
        };
        rootView.findViewById(R.id.layout_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(WifiCheckerActivity.class, "wifiName");
            }
        });
        rootView.findViewById(R.id.layout_quality).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(WifiQualityActivity.class, "ssid");
            }
        });
        rootView.findViewById(R.id.layout_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(SpeedTestActivity.class, null);
            }
        });
        rootView.findViewById(R.id.layout_qr_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main screen handles this tile, through message 1112 on its handler.
                send(WifiMainActivity.uiHandler, 1112);
            }
        });
        showWifiName();
        // Registered here and unregistered in onDestroyView, so each created view holds exactly
        // one registration.
        getActivity().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // the network's name can only be read with the location permission
        startPermissionCheck(locationPermissions, handler, 1, false, Arrays.asList(locationPermissions));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(wifiStateReceiver);
    }
}
