/*
 * Runs a chain of six Wi-Fi safety steps for the connected hotspot and shows one combined verdict.
 * Each step is an AsyncTask that blinks its status icon in onPreExecute, does its work off the UI
 * thread, sets the icon to ok or warning, and then starts the next step from onPostExecute. The
 * order is ping, gateway MAC, two timed pauses, saved password, then the final step. Any step that
 * returns false clears the shared allSafe flag, and the final step turns that flag into the result
 * text. onCreate must bind every view and the blink animation before it starts the first step.
 */
package com.dralario.pwdcheck.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiCheckerActivity extends BaseActivity {
    /**
     * Starts true and is only ever set to false, so one failed step makes the whole verdict risky.
     * It is written only in onPostExecute callbacks, which run on the UI thread.
     */
    private boolean allSafe = true;
    private TextView wifiNameView;
    private String wifiName;
    private TextView resultText;
    private Animation blinkAnimation;
    private ImageView pingIcon;
    private ImageView gatewayIcon;
    private ImageView dnsIcon;
    private ImageView pauseIconTwo;
    private ImageView passwordIcon;
    private ImageView loadingIcon;
    private ImageView finalIcon;
    private AnimationDrawable loadingBackground;

    /**
     * Last link of the chain, started by checkSavedPassword. It waits three seconds and returns
     * true, so its own icon shows ok. The verdict text depends only on what the earlier steps left
     * in allSafe.
     */
    private void runFinalStep() {
        AsyncTask task = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {           //线程开始
                finalIcon.setVisibility(View.VISIBLE);
                finalIcon.startAnimation(blinkAnimation);
            }

            @Override
            protected Boolean doInBackground(Object... params) {             //在线程池中处理任务

                try {
                    // If interrupted, the stack trace is printed and the step still reports true.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {           //线程结束
                finalIcon.clearAnimation();
                if (result) {
                    finalIcon.setBackgroundResource(R.drawable.safe_status_ok);
                } else {
                    finalIcon.setBackgroundResource(R.drawable.safe_status_warning);
                    allSafe = false;
                }

                // Reads the flag after every earlier step has finished, because each step starts
                // the next only from its own onPostExecute.
                if (allSafe) {
                    resultText.setTextColor(getResources().getColor(R.color.menu_text_green));
                    resultText.setText("热点安全,请放心使用");
                } else {
                    resultText.setText("可能存在风险，请谨慎使用");
                    resultText.setTextColor(getResources().getColor(R.color.menu_text_red));
                }
                // Stops the frame animation started in onCreate and replaces it with a static
                // image to mark that checking is over.
                loadingBackground.stop();
                loadingIcon.setBackgroundResource(R.drawable.logo_over);
            }
        };

        task.execute();

    }

    /**
     * First step, started from onCreate. It reports success when the ping process exits with
     * status 0, then starts checkGatewayMac whatever the outcome.
     */
    private void checkNetworkPing() {
        AsyncTask task = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {
                pingIcon.setVisibility(View.VISIBLE);
                pingIcon.startAnimation(blinkAnimation);
            }

            @Override
            protected Boolean doInBackground(Object... params) {

                // Used only by the log call in the finally block, which records which path was
                // taken.
                String result = null;
                try {
                    String ip = "www.baidu.com";
                    // Sends three echo requests to a fixed public host, with an overall deadline
                    // of 100 seconds.
                    Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);
                    InputStream input = p.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(input));
                    StringBuffer stringBuffer = new StringBuffer();
                    String content = "";
                    // The output is drained before waitFor so the child process cannot block on a
                    // full output pipe. The text is only logged.
                    while ((content = in.readLine()) != null) {
                        stringBuffer.append(content);
                    }
                    in.close();
                    Log.d("------ping-----", "result content : " + stringBuffer.toString());
                    int status = p.waitFor();
                    p.destroy();
                    // By ping's convention, exit status 0 means at least one reply arrived. Any
                    // other status, or an IO or interrupt exception, counts as a warning.
                    if (status == 0) {
                        result = "success";
                        return true;
                    } else {
                        result = "failed";
                        return false;
                    }
                } catch (IOException e) {
                    result = "IOException";
                    return false;
                } catch (InterruptedException e) {
                    result = "InterruptedException";
                    return false;
                } finally {
                    Log.d("----result---", "result = " + result);
                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                pingIcon.clearAnimation();
                if (result) {
                    pingIcon.setBackgroundResource(R.drawable.safe_status_ok);
                } else {
                    pingIcon.setBackgroundResource(R.drawable.safe_status_warning);
                    allSafe = false;
                }
                // Runs in both branches, so a failed ping does not stop the later steps.
                checkGatewayMac();
            }
        };
        task.execute();
    }

    /**
     * Fifth step, started by runPauseStepTwo. It warns only when the current network's saved
     * configuration has security type 0 in AppUtils, then starts runFinalStep.
     */
    private void checkSavedPassword() {
        AsyncTask task = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {
                passwordIcon.setVisibility(View.VISIBLE);
                passwordIcon.startAnimation(blinkAnimation);
            }

            @Override
            protected Boolean doInBackground(Object... params) {

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                // Quotes are stripped from both names because Android wraps UTF-8 SSIDs in double
                // quotes, and the two sources may differ. The network id must match too. If no
                // saved entry matches, or the list can't be read (null), the step counts as safe.
                if (configuredNetworks == null) {
                    return true;
                }
                // An entry whose SSID matches but whose network id differs is skipped. The first
                // entry that matches on both decides the result.
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    String ssid = wifiConfiguration.SSID.replace("\"", "");
                    if (wifiInfo.getSSID().replace("\"", "").equals(ssid)) {
                        if (wifiInfo.getNetworkId() == wifiConfiguration.networkId) {
                            // a saved network without any security is reported as unsafe
                            if (AppUtils.getSecurityType(wifiConfiguration) == 0) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }

                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                passwordIcon.clearAnimation();

                if (result) {
                    passwordIcon.setBackgroundResource(R.drawable.safe_status_ok);
                } else {
                    passwordIcon.setBackgroundResource(R.drawable.safe_status_warning);
                    allSafe = false;
                }
                // Called after both outcomes, so the final step always runs once this step ends.
                runFinalStep();
            }
        };
        task.execute();
    }

    @SuppressWarnings({"SameParameterValue", "TryFinallyCanBeTryWithResources"})
    public static String lookupMacInArp(String arpPath, String ipAddr) {
        File file;
        String result = "";
        BufferedReader buffer = null;

        try {
            file = new File(arpPath);
            String line;
            Pattern pattern;
            Matcher matcher;

            buffer = new BufferedReader(new FileReader(file));
            while ((line = buffer.readLine()) != null) {
                if (line.contains(ipAddr.trim())) {
                    String[] tokens = line.split(" ");
                    if (!tokens[0].equals(ipAddr))            // 当第一个元素（IP地址）不等于指定IP时，跳过下面正则匹配
                        continue;

                    // Matches six colon-separated pairs of non-space characters. Group 1 is the
                    // whole address.
                    pattern = Pattern.compile("((\\S{2})\\:(\\S{2})\\:(\\S{2})\\:(\\S{2})\\:(\\S{2})\\:(\\S{2}))");
                    matcher = pattern.matcher(line);
                    if (matcher.find()) {                    //如果有符合上面正则的结果
                        result = matcher.group(1);
                        result = result.trim();
                    }
                    // Stops at the first line with an exact IP match, even when no MAC was found
                    // on it.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    //nothing
                }
            }
        }
        return result;
    }

    /**
     * Second step. It finds the route gateway's MAC in the ARP table and compares it with the
     * BSSID of the current connection. A mismatch is a warning, and missing data counts as safe.
     * It then starts runPauseStepOne.
     */
    private void checkGatewayMac() {
        AsyncTask task = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {
                gatewayIcon.setVisibility(View.VISIBLE);
                gatewayIcon.startAnimation(blinkAnimation);
            }

            @Override
            protected Boolean doInBackground(Object... params) {

                Process process;
                try {
                    process = Runtime.getRuntime().exec("ip route show");
                    InputStream inputStream = process.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String defaultVia = bufferedReader.readLine();
                    inputStream.close();
                    bufferedReader.close();

                    String result;
                    // Takes the first dotted quad on the line, with one to three digits per part.
                    // No range check is made on the parts.
                    Pattern pattern = Pattern.compile("((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))");
                    Matcher matcher = pattern.matcher(defaultVia);
                    if (matcher.find()) {                         //如果有符合上面正则的结果
                        result = matcher.group(1);
                        Log.e("defaultVia", result);
                    } else
                        result = "";

                    // An empty result here gives an empty MAC, and the empty-value check below
                    // then treats that as safe.
                    String routeAddr = lookupMacInArp("/proc/net/arp", result);

                    String actualGatewayAddr = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();
                    // If either address can't be found, the check can't be made, so the step
                    // passes rather than warns.
                    if (TextUtils.isEmpty(routeAddr) || TextUtils.isEmpty(actualGatewayAddr)) {
                        return true;
                    }
                    // Case and surrounding spaces are ignored, so "AA:BB:CC:DD:EE:FF" equals
                    // "aa:bb:cc:dd:ee:ff".
                    return routeAddr.trim().toLowerCase().equals(actualGatewayAddr.trim().toLowerCase());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached only after an exception. Errors in this step count as safe.
                return true;
            }


            @Override
            protected void onPostExecute(Boolean result) {
                gatewayIcon.clearAnimation();

                if (result) {
                    gatewayIcon.setBackgroundResource(R.drawable.safe_status_ok);
                } else {
                    gatewayIcon.setBackgroundResource(R.drawable.safe_status_warning);
                    allSafe = false;
                }

                // Runs for both outcomes, keeping the chain going.
                runPauseStepOne();
            }
        };
        task.execute();
    }


    /**
     * Third step, shown on the DNS icon. It only waits three seconds and reports ok, so the else
     * branch that sets the warning is not reached with the current doInBackground. It then starts
     * runPauseStepTwo.
     */
    private void runPauseStepOne() {
        AsyncTask task = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {           //线程开始
                dnsIcon.setVisibility(View.VISIBLE);
                dnsIcon.startAnimation(blinkAnimation);
            }

            @Override
            protected Boolean doInBackground(Object... params) {             //在线程池中处理任务
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {           //线程结束
                dnsIcon.clearAnimation();

                if (result) {
                    dnsIcon.setBackgroundResource(R.drawable.safe_status_ok);
                } else {
                    dnsIcon.setBackgroundResource(R.drawable.safe_status_warning);
                    allSafe = false;
                }

                // Keeps the strict one-at-a-time order, so the shared blink animation is on only
                // one icon at a time.
                runPauseStepTwo();
            }
        };
        task.execute();

    }

    /**
     * Fourth step. Like runPauseStepOne, it waits three seconds and reports ok before starting
     * checkSavedPassword.
     */
    private void runPauseStepTwo() {
        AsyncTask task = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {           //线程开始
                pauseIconTwo.setVisibility(View.VISIBLE);
                pauseIconTwo.startAnimation(blinkAnimation);
            }

            @Override
            protected Boolean doInBackground(Object... params) {             //在线程池中处理任务
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {           //线程结束
                pauseIconTwo.clearAnimation();

                if (result) {
                    pauseIconTwo.setBackgroundResource(R.drawable.safe_status_ok);
                } else {
                    pauseIconTwo.setBackgroundResource(R.drawable.safe_status_warning);
                    allSafe = false;
                }
                checkSavedPassword();
            }
        };
        task.execute();
    }

    /**
     * Registers the activity with the application, reads the optional wifiName extra, binds views,
     * starts the loading animation and then the check chain, and finally picks a banner ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_checker);
        WifiApplication.getInstance().addActivity(this);

        // With no extras, wifiName stays null and the name view gets null text.
        if (getIntent().getExtras() != null) {
            wifiName = getIntent().getExtras().getString("wifiName");
        }
        setTitleText("安全检测");

        loadingIcon = findViewById(R.id.loadingImage);
        wifiNameView = findViewById(R.id.wifiName);
        resultText = findViewById(R.id.result_text);

        pingIcon = findViewById(R.id.ping_icon);
        gatewayIcon = findViewById(R.id.gateway_icon);
        dnsIcon = findViewById(R.id.dns_icon);
        pauseIconTwo = findViewById(R.id.pause_icon_two);
        passwordIcon = findViewById(R.id.password_icon);
        finalIcon = findViewById(R.id.final_icon);
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_blink);
        // The cast requires the loadingImage background in the layout to be an AnimationDrawable.
        // Otherwise a ClassCastException is thrown here.
        loadingBackground = (AnimationDrawable) loadingIcon.getBackground();
        if (!loadingBackground.isRunning()) {
            loadingBackground.start();
        }
        wifiNameView.setText(wifiName);
        // Must come after every icon and blinkAnimation are assigned, because each step's
        // onPreExecute uses them.
        checkNetworkPing();

        // Only channels 2 and 1 load a banner. Any other adChannel value shows no ad.
        if (WifiApplication.getInstance().adChannel == 2) {
            loadAd("BANNER_CODE_ID_CHANNEL_2");
        } else if (WifiApplication.getInstance().adChannel == 1) {
            loadAd("BANNER_CODE_ID_CHANNEL_1");
        }

    }

}
