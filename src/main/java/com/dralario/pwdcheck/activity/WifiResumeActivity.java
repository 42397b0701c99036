/*
 * Shows a launch splash ad and then finishes itself. On its first creation in a process it fetches
 * a remote config list in the background. It copies the matching entries into fields shared
 * through WifiApplication and into preferences, and then marks the config as fetched, so later
 * creations reuse those fields and skip the request. The showAd and useTtAd flags then choose one
 * of three paths: finish at once, load a TTAdNative splash into splashContainer, or run a SplashAD
 * that reports back through the SplashADListener methods this class implements. Every path ends in
 * closeSplash, which is reached from ad callbacks or from the lifecycle flags pendingFinish and
 * wasStopped.
 */
package com.dralario.pwdcheck.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;
import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.util.AdConfig;
import com.dralario.pwdcheck.util.AppUtils;
import com.dralario.pwdcheck.net.HttpHelper;
import com.dralario.pwdcheck.util.AdManager;
import com.dralario.pwdcheck.util.ScreenUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiResumeActivity extends BaseActivity implements SplashADListener {

    private String versionName;
    private String channel;
    /**
     * Preferences file "my_config"; the editor is kept open for the whole activity so the config
     * callback can store wifiUrl.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private Dialog loadingDialog;

    private TTAdNative adNative;
    private String showAdKey = "showAd";
    private SplashAD splashAd;

    // UI
    private LinearLayout splashLayout;
    private ViewGroup splashContainer;
    private TextView skipText;
    private TextView appNameText;

    /**
     * Gate for the SplashAD path: true only between onResume and onPause, so a dismissal that
     * arrives while the activity is in the foreground closes it at once, and one that arrives
     * while paused is deferred to the next resume.
     */
    public boolean pendingFinish = false;
    /**
     * Set in onStop and never cleared; on the TTAdNative path, a resume after any stop closes the
     * splash.
     */
    private boolean wasStopped;

    /**
     * Set while parsing the "crash" config key when Build.MODEL matches an entry; read once the
     * config has been applied.
     */
    private boolean crashDevice = false;

    //开屏广告的相关配置
    private boolean splashEnabled = true;
    /**
     * Default code id for the TTAdNative slot; a non-empty "splash_rit" intent extra replaces it.
     */
    private String splashCodeId = "YOUR_TT_SPLASH_CODE_ID"; //穿山甲开屏广告位
    /**
     * Chooses an express slot sized to the full screen in dp instead of an image-only slot; taken
     * from the "is_express" extra.
     */
    private boolean expressMode = false;

    private long loadStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume);
        WifiApplication.getInstance().addActivity(this);
        prefs = getSharedPreferences("my_config", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        splashLayout = findViewById(R.id.splashlayout);
        splashContainer = findViewById(R.id.splash_container);
        skipText = findViewById(R.id.skip_view);

        appNameText = findViewById(R.id.text_app_name);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The version is appended directly after the app name with no separator; versionName
            // is also used later to build the versioned config keys.
            appNameText.setText(getString(R.string.app_name) + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data bundle, getString is called on null and the generic
            // catch leaves channel null; every channel-based switch below then keeps its current
            // value because of its isEmpty check.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created before any branch runs so that showTtSplash can use it whether it is called here
        // or from the config callback.
        adNative = AdManager.get().createAdNative(this);

        // Must run before showTtSplash, which reads splashCodeId and expressMode.
        readIntentExtras();  //读取配置

        // configFetched lives on the application object, so only the first creation per process
        // pays for the network round trip; later ones go straight to the ad decision with the
        // stored flags.
        if (!WifiApplication.getInstance().configFetched) {
            fetchOnlineConfig();  //获取在线配置
        } else {
            if (!WifiApplication.getInstance().showAd) {
                closeSplash();  // 不展示开屏广告
            } else {
                // 展示开屏广告
                if (WifiApplication.getInstance().useTtAd) {
                    showTtSplash();  //穿山甲开屏广告
                } else {
                    // 广点通开屏广告
                    showSplash(this, splashContainer, skipText, "YOUR_GDT_APP_ID",
                            "YOUR_GDT_SPLASH_POS_ID", this, 0);
                }
            }
        }
    }



    /**
     * Leaves the defaults unchanged when the intent is missing or "splash_rit" is empty;
     * "is_express" defaults to false.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String stringExtra = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(stringExtra)) {
            splashCodeId = stringExtra;
        }
        expressMode = intent.getBooleanExtra("is_express", false);
    }

    // 获取在线配置信息
    private void fetchOnlineConfig() {
        new AsyncTask<Object, String, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Object... arg0) {
                // Token is the first eight digits of the current millisecond clock followed by the
                // fixed suffix "80881".
                String token = ("" + System.currentTimeMillis()).substring(0, 8) + "80881";

                // 服务器地址，一些配置信息放在服务器；
                String result = HttpHelper.get("http://config.example/Television/index.php?s=/api/onlineconfs&"
                        + "token=" + token + "&appid=" + getPackageName() + "&"
                        + AppUtils.getDeviceParams(WifiResumeActivity.this)
                );
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // An empty or null response skips parsing entirely and only marks configOk false;
                // the ad decision below still runs with whatever flags are already set.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject src = new JSONObject(result);
                        // Any non-zero errorCode also marks configOk false; missing fields throw
                        // JSONException into the catch below.
                        if (0 == src.getInt("errorCode")) {
                            src = src.getJSONObject("data");

                            JSONArray array = src.getJSONArray("onlineconfs");
                            for (int i = 0; i < array.length(); i++) {
                                src = array.getJSONObject(i);

                                String appid = src.getString("appid");
                                // Only entries whose appid equals this package are applied; each
                                // entry carries one key/value pair, and the key is compared
                                // against every branch below.
                                if (!TextUtils.isEmpty(appid) && appid.equals(getPackageName())) {
                                    String key = src.getString("key");
                                    if (!TextUtils.isEmpty(key)) {

                                        if (src.getString("key").equals("fileUrl")) {
                                            String url = src.getString("value");
                                            if (!TextUtils.isEmpty(url)) {
                                                // Stored only when non-empty, so an empty remote
                                                // value keeps the earlier fileUrl.
                                                WifiApplication.getInstance().fileUrl = url;
                                            }
                                        }

                                        // 分享地址
                                        if (src.getString("key").equals("shareUrl")) {
                                            String url = src.getString("value");
                                            if (!TextUtils.isEmpty(url)) {
                                                WifiApplication.getInstance().shareUrl = url;
                                            }
                                        }

                                        if (src.getString("key").equals("wifiUrl")) {
                                            String url = src.getString("value");
                                            if (!TextUtils.isEmpty(url)) {
                                                prefsEditor.putString("wifiUrl", url);
                                                // Persisted with a synchronous commit, unlike the
                                                // other values, which live only in the application
                                                // object for this process.
                                                prefsEditor.commit();
                                            }
                                        }

                                        // 评分开关，按版本和渠道
                                        if (src.getString("key").equals("needScore_" + versionName)) {
                                            String cns = src.getString("value");
                                            if (!TextUtils.isEmpty(cns) && !TextUtils.isEmpty(channel)) {
                                                // The final value is true if any listed channel
                                                // equals this channel and false otherwise: each
                                                // mismatch writes false, and a match writes true and
                                                // stops. For example, value "a;b" with channel "b"
                                                // goes false, then true.
                                                for (String cn : cns.split(";")) {
                                                    if (channel.equals(cn)) {
                                                        WifiApplication.getInstance().needScore = true;
                                                        break;
                                                    } else {
                                                        WifiApplication.getInstance().needScore = false;
                                                    }
                                                }
                                            }
                                        }

                                        // 密码评分开关，按版本和渠道
                                        if (src.getString("key").equals("needPwdScore_" + versionName)) {
                                            String cns = src.getString("value");
                                            if (!TextUtils.isEmpty(cns) && !TextUtils.isEmpty(channel)) {
                                                for (String cn : cns.split(";")) {
                                                    if (channel.equals(cn)) {
                                                        WifiApplication.getInstance().needPwdScore = true;
                                                        break;
                                                    } else {
                                                        WifiApplication.getInstance().needPwdScore = false;
                                                    }
                                                }
                                            }
                                        }

                                        // crash机型
                                        if (src.getString("key").equals("crash")) {
                                            String crash = src.optString("value");
                                            if (!TextUtils.isEmpty(crash)) {
                                                for (String s : crash.split(";")) {
                                                    // Compares case-insensitively with Build.MODEL;
                                                    // empty segments such as those from a trailing ";"
                                                    // are ignored.
                                                    if (!TextUtils.isEmpty(s) && Build.MODEL.equalsIgnoreCase(s)) {
                                                        crashDevice = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // 分享内容
                                        if (src.getString("key").equals("shareMsg")) {
                                            String value = src.optString("value");
                                            if (!TextUtils.isEmpty(value)) {
                                                WifiApplication.getInstance().shareMsg = value;
                                            }
                                        }

                                        if (src.getString("key").equals("bannerMoth")) {
                                            // getInt throws if the value is not numeric, which
                                            // ends parsing for all remaining entries through the
                                            // catch.
                                            WifiApplication.getInstance().bannerMethod = src.getInt("value");
                                        }

                                        if (src.getString("key").equals("scoreMoth")) {
                                            WifiApplication.getInstance().scoreMethod = src.getInt("value");
                                        }

                                        // 不显示应用管理的渠道
                                        if (src.getString("key").equals("unShowAppManager_" + versionName)) {
                                            // The full-width semicolon is normalized to ";", so
                                            // this key accepts either separator; the other lists
                                            // split on ";" only.
                                            String value = src.getString("value").replaceAll("；", ";");
                                            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(channel)) {
                                                for (String cn : value.split(";")) {
                                                    if (channel.equals(cn)) {
                                                        WifiApplication.getInstance().hideAppManager = true;
                                                        break;
                                                    } else {
                                                        WifiApplication.getInstance().hideAppManager = false;
                                                    }
                                                }
                                            }
                                        }

                                        // 去掉广告的渠道
                                        if (src.getString("key").equals("unShowAd_" + versionName)) {
                                            String value = src.getString("value");
                                            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(channel)) {
                                                // Each mismatch before a match sets showAd true and
                                                // initializes both ad SDKs again. With "a;b" and
                                                // channel "b", the first pass initializes the SDKs
                                                // with showAd true, and the second sets showAd false
                                                // and stops.
                                                for (String cn : value.split(";")) {
                                                    if (channel.equals(cn)) {
                                                        WifiApplication.getInstance().showAd = false;
                                                        break;
                                                    } else {
                                                        WifiApplication.getInstance().showAd = true;
                                                        AdManager.init(WifiResumeActivity.this);
                                                        GDTADManager.getInstance().initWith(WifiResumeActivity.this.getApplicationContext(), "YOUR_GDT_APP_ID");
                                                    }
                                                }
                                            }
                                        }
                                        // A value of 1 selects the SplashAD path; any other
                                        // integer selects TTAdNative.
                                        if (src.getString("key").equals("adType_" + versionName)) {
                                            if (src.getInt("value") == 1) {
                                                WifiApplication.getInstance().useTtAd = false;
                                            } else {
                                                WifiApplication.getInstance().useTtAd = true;
                                            }
                                        }

                                        // banner 广告类型
                                        if (src.getString("key").equals("bannerType_" + versionName)) {
                                            WifiApplication.getInstance().adChannel = src.getInt("value");
                                        }
                                    }
                                }
                            }
                        } else {
                            WifiApplication.getInstance().configOk = false;
                        }
                    } catch (Exception e) {
                        // Entries applied before the failing one keep their values; only configOk
                        // is reset.
                        e.printStackTrace();
                        WifiApplication.getInstance().configOk = false;
                    }
                    // Checked after the catch, so a model match still takes effect when parsing
                    // failed later in the list; throw null raises a NullPointerException on the
                    // main thread.
                    if (crashDevice) {
                        throw null;
                    }
                } else {
                    WifiApplication.getInstance().configOk = false;
                }
                // Set on every outcome, including failure, so this process never repeats the
                // request.
                WifiApplication.getInstance().configFetched = true;

                // 根据配置进行开屏广告的展示
                if (!WifiApplication.getInstance().showAd) {
                    closeSplash();  // 不展示开屏广告
                } else {
                    // 展示开屏广告
                    if (WifiApplication.getInstance().useTtAd) {
                        showTtSplash();  //穿山甲开屏广告
                    } else {
                        // 广点通开屏广告
                        showSplash(WifiResumeActivity.this, splashContainer, skipText, "YOUR_GDT_APP_ID",
                                "YOUR_GDT_SPLASH_POS_ID", WifiResumeActivity.this, 0);
                    }
                }
            }
        }.execute();
    }

    /**
     * The only exit used by every ad path; finish is called even if the activity is already
     * finishing.
     */
    private void closeSplash() {
        finish();
    }

    // 广点通开屏广告
    private void showSplash(Activity activity,
                            ViewGroup adContainer,
                            final View skipContainer,
                            String appId,
                            String posId,
                            SplashADListener listener,
                            int fetchDelay) {
        // The skip view is passed to SplashAD as its skip container, so it must be visible before
        // the ad is fetched.
        skipText.setVisibility(View.VISIBLE);
        loadStartTime = System.currentTimeMillis();
        // The listener is this activity, so results come back through onADLoaded, onADPresent,
        // onNoAD, onADTick and onADDismissed.
        splashAd = new SplashAD(activity, skipContainer, appId, posId, listener, fetchDelay);
        splashAd.fetchAndShowIn(adContainer);
    }

    // 穿山甲开屏广告
    private void showTtSplash() {
        // TTAdNative draws its own skip control, so the shared skip view is hidden on this path.
        skipText.setVisibility(View.GONE);
        AdSlot adSlot;
        if (expressMode) {
            // Screen size in dp is passed as the express view size, so the express ad fills the
            // whole screen.
            float widthDp = ScreenUtil.getScreenWidthDp(this);
            float heightDp = ScreenUtil.getScreenHeightDp(this);
            adSlot = new AdSlot.Builder()
                    .setCodeId(splashCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .setExpressViewAcceptedSize(widthDp, heightDp)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(splashCodeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
        }
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @MainThread
            @Override
            public void onError(int errorCode, String message) {
                // Load errors and timeouts finish the activity immediately; no fallback to the
                // other SDK is attempted.
                closeSplash();
            }

            @MainThread
            @Override
            public void onTimeout() {
                closeSplash();
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // The view is attached only while the activity is still alive; otherwise the
                // activity finishes, and the listeners below are still registered on the ad.
                if (view != null && splashContainer != null && !isFinishing()) {
                    splashContainer.removeAllViews();
                    //把SplashView 添加到容器中
                    splashContainer.addView(view);
                } else {
                    closeSplash();
                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("SplashActivity", "onAdSkip");
                        closeSplash();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("SplashActivity", "onAdTimeOver");
                        closeSplash();
                    }
                });

                // A download listener is attached only for ads whose interaction type is download.
                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;

                        @Override
                        public void onIdle() {
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {
                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                        }
                    });
                }
            }
        }, 3000);
    }

    /**
     * 第一次调用只做标记，第二次调用才关闭页面
     */
    private void handleAdDone() {
        // Callers rely on onResume and onPause to set pendingFinish, so "first call" in practice
        // means a call made while the activity is paused.
        if (pendingFinish) {
            closeSplash();
        } else {
            pendingFinish = true;
        }
    }

    @Override
    public void onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked");
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        // Closes at once while resumed; when paused it only sets pendingFinish, and the next
        // onResume finishes the activity.
        handleAdDone();
    }

    @Override
    public void onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.i("AD_DEMO", "SplashADFetch"
                + " expireTimestamp: " + expireTimestamp
                + ", eCPMLevel = "
        );
        // The confirm listener is attached after load so that SplashAD asks before starting an app
        // download when AdConfig requires it.
        if (AdConfig.needDownloadConfirm) {
            splashAd.setDownloadConfirmListener(AdConfig.downloadConfirmListener);
        }
    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
        skipText.setVisibility(View.VISIBLE);
        // Hides the app-name layer underneath so that only the ad and its skip view remain
        // visible.
        splashLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onNoAD(AdError error) {
        // getErrorMsg is called on error without a null check.
        Log.i("AD_DEMO", "LoadSplashADFail, eCode=" + error.getErrorMsg());
        // 加载广告失败，直接关闭
        closeSplash();
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // Rounds to the nearest second, for example 4600 ms becomes 4.6 and shows "跳过 5".
        skipText.setText(String.format("跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The branch uses the application's current useTtAd, which on the first launch becomes
        // final only after the config callback.
        if (WifiApplication.getInstance().useTtAd) {
            if (wasStopped) {
                closeSplash();
            }
        } else {
            // Reached when onADDismissed arrived while paused: pendingFinish is true at this
            // point, so handleAdDone closes immediately.
            if (pendingFinish) {
                handleAdDone();
            }
        }
        // Set after the check so that the first resume, where pendingFinish starts false, does not
        // close the splash.
        pendingFinish = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the gate makes a dismissal during the pause defer to the next onResume instead
        // of closing in the background.
        pendingFinish = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        wasStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog only if one has been assigned.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the event, so the back key cannot leave the splash before the ad
        // logic finishes it.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
