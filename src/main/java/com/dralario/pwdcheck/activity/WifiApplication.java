/*
 * Holds process-wide state as public fields that activities read and write through getInstance,
 * such as the speed-test URL, the score flag and the ad channel. It counts started activities to
 * tell when the app goes to the background. When the app returns after at least 20 seconds, it
 * opens a resume screen or the splash screen depending on two saved flags. It also tracks added
 * activities so exitApp can finish them before ending the process.
 */
package com.dralario.pwdcheck.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WifiApplication extends Application {

    public MediaProjectionManager projectionManager;
    public int captureRequestCode;
    public Intent projectionIntent;

    private SharedPreferences configPrefs;
    private SharedPreferences.Editor configEditor;

    public String shareUrl;
    /**
     * Activities join through addActivity and leave when destroyed, so exitApp finishes only those
     * still alive.
     */
    public List<Activity> activities= new ArrayList<Activity >();
    public String  fileUrl;

    public String shareMsg;

    public boolean needScore = false;
    public boolean statusFlag = false;
    public boolean checkFlag = false;
    public boolean enabledFlag = true;
    public int modeSetting = 2;
    public int modeIndex = 0;

    private static WifiApplication instance;

    /**
     * Incremented on each activity start and decremented on each stop; reaching 0 means no
     * activity is visible.
     */
    private int startedActivityCount = 0;
    private long backgroundTime;
    private boolean returnFromBackground = false;

    public boolean optionFlag = false;
    public boolean switchFlag = false;
    public boolean activeFlag = true;
    public int adChannel =2;
    public boolean showAd = false;
    public boolean hideAppManager = false;
    public boolean configFetched = false;
    public boolean configOk = true;
    public boolean useTtAd = false;
    public boolean needPwdScore = false;
    public int bannerMethod = 0;
    public int scoreMethod = 0;
    public boolean exitAdEnabled = false;
    public boolean marketEnabled = false;


    /**
     * Creates an object with new when the static field is empty and returns that same object on
     * later calls, so every caller shares one set of field values.
     */
    public static WifiApplication getInstance(){
        if(instance==null) instance = new WifiApplication();
        return instance;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // The flag set when the count reached 0 makes only the first start after
                // backgrounding check the delay.
                if (returnFromBackground) {
                    showSplashIfNeeded(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    onAppBackgrounded(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    private void showSplashIfNeeded(Activity activity) {
        // Clears the flag first so later starts in the same return do not open the screen again.
        // Example: back after 25,000 ms passes the 20,000 ms check; back after 5,000 ms shows
        // nothing.
        returnFromBackground = false;
        if (System.currentTimeMillis() - backgroundTime >= 20 * 1000) {
            SharedPreferences prefs = getSharedPreferences("my_config", MODE_PRIVATE);
            // Both the agreement flag and the permission flag in my_config must be true for the
            // resume screen; otherwise the splash screen runs.
            if (prefs.getBoolean("agree_agreement", false) && prefs.getBoolean("permission_has_requested", false)) {
                activity.startActivity(new Intent(this, WifiResumeActivity.class));
            } else {
                activity.startActivity(new Intent(this, WifiSplashActivity.class));
            }
        }
    }

    private void onAppBackgrounded(Activity activity) {
        // App切换到后台时记录时间戳，用于切回前台时判断是否超过20秒以显示启动页
        returnFromBackground = true;
        backgroundTime = System.currentTimeMillis();
    }

    public void addActivity(Activity activity){
        activities.add(activity);
    }

    /**
     * On API 28 and above, reaches the current ActivityThread by reflection and sets its
     * mHiddenApiWarningShown field to true; any reflection failure is printed and ignored.
     */
    public void disableHiddenApiWarning() {
        if (Build.VERSION.SDK_INT < 28) { //28以下不需要实现代码
            return;
        }

        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);

            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exitApp(){
        for(Activity activity:activities){
            activity.finish();
        }
        // Ends the process right after the finish requests are made.
        System.exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Opens the location_config preferences and keeps an editor for them.
        configPrefs = getSharedPreferences("location_config", MODE_PRIVATE);
        configEditor = configPrefs.edit();

        // Registered here so counting begins before any activity starts.
        registerLifecycleCallbacks();
        disableHiddenApiWarning();
    }
}
