/*
 * Shows the live signal strength of one chosen WiFi network and lets the user step through the
 * scan list to pick another. onCreate takes the chosen SSID from the intent extras when present
 * and publishes messageHandler through the static mainHandler. initViews then posts message 3,
 * which scans, looks up the chosen network's index and schedules a RefreshTask on a Timer. The
 * task posts message 1 every refreshInterval milliseconds, and each message 1 rescans and shows
 * the matching network's level. onResume picks between the list and a hint panel whose button
 * turns on WiFi or asks for location permission.
 */
package com.dralario.pwdcheck.activity;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.util.WifiHelper;
import com.dralario.pwdcheck.myview.SpringProgressView;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiQualityActivity extends BaseActivity {

  /**
   * Static so the WiFi state receiver can reach the open screen; it is set in onCreate to this
   * activity's messageHandler and cleared in onDestroy.
   */
  public static Handler mainHandler;
  private TextView strengthText;
  private TextView ssidText;
  private TextView hintText;
  private ImageView rotateImage;
  private ImageView alphaImage;
  private View prevButton;
  private View nextButton;
  private Button permissionButton;

  private ScrollView wifiListScroll;
  private RefreshTask refreshTask;
  /**
   * Milliseconds, used as both the first delay and the period of the refresh task, so the level
   * updates five times a second.
   */
  private int refreshInterval = 200;

  private SpringProgressView signalProgress;
  private RotateAnimation rotateAnimation;
  private AlphaAnimation alphaAnimation;

  private String selectedSsid;
  private WifiHelper wifiHelper;
  private List<ScanResult> scanResults;
  private WifiManager wifiManager;
  /**
   * Position of selectedSsid in scanResults, or -1 when no result matched; the prev and next
   * buttons both cope with -1.
   */
  private int selectedIndex = -1;
  /**
   * Guards message 3 so a repeated message does not schedule the refresh task a second time;
   * message 2 and the WiFi-off branch reset it.
   */
  private boolean scanning = false;
  private Timer timer;
  private String[] locationPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private LinearLayout noWifiLayout;

  // 1: refresh signal strength, 2: WiFi turned off, 3: start monitoring
  private Handler messageHandler = new Handler() {
    @Override public void dispatchMessage(final Message msg) {
      switch (msg.what) {
        case 1:
          wifiHelper.startScan();
          List<ScanResult> results = wifiHelper.getScanResults();
          if (results != null) {
            for (final ScanResult item : results) {
              // Compares the raw SSID with no quote handling; a null selectedSsid simply never
              // matches, and if several results share the SSID the last one is what stays on
              // screen.
              if (item.SSID.equals(selectedSsid)) {
                // Maps the RSSI in dBm onto 100 buckets, so level is 0 to 99 and fits the progress
                // view's maximum of 100.
                int level = WifiManager.calculateSignalLevel(item.level, 100);
                ssidText.setText(selectedSsid);
                signalProgress.setCurrentCount(level);
                strengthText.setText("信号强度值：" + level);
              }
            }
          }

          break;
        case 2:
          scanning = false;
          // Cancels and drops the task so the next message 3 builds a fresh one, since a cancelled
          // TimerTask cannot be scheduled again.
          if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
          }

          rotateImage.clearAnimation();
          alphaImage.clearAnimation();
          ssidText.setText("Wifi没有打开");
          signalProgress.setCurrentCount(0);
          strengthText.setText("");
          break;
        case 3:
          if (wifiHelper.isEnabled()) {

            if (!scanning) {
              scanning = true;
              wifiHelper.startScan();
              scanResults = wifiHelper.getScanResults();
              // Stops at the first match; if nothing matches, selectedIndex keeps its earlier
              // value.
              for (int i = 0; i < scanResults.size(); i++) {
                String ssid = scanResults.get(i).SSID;
                if (ssid.startsWith("\"") && selectedSsid.endsWith("\"")) {
                  ssid = ssid.substring(1, ssid.lastIndexOf("\""));
                }
                if (ssid.equals(selectedSsid)) {
                  selectedIndex = i;
                  break;
                }
              }

              ssidText.setText(selectedSsid);
              // The timer is kept across WiFi off and on; only the task is rebuilt.
              if (timer == null) {
                timer = new Timer();
              }

              if (refreshTask == null) {
                refreshTask = new RefreshTask();
              }
              if (timer != null && refreshTask != null) {
                timer.schedule(refreshTask, refreshInterval, refreshInterval);
              }

              rotateImage.startAnimation(rotateAnimation);
              alphaImage.startAnimation(alphaAnimation);
            }
          } else {
            scanning = false;
            ssidText.setText("Wifi没有打开");
            signalProgress.setCurrentCount(0);
            strengthText.setText("");
          }

          break;
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.wifi_quality);
    // Loads the ad slot for channel 1 or 2; any other channel value loads no ad.
    if (WifiApplication.getInstance().adChannel == 2) {
      loadAd("AD_SLOT_ID_CHANNEL_2");
    } else if (WifiApplication.getInstance().adChannel == 1) {
      loadAd("AD_SLOT_ID_CHANNEL_1");
    }
    WifiApplication.getInstance().addActivity(this);

    wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    wifiHelper = new WifiHelper(this);
    // Without an ssid extra, selectedSsid stays null until onResume picks the first scan result.
    if (getIntent().getExtras() != null && getIntent().getExtras().getString("ssid") != null) {
      this.selectedSsid = getIntent().getExtras().getString("ssid");
    }
    wifiListScroll = findViewById(R.id.wifi_list_scroll);
    noWifiLayout = findViewById(R.id.no_wifi_layout);

    // Has to come before initViews, which posts message 3 through mainHandler and would fail on a
    // null handler.
    mainHandler = messageHandler;

    initViews();
  }

  public void initViews() {
    strengthText = findViewById(R.id.strength_text);
    ssidText = findViewById(R.id.ssid_text);
    rotateImage = findViewById(R.id.rotate_image);
    alphaImage = findViewById(R.id.alpha_image);
    prevButton = findViewById(R.id.btn_prev);
    nextButton = findViewById(R.id.btn_next);
    permissionButton = findViewById(R.id.permission_btn);

    hintText = findViewById(R.id.hint_text);

    setTitleText("信号监测");
    signalProgress = findViewById(R.id.signal_progress);
    signalProgress.setMaxCount(100);

    rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
        RotateAnimation.RELATIVE_TO_SELF, 0.5f
    );
    rotateAnimation.setDuration(2000);
    // Repeats until clearAnimation is called.
    rotateAnimation.setRepeatCount(Animation.INFINITE);

    alphaAnimation = new AlphaAnimation(0, 1);
    alphaAnimation.setDuration(3000);
    alphaAnimation.setRepeatCount(Animation.INFINITE);

    // The message is queued on the main looper and handled after onCreate returns, so onResume may
    // already have filled in selectedSsid by then.
    mainHandler.sendEmptyMessage(3);

    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (scanResults != null && scanResults.size() > 0) {

          // Wraps below zero to the end of the list. With 5 results, index 0 becomes 4. An
          // unmatched index of -1 becomes 3, and an index left from a longer list wraps too.
          selectedIndex = (selectedIndex - 1) % scanResults.size();
          if (selectedIndex < 0) {
            selectedIndex = scanResults.size() + selectedIndex;
          }

          // Takes the raw SSID from the result, which is the form message 1 compares against.
          selectedSsid = scanResults.get(selectedIndex).SSID;
          ssidText.setText(selectedSsid);
        }
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (scanResults != null && scanResults.size() > 0) {
          // From -1 this gives 0, so the first press moves to the first result. With 5 results,
          // index 4 wraps to 0.
          selectedIndex++;
          selectedIndex = selectedIndex % scanResults.size();
          selectedSsid = scanResults.get(selectedIndex).SSID;
          ssidText.setText(selectedSsid);
        }
      }
    });
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Stops the periodic messages before the views they update go away.
    if (refreshTask != null) {
      refreshTask.cancel();
      refreshTask = null;
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    // Clears the static handler only when it still points at this instance, so a newer instance
    // that has replaced it keeps its own.
    if (mainHandler == messageHandler) {
      mainHandler = null;
    }
    if (rotateImage != null) {
      rotateImage.clearAnimation();
    }
    if (alphaImage != null) {
      alphaImage.clearAnimation();
    }
  }

  @Override public void onPause() {
    super.onPause();

  }

  @Override protected void onResume() {
    super.onResume();

    if (wifiHelper.isEnabled()) {

      if (hasPermissions(locationPermissions)) {

        // Reads the current results without starting a scan.
        scanResults = wifiHelper.getScanResults();
        if (scanResults != null && scanResults.size() > 0) {
          wifiListScroll.setVisibility(View.VISIBLE);
          noWifiLayout.setVisibility(View.GONE);
          // A network chosen through the intent or the buttons is kept; only an empty choice falls
          // back to the first result.
          if (TextUtils.isEmpty(selectedSsid)) {
            selectedSsid = scanResults.get(0).SSID;
          }
        } else {
          wifiListScroll.setVisibility(View.GONE);
          noWifiLayout.setVisibility(View.VISIBLE);
          hintText.setText("附近无WiFi");
          permissionButton.setVisibility(View.GONE);
        }
      } else {
        wifiListScroll.setVisibility(View.GONE);
        noWifiLayout.setVisibility(View.VISIBLE);
        hintText.setText("需要地理位置权限才能获取WiFi列表");
        permissionButton.setText("开启权限");
        permissionButton.setVisibility(View.VISIBLE);
        permissionButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Passes mainHandler and request code 1111 on to BaseActivity's permission check.
            checkPermissions(WifiQualityActivity.this.locationPermissions, mainHandler, 1111, false,
                Arrays.asList(WifiQualityActivity.this.locationPermissions), true);
          }
        });
      }
    } else {
      wifiListScroll.setVisibility(View.GONE);
      noWifiLayout.setVisibility(View.VISIBLE);
      hintText.setText("WiFi已关闭，无法载入附近的热点");
      permissionButton.setText("开启WiFi");
      permissionButton.setVisibility(View.VISIBLE);
      permissionButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // After turning WiFi on, the panel stays as it is until onResume runs again.
          wifiHelper.enable();
        }
      });
    }

    // Reports the resume to Umeng analytics.
    MobclickAgent.onResume(this);
  }

  /**
   * Runs on the Timer's own thread, so it only posts message 1 and leaves the scan and view
   * updates to messageHandler on the main thread.
   */
  class RefreshTask extends TimerTask {
    @Override public void run() {
      messageHandler.sendEmptyMessage(1);
    }
  }
}
