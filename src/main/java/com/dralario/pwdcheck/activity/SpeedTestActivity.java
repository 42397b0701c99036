/*
 * Runs a network speed test screen: a timer reads the device's received-byte counter each second
 * and posts the rate to a UI-thread handler, which keeps the average and peak and turns a needle.
 * A test starts only on Wi-Fi and needs a download URL, which is fetched from a remote config when
 * none is stored. A worker thread then downloads that file for at most ten seconds and posts its
 * own average rate as peak candidates. All view changes, button toggling and stop decisions go
 * through numbered handler messages, and testRunning decides whether samples count toward the
 * statistics.
 */
package com.dralario.pwdcheck.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralario.pwdcheck.R;
import com.dralario.pwdcheck.net.HttpHelper;
import com.dralario.pwdcheck.ping.PingTester;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestActivity extends BaseActivity {

    /* getUidRxBytes() 返回 -1 表示不支持该方法
     * 下行流量记录
     */
    private long getRxBytes() {
        // Returns the device-wide received byte count, not this app's, or 0 when the per-uid
        // counter reports -1; both sample points use this call, so a rate is always the difference
        // of two like readings.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == -1 ? 0 : TrafficStats.getTotalRxBytes();
    }

    /*采样 返回数据
     * lastRxBytes 流量
     * trafficData  速度
     */
    private long lastRxBytes = 0;
    private long lastSampleTime = 0;

    /**
     * Runs on the timer thread every second and only computes and posts, leaving view and list
     * updates to the handler on the UI thread. The rate is in bytes per second: 2,048,000 new
     * bytes over 1,000 ms gives 2,048,000, which message 1 turns into 2,000 KB.
     */
    private void sampleSpeed() {
        if (testRunning) {
            long nowRxBytes = getRxBytes();
            long nowSampleTime = System.currentTimeMillis();
            long speed = ((nowRxBytes - lastRxBytes) * 1000 / (nowSampleTime - lastSampleTime));//毫秒转换
            // Advancing both baselines after each sample makes the next rate cover only the
            // following interval.
            lastSampleTime = nowSampleTime;
            lastRxBytes = nowRxBytes;
            Message m = speedHandler.obtainMessage();
            m.what = 1;
            m.obj = speed;
            speedHandler.sendMessage(m);
        } else {
            // While no test runs, a zero rate is posted so the needle returns to its rest angle;
            // the handler skips the statistics for it.
            Message m = speedHandler.obtainMessage();
            m.what = 1;
            m.obj = 0L;
            speedHandler.sendMessage(m);
        }
    }

    private PingTester pingTester;

    /**
     * Builds a fresh worker for each run; stopFlag must be false before start, because the read
     * loop checks it first and would exit at once otherwise.
     */
    private void startSpeedThread() {
        speedThread = new SpeedTestThread();
        speedThread.stopFlag = false;
        // 每次测速从此刻的流量和时间起算
        lastRxBytes = getRxBytes();
        lastSampleTime = System.currentTimeMillis();
        speedThread.start();
        testRunning = true;
        // Message 10 turns the button into a stop button.
        speedHandler.obtainMessage(10).sendToTarget();
    }

    /**
     * Holds the current worker; the handler compares a message's obj with it to ignore reports
     * from earlier workers.
     */
    private SpeedTestThread speedThread;

    /*
     * 获取下载速度链接的测速线程
     */
    class SpeedTestThread extends Thread {
        /**
         * Starts true, so a thread that is built but not started, as startTest may create, reads
         * as idle until startSpeedThread clears it.
         */
        boolean stopFlag = true;

        @Override
        public void run() {
            super.run();
            // Base time for both the ten-second limit and the average rate.
            long startSampleTime = System.currentTimeMillis();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(speedTestUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(20 * 1000);
                //为了重定向
                conn.setInstanceFollowRedirects(true);//此方法仅是一个请求属性，优先级较低，如果在connect之后调用，将会被忽略。
                // Content length is the denominator for the one-percent progress steps; the whole
                // loop is skipped when it is 0.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[1024 * 8];
                int len = 0;

                int totalCount = 0;
                int beforeCount = 0;

                if (length != 0) {
                    // The loop ends when stopFlag is set, when read returns 0 or -1 at end of
                    // stream, or once ten seconds pass, which posts message 8.
                    while (!stopFlag && (len = is.read(buffer)) > 0) {
                        if (System.currentTimeMillis() - startSampleTime >= 10 * 1000) {
                            speedHandler.obtainMessage(8, this).sendToTarget();
                            break;
                        }
                        totalCount += len;
                        // Both percents use long math so count * 100 cannot overflow an int; a
                        // report fires each time progress grows by at least one point since the
                        // last one.
                        int totalPercent = (int) (totalCount * 100L / length);
                        int beforePercent = (int) (beforeCount * 100L / length);
                        if (totalPercent - beforePercent >= 1) {
                            // Integer division runs first: 300,000 bytes in 1,500 ms gives 200,
                            // times 1000 is 200,000 bytes per second.
                            int speed = (int) (totalCount / (System.currentTimeMillis() - startSampleTime) * 1000);
                            Message m = speedHandler.obtainMessage();
                            m.what = 9;//控制的是 最大速率
                            m.arg1 = speed;
                            m.sendToTarget();
                            beforeCount = totalCount;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from connect, read or the rate math, posts message 7 with this
                // thread, so the handler stops only if it is still the current run.
                speedHandler.obtainMessage(7, this).sendToTarget();
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Message 12 is posted on every exit path, so the handler gets at least one end
                // notice per worker.
                speedHandler.obtainMessage(12, this).sendToTarget();
            }
        }
    }

    /**
     * True between startSpeedThread and stopTest; it gates the statistics in message 1 and the
     * ping task.
     */
    private boolean testRunning = false;

    /**
     * Bound to the button while idle. It clears the stats and labels, then acts only on a
     * connected Wi-Fi network. If the worker is idle it starts a run, or with no URL yet only
     * fetches the config, so a run needs another press after the fetch; if a worker is running it
     * stops the test instead.
     */
    private void startTest() {
        totalSpeed = 0;
        speedSamples.clear();
        peakSpeed = 0;
        peakSpeedText.setText("0" + "kb/s");
        avgSpeedText.setText("0" + "kb/s");
        ConnectivityManager man = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = man.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        speedTestUrl = WifiApplication.getInstance().fileUrl;
        if (info.isConnected()) {
            if (speedThread == null) {
                speedThread = new SpeedTestThread();
            }
            if (speedThread.stopFlag) {
                if (TextUtils.isEmpty(speedTestUrl)) {
                    fetchConfig();
                } else {
                    startSpeedThread();
                }
            } else {
                stopTest();
            }
        }
    }

    /**
     * Safe to call repeatedly. It runs again from messages 7, 8 and 12 after the thread ends;
     * those of an earlier thread are ignored, so they never stop a newer run.
     */
    private void stopTest() {
        if (speedThread != null) {
            speedThread.stopFlag = true;
            // An interrupt does not break a blocking socket read, so the worker ends at its next
            // stopFlag check or at the read timeout.
            speedThread.interrupt();
        }
        testRunning = false;
        // Message 11 turns the button back into a start button.
        speedHandler.obtainMessage(11).sendToTarget();
    }

    /**
     * Fetches the remote config off the UI thread, then on the UI thread scans onlineconfs for
     * entries whose appid equals this package name. Key fileUrl stores a non-empty value as the
     * shared download URL; key needScore with value 1 sets needScore, other values leave it
     * unchanged. A missing key or malformed JSON ends the scan through the catch, yet speedTestUrl
     * is still refreshed; an empty response changes nothing.
     */
    private void fetchConfig() {
        AsyncTask<Object, String, String> getDataTask = new AsyncTask<Object, String, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Object... objects) {
                String time = System.currentTimeMillis() + "";
                // The token is the first eight digits of the current millisecond time followed by
                // a fixed suffix.
                String token = time.substring(0, 8) + "80881";
                return HttpHelper.get("http://config.example/Television/index.php?s=/api/onlineconfs&token=" + token + "&appid=" + getPackageName());
            }

            @Override
            protected void onPostExecute(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonRoot = new JSONObject(s);
                        int errorCode = jsonRoot.getInt("errorCode");
                        if (errorCode == 0) {
                            JSONObject dataObj = jsonRoot.getJSONObject("data");
                            JSONArray configTable = dataObj.getJSONArray("onlineconfs");
                            for (int i = 0; i < configTable.length(); i++) {
                                JSONObject configObj = configTable.getJSONObject(i);
                                String appId = configObj.getString("appid");
                                if (!TextUtils.isEmpty(appId) && appId.equals(SpeedTestActivity.this.getPackageName())) {
                                    if (!TextUtils.isEmpty(configObj.getString("key")) && configObj.getString("key").equals("fileUrl")) {
                                        String fileUrl = configObj.getString("value");
                                        if (!TextUtils.isEmpty(fileUrl)) {
                                            WifiApplication.getInstance().fileUrl = fileUrl;
                                        }
                                    }
                                }
                                if (!TextUtils.isEmpty(appId) && appId.equals(SpeedTestActivity.this.getPackageName())) {
                                    if (!TextUtils.isEmpty(configObj.getString("key")) && configObj.getString("key").equals("needScore")) {
                                        if (configObj.getInt("value") == 1) {
                                            WifiApplication.getInstance().needScore = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    speedTestUrl = WifiApplication.getInstance().fileUrl;
                }
            }

        };
        getDataTask.execute();
    }

    /**
     * Created during activity construction on the UI thread, so messages from the timer, the
     * worker and the ping listener all touch views here.
     */
    private Handler speedHandler = new Handler() {

        // Last sample in KB per second, kept for the needle.
        long trafficData = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj holds a Long in bytes per second; dividing by 1024 gives KB per
                    // second.
                    trafficData = Long.parseLong(msg.obj.toString());
                    trafficData = trafficData / 1024;
                    if (testRunning) {
                        // The average covers every sample since startTest cleared the list:
                        // samples 512 and 1536 give 2048 / 2 = 1024, which reaches the threshold
                        // and shows 1.0mb/s.
                        speedSamples.add(trafficData);
                        totalSpeed = 0;
                        for (Long s : speedSamples) {
                            totalSpeed += s;
                        }
                        double tempDouble = new BigDecimal(totalSpeed).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        tempDouble = tempDouble /speedSamples.size();
                        if (tempDouble >= 1024) {
                            tempDouble = new BigDecimal(tempDouble / 1024).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();   // 平均网速保留两位小数
                            avgSpeedText.setText(tempDouble + "mb/s");
                        } else {
                            tempDouble = new BigDecimal(tempDouble).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
                            avgSpeedText.setText(tempDouble + "kb/s");
                        }
                        // A one-second sample can raise the peak too, alongside the worker's
                        // message 9 reports.
                        if (peakSpeed < trafficData) {
                            peakSpeed = trafficData;
                            if (peakSpeed < 1024) {
                                peakSpeedText.setText(peakSpeed + "kb/s");
                            } else {
                                double tempPeakSpeed = new BigDecimal(peakSpeed / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                peakSpeedText.setText(tempPeakSpeed + "mb/s");
                            }
                        }
                    }
                    // The needle moves on every sample, including the zeros posted while idle.
                    updateNeedle(trafficData);
                    break;
                case 7:
                    // Messages 7, 8 and 12 carry the sending worker; only one matching speedThread
                    // stops the test.
                    if (msg.obj == speedThread) {
                        stopTest();
                    }
                    break;
                case 8:
                    if (msg.obj == speedThread) {
                        stopTest();
                    }
                    break;
                case 9:
                    // arg1 is the worker's average in bytes per second; 204,800 becomes 200, shown
                    // as 200kb/s if it beats the peak.
                    int tempSpeed = msg.arg1 / 1024;
                    if (peakSpeed < tempSpeed) {
                        peakSpeed = tempSpeed;
                        if (peakSpeed < 1024) {
                            peakSpeedText.setText(peakSpeed + "kb/s");
                        } else {
                            double temp = new BigDecimal(peakSpeed / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                            peakSpeedText.setText(temp + "mb/s");
                        }
                    }
                    break;
                case 13:
                    pingText.setText(msg.obj + "ms");
                    break;
                case 10:
                    startButton.setText("停止测速");
                    // The listener is replaced rather than added, so each press reaches only the
                    // current action.
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            stopTest();
                        }
                    });
                    break;
                case 11:
                    startButton.setText("开始测速");
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startTest();
                        }
                    });
                    break;
                case 12:
                    if (msg.obj == speedThread) {
                        stopTest();
                    }
                    break;
            }
        }
    };

    private String speedTestUrl;
    private Button startButton;
    private ImageView speedNeedle;
    private TextView avgSpeedText;
    private TextView peakSpeedText;
    private TextView pingText;
    /**
     * Angle the needle currently rests at; -35 is what speedToAngle gives for zero.
     */
    private long needleAngle = -35;

    private long totalSpeed = 0;
    private List<Long> speedSamples = new ArrayList<>();
    /**
     * Peak in KB per second, shared by messages 1 and 9.
     */
    private long peakSpeed;
    private Timer sampleTimer;
    private Timer pingTimer;

    /**
     * Animates from the stored angle to the new one over one second, pivoting on the view's
     * bottom-right corner, then stores the target so the next animation starts where this one
     * ends.
     */
    protected void updateNeedle(double currentSpeed) {
        AnimationSet needleAnimationSet = new AnimationSet(true);
        int toAngle = speedToAngle(currentSpeed);
        RotateAnimation needleAnimation = new RotateAnimation(needleAngle, toAngle,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        needleAngle = toAngle;
        needleAnimation.setDuration(1000);
        needleAnimationSet.addAnimation(needleAnimation);
        speedNeedle.startAnimation(needleAnimationSet);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        setTitleText("网络测速");
        startButton = findViewById(R.id.startButton);
        speedNeedle = findViewById(R.id.speedNeedle);
        avgSpeedText = findViewById(R.id.avgSpeed);
        peakSpeedText = findViewById(R.id.peakSpeed);
        pingText = findViewById(R.id.pingText);

        // Sampling runs every second for the whole life of the activity, not only during tests.
        TimerTask sampleTask = new TimerTask() {
            @Override
            public void run() {
                sampleSpeed();
            }
        };
        //记录上一次流量,以及起始时间
        lastRxBytes = getRxBytes();
        lastSampleTime = System.currentTimeMillis();
        sampleTimer = new Timer();
        sampleTimer.schedule(sampleTask, 1000, 1000);
        // Each ping delay in milliseconds is posted as message 13 for the ping label; errorCode is
        // not passed on.
        pingTester = new PingTester(getApplicationContext(), "www.baidu.com", new PingTester.PingListener() {
            @Override
            public void onPingResult(long delay, int errorCode) {
                Message m = speedHandler.obtainMessage();
                m.what = 13;
                m.obj = delay;
                m.sendToTarget();
            }
            @Override
            public void onComplete() {
            }
        });

        // 测速时定时检测延迟
        TimerTask pingTask = new TimerTask() {
            @Override
            public void run() {
                if (testRunning) {
                    if (pingTester != null) {
                        pingTester.ping();
                    }
                }

            }
        };
        pingTimer = new Timer();
        // First ping after one second, then every three seconds; the task does nothing unless a
        // test runs.
        pingTimer.schedule(pingTask, 1000, 3000);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTest();
            }
        });
        // adChannel picks which of two ad slots to load; other values load none.
        if (WifiApplication.getInstance().adChannel == 2) {
            loadAd("YOUR_AD_SLOT_ID");

        } else if (WifiApplication.getInstance().adChannel == 1) {
            loadAd("YOUR_AD_PLACEMENT_ID");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are cancelled here, or their threads would keep posting to the handler after
        // the activity is gone.
        sampleTimer.cancel();
        pingTimer.cancel();
    }

    /**
     * Maps a speed in KB per second to a needle angle in degrees, piecewise linear with wider
     * bands at higher speeds: 0–256 spans -35 to -5, 256–512 reaches 25, 512–1024 reaches 55,
     * 1024–5120 reaches 85, then 5120–10240 spans 175 to 205. Above that, and for negative input,
     * the angle is 205. Example: 768 gives -35 + 60 + 256 * 30 / 512 = 40.
     */
    public int speedToAngle(double speed) {
        int angle = -35;
        if (speed >= 0 && speed <= 256) {
            angle = (int) (-35 + speed * 30 / 256);
        } else if (speed > 256 && speed <= 512) {
            angle = (int) (-35 + 30 + (speed - 256) * 30 / 256);
        } else if (speed > 512 && speed <= 1024) {
            angle = (int) (-35 + 60 + (speed - 512) * 30 / 512);
        } else if (speed > 1024 && speed <= 1024 * 5) {
            angle = (int) (-35 + 90 + (speed - 1024) * 30 / 1024);
        } else if (speed > 1024 * 5 && speed <= 1024 * 10) {
            angle = (int) (-35 + 210 + (speed - 1024 * 5) * 30 / (1024 * 5));
        } else {
            angle = 205;
        }
        return angle;
}
}
