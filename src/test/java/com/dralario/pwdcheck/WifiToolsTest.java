/*
 * Robolectric tests that drive the app's WiFi screens from end to end: the security checker, the
 * signal monitor and the speed test. Each test first fakes the device state: a saved network and
 * connection via connect, a connected network via wifiConnected, scan results, permissions,
 * shadowed TrafficStats, or a local config server. It then opens a screen, often by clicking a row
 * of the main activity, and polls with until, which idles the main looper, until the UI settles.
 * Every activity built through start is recorded. tearDown destroys those activities and resets
 * the statics, proxy properties and shadow settings that would otherwise leak into the next test.
 */
package com.dralario.pwdcheck;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.dralario.pwdcheck.activity.SpeedTestActivity;
import com.dralario.pwdcheck.activity.WifiApplication;
import com.dralario.pwdcheck.activity.WifiCheckerActivity;
import com.dralario.pwdcheck.activity.WifiMainActivity;
import com.dralario.pwdcheck.activity.WifiQualityActivity;
import com.dralario.pwdcheck.fragment.FirstTabFragment;
import com.dralario.pwdcheck.myview.SpringProgressView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import onlineconfig.ConfigServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiToolsTest {
    /**
     * The two location permissions. open grants them and one test denies them, and the monitor's
     * permission button must request both.
     */
    static final String[] LOC = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * RISK is the checker's risky verdict text. APP is the appid that cfg writes into config
     * entries. ConfigServer returns only entries whose appid matches the request, so a fileUrl
     * only arrives if the app sends this appid.
     */
    static final String RISK = "可能存在风险，请谨慎使用", APP = "com.dralario.pwdcheck";
    /**
     * Holds the JSON files written by data; JUnit deletes them after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * One WifiManager whose shadow every test configures; the screens under test get the same
     * service from the application.
     */
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Every controller built by start, in build order. Removing one, as the last test does, keeps
     * tearDown from destroying it a second time.
     */
    List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The WifiMainActivity built by open; the signal test sends its WiFi-off broadcast through it.
     */
    Activity main;
    /**
     * Kept in a field so tearDown stops it even when a test fails midway.
     */
    HttpServer server;

    @After public void tearDown() throws Exception {
        // Takes each recorded screen down through pause, stop and destroy.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        if (server != null) server.stop(0);
        // ConfigServer.start sets these. Without clearing them, later tests would send their HTTP
        // through a proxy that has already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A static shadow setting that the signal test changes; it is put back to 1f so other
        // tests see full signal.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // Undoes the inline executor that speedTestNeedsWifiAndAGoodConfig installs.
        ShadowPausedAsyncTask.reset();
        // WifiApplication keeps a static instance, and the speed tests assert on its fileUrl. It
        // is nulled by reflection so a URL fetched in one test can't satisfy the next.
        Field f = WifiApplication.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Static handler fields outlive their activities. Clearing them keeps one test's handlers
        // from being reached in the next.
        WifiQualityActivity.mainHandler = null;
        WifiMainActivity.uiHandler = null;
        FirstTabFragment.handler = null;
    }

    <T extends Activity> T start(Class<T> c, Intent i) {
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // views can be clicked and read at once.
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        started.add(ac);
        return ac.get();
    }

    // clicks the WiFi tab's row, returns the Intent it started
    Intent open(int row) {
        // Granted before the main screen is built, so it starts with location permission in place.
        shadowOf(app).grantPermissions(LOC);
        main = start(WifiMainActivity.class, null);
        main.findViewById(row).performClick();
        // The intent the click asked to start, or null if it started nothing. Robolectric records
        // it but doesn't launch it, so callers pass it to start themselves.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Saves a network with the given key management and makes it the current connection. The
     * connection info carries the id returned by addNetwork, which links the connection to the
     * saved WifiConfiguration and its key management.
     */
    void connect(int keyMgmt) {
        WifiConfiguration c = new WifiConfiguration();
        // Saved configurations hold the SSID in quotes, while the WifiInfo gets the bare name. The
        // checker is expected to show "Home".
        c.SSID = "\"Home\"";
        c.allowedKeyManagement.set(keyMgmt);
        WifiInfo i = ShadowWifiInfo.newInstance();
        shadowOf(i).setSSID("Home");
        shadowOf(i).setNetworkId(wm.addNetwork(c));
        shadowOf(wm).setConnectionInfo(i);
    }

    void wifiConnected() {
        // Type 1 is ConnectivityManager.TYPE_WIFI; the last two arguments mark the network as
        // available and connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(1,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
    }

    static String cfg(String file) {
        return "[{\"appid\":\"" + APP + "\",\"key\":\"fileUrl\",\"value\":\"http://config.example/" + file + "\"}]";
    }

    /**
     * Writes the JSON to a fresh temporary file and returns its path, the form ConfigServer.start
     * and lookupMacInArp take.
     */
    String data(String json) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        return f.getPath();
    }

    /**
     * Each round checks the condition first, so a condition already true returns without idling.
     * Otherwise it fails once 30 s have passed, runs all work posted to the main looper, and
     * sleeps 20 ms so background threads can progress.
     */
    static void until(BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !c.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Swallows the interruption so it can be called inside an HttpHandler lambda, whose handle
     * declares only IOException.
     */
    static void nap(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int icon(Activity a, int id) {
        // The drawable resource the view's background was inflated from; the view must already
        // have a background.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * A scan result with only SSID and RSSI set, all the monitor reads in these tests.
     */
    static ScanResult scan(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        return r;
    }

    /**
     * The checker's step icons, in the order they must finish.
     */
    static final int[] STEPS = {R.id.ping_icon, R.id.gateway_icon, R.id.dns_icon, R.id.pause_icon_two, R.id.password_icon, R.id.final_icon};
    /**
     * The only two end states a step icon may show.
     */
    static final int OK = R.drawable.safe_status_ok, WARN = R.drawable.safe_status_warning;

    // runs the checker to its verdict, checking each step starts only after the one before ended
    Activity runChecker() throws Exception {
        // Opening through the main screen's row passes whatever extras that screen puts in its
        // intent.
        Activity a = start(WifiCheckerActivity.class, open(R.id.layout_check));
        assertEquals("Home", text(a, R.id.wifiName));
        // Each poll checks order. If step i is visible, step i-1 must already have a background,
        // meaning it finished first. Polling stops when the result text no longer starts with the
        // in-progress prefix 正在.
        until(() -> {
            for (int i = 1; i < 6; i++)
                if (a.findViewById(STEPS[i]).getVisibility() == View.VISIBLE)
                    assertNotNull(a.findViewById(STEPS[i - 1]).getBackground());
            return !text(a, R.id.result_text).startsWith("正在");
        });
        // Once there is a verdict, every step must be shown and have ended as OK or WARN.
        for (int id : STEPS) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
            assertTrue(icon(a, id) == OK || icon(a, id) == WARN);
        }
        return a;
    }

    @Test public void securityCheckOfOpenNetworkWarns() throws Exception {
        connect(WifiConfiguration.KeyMgmt.NONE);
        Activity a = runChecker();
        assertEquals(WARN, icon(a, R.id.password_icon));
        // ping_icon is left out because its result depends on network access.
        for (int id : new int[]{R.id.gateway_icon, R.id.dns_icon, R.id.pause_icon_two, R.id.final_icon})
            assertEquals(OK, icon(a, id));
        assertEquals(RISK, text(a, R.id.result_text));
    }

    // a WifiManager whose saved networks can't be read (WiFi off, no permission)
    @Implements(WifiManager.class)
    public static class NoSavedNetworks extends ShadowWifiManager {
        /**
         * Returns null, as a WifiManager does when it can't read its saved networks.
         */
        @Implementation protected List<WifiConfiguration> getConfiguredNetworks() { return null; }
    }

    /**
     * With no saved list the checker can't learn the key management, and the password step passes
     * instead of warning.
     */
    @Config(shadows = NoSavedNetworks.class)
    @Test public void securityCheckWithoutSavedNetworkListPasses() throws Exception {
        connect(WifiConfiguration.KeyMgmt.NONE);
        assertEquals(OK, icon(runChecker(), R.id.password_icon));
    }

    @Test public void securityCheckOfWpaPassesAndArpLookup() throws Exception {
        connect(WifiConfiguration.KeyMgmt.WPA_PSK);
        Activity a = runChecker();
        assertEquals(OK, icon(a, R.id.password_icon));
        // ping warns without network (CI), then the verdict is risky
        assertEquals(icon(a, R.id.ping_icon) == OK ? "热点安全,请放心使用" : RISK, text(a, R.id.result_text));

        String arp = data("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "192.168.1.100    0x1         0x2         11:22:33:44:55:66     *        wlan0\n"
                + "192.168.1.1      0x1         0x2         aa:bb:cc:dd:ee:ff     *        wlan0\n"
                + "192.168.1.5      0x1         0x0         incomplete            *        wlan0\n");
        assertEquals("aa:bb:cc:dd:ee:ff", WifiCheckerActivity.lookupMacInArp(arp, "192.168.1.1"));
        assertEquals("", WifiCheckerActivity.lookupMacInArp(arp, "192.168.1.10"));
        assertEquals("", WifiCheckerActivity.lookupMacInArp(arp, "192.168.1.5"));
        assertEquals("", WifiCheckerActivity.lookupMacInArp(arp + "-none", "192.168.1.1"));
    }

    float bar(Activity a) throws Exception {
        // Reads the progress view's private currentCount, the value the signal bar holds.
        Field f = SpringProgressView.class.getDeclaredField("currentCount");
        f.setAccessible(true);
        return f.getFloat(a.findViewById(R.id.signal_progress));
    }

    @Test public void signalMonitorShowsRefreshesCyclesAndStopsWhenWifiGoesOff() throws Exception {
        connect(WifiConfiguration.KeyMgmt.WPA_PSK);
        // "Home" is the connected network and "Cafe" is the only other entry, so next and prev
        // have two entries to cycle through.
        shadowOf(wm).setScanResults(Arrays.asList(scan("Home", -40), scan("Cafe", -80)));
        // Robolectric's calculateSignalLevel ignores the RSSI: level = percent * 99
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        Activity a = start(WifiQualityActivity.class, open(R.id.layout_quality));
        // 0.5 × 99 = 49.5, shown as 49, so the value is truncated rather than rounded.
        until(() -> text(a, R.id.strength_text).equals("信号强度值：49"));
        assertEquals("Home", text(a, R.id.ssid_text));
        assertEquals(49f, bar(a), 0);
        // Only the shadow level changes here, with no broadcast. Reaching 79 (0.8 × 99 = 79.2)
        // shows that the screen re-reads the level by itself.
        ShadowWifiManager.setSignalLevelInPercent(0.8f);
        until(() -> text(a, R.id.strength_text).equals("信号强度值：79"));
        assertEquals(79f, bar(a), 0);

        View next = a.findViewById(R.id.btn_next), prev = a.findViewById(R.id.btn_prev);
        // From Home, next goes to Cafe, and next again wraps back to Home. prev from Home wraps to
        // the end of the list, which is Cafe.
        next.performClick();
        assertEquals("Cafe", text(a, R.id.ssid_text));
        next.performClick();
        assertEquals("Home", text(a, R.id.ssid_text));
        prev.performClick();
        assertEquals("Cafe", text(a, R.id.ssid_text));

        // The state-change broadcast is sent by hand so the screen's receiver hears that WiFi went
        // off.
        wm.setWifiEnabled(false);
        main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        until(() -> text(a, R.id.ssid_text).equals("Wifi没有打开"));
        // Waiting and idling again after the text changes makes sure no late refresh puts the
        // signal back.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("Wifi没有打开", text(a, R.id.ssid_text));
        assertEquals("", text(a, R.id.strength_text));
        assertEquals(0f, bar(a), 0);
    }

    Activity quality() {
        // Opens the monitor directly with the ssid extra "Home", without going through the main
        // screen.
        return start(WifiQualityActivity.class, new Intent(app, WifiQualityActivity.class).putExtra("ssid", "Home"));
    }

    @Test public void signalMonitorWithoutResultsPermissionOrWifi() {
        shadowOf(app).grantPermissions(LOC);
        // an SSID not among the results: prev wraps onto the one result there is
        shadowOf(wm).setScanResults(Arrays.asList(scan("Cafe", -80)));
        Activity a = quality();
        a.findViewById(R.id.btn_prev).performClick();
        assertEquals("Cafe", text(a, R.id.ssid_text));

        // An empty scan list hides the list and shows the no-WiFi hint.
        shadowOf(wm).setScanResults(new ArrayList<>());
        a = quality();
        assertEquals("附近无WiFi", text(a, R.id.hint_text));
        assertEquals(View.GONE, a.findViewById(R.id.wifi_list_scroll).getVisibility());

        // Without location permission the hint asks for it. The button must request both LOC
        // permissions.
        shadowOf(app).denyPermissions(LOC);
        a = quality();
        assertEquals("需要地理位置权限才能获取WiFi列表", text(a, R.id.hint_text));
        assertEquals("开启权限", text(a, R.id.permission_btn));
        a.findViewById(R.id.permission_btn).performClick();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(LOC)));

        // Permission is still denied here, yet the WiFi-off hint wins, so WiFi state is checked
        // before permission.
        wm.setWifiEnabled(false);
        a = quality();
        assertEquals("WiFi已关闭，无法载入附近的热点", text(a, R.id.hint_text));
        assertEquals("开启WiFi", text(a, R.id.permission_btn));
        a.findViewById(R.id.permission_btn).performClick();
        assertTrue(wm.isWifiEnabled());
    }

    // the bytes the device has received, moved by the test
    @Implements(TrafficStats.class)
    public static class Traffic {
        /**
         * Written by the test thread and read by the app's sampling threads. Both methods return
         * it, so a speed is the difference between two samples.
         */
        static volatile long rx;
        @Implementation protected static long getUidRxBytes(int uid) { return rx; }
        @Implementation protected static long getTotalRxBytes() { return rx; }
    }

    /**
     * Clicks start, then runs main-looper tasks one at a time, at most 9, until the button shows
     * the stop text. Running one task at a time stops at the running state instead of idling
     * through later posted work.
     */
    void running(TextView b) {
        b.performClick();
        for (int i = 0; i < 9 && !b.getText().toString().equals("停止测速"); i++) shadowOf(getMainLooper()).runOneTask();
        assertEquals("停止测速", b.getText().toString());
    }

    @Config(shadows = Traffic.class)
    @Test public void speedTestFetchesConfigThenDownloadsAndShowsResults() throws Exception {
        // Required: the next test shows that without a WiFi connection no config is fetched.
        wifiConnected();
        // The entry's fileUrl points at /slow.bin, which is served by the handler below.
        server = ConfigServer.start(data(cfg("slow.bin")));
        // a download over 3 s, so the 1 s speed sample and the 3 s ping come while it runs
        server.createContext("/slow.bin", x -> {
            nap(100);
            // Declares 3 << 20 = 3145728 bytes. It sends 2 MiB at once, then the last 1 MiB after
            // 3.2 s.
            x.sendResponseHeaders(200, 3 << 20);
            OutputStream o = x.getResponseBody();
            o.write(new byte[2 << 20]);
            o.flush();
            nap(3200);
            o.write(new byte[1 << 20]);
            o.close();
        });
        SpeedTestActivity a = start(SpeedTestActivity.class, open(R.id.layout_speed));
        TextView b = a.findViewById(R.id.startButton);
        // The first click only fetches the config: fileUrl gets set while the button still says
        // start.
        b.performClick();
        until(() -> WifiApplication.getInstance().fileUrl != null);
        assertEquals("http://config.example/slow.bin", WifiApplication.getInstance().fileUrl);
        assertEquals("开始测速", b.getText().toString());

        running(b);
        // Counted while the download runs, so speed samples see 3 MiB of traffic and the peak
        // reads in mb/s.
        Traffic.rx += 3 << 20;
        until(() -> b.getText().toString().equals("开始测速"));
        assertTrue(text(a, R.id.peakSpeed).matches("\\d+\\.\\d+mb/s"));
        assertNotEquals("0.0kb/s", text(a, R.id.avgSpeed));
        // a next run counts from its own start, not from the last sample of the run before
        Traffic.rx += 50 << 20;
        // The 50 MiB was added before this run, so the average starts at 0kb/s. With no traffic
        // during the run it ends at 0.0kb/s.
        running(b);
        assertEquals("0kb/s", text(a, R.id.avgSpeed));
        until(() -> b.getText().toString().equals("开始测速"));
        assertEquals("0.0kb/s", text(a, R.id.avgSpeed));
        // without network the ping fails and shows -1ms
        until(() -> text(a, R.id.pingText).matches("-?\\d+ms"));
    }

    @Test public void speedTestNeedsWifiAndAGoodConfig() throws Exception {
        // AsyncTask work runs inline on the calling thread, so each idle below finishes a whole
        // config fetch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = ConfigServer.start(data(cfg("speedtest.bin")));
        SpeedTestActivity a = start(SpeedTestActivity.class, null);
        TextView b = a.findViewById(R.id.startButton);
        // No WiFi connection is set yet, so the click fetches nothing and the button stays on
        // start.
        b.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(WifiApplication.getInstance().fileUrl);
        assertEquals("开始测速", b.getText().toString());

        wifiConnected();
        server.removeContext("/Television/index.php");
        // A valid entry list with errorCode 2 must still leave fileUrl null, so the app rejects a
        // reply with errorCode 2.
        server.createContext("/Television/index.php", x -> {
            byte[] r = ("{\"errorCode\":2,\"data\":{\"onlineconfs\":" + cfg("speedtest.bin") + "}}").getBytes("UTF-8");
            x.sendResponseHeaders(200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        b.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(WifiApplication.getInstance().fileUrl);
        // With the server stopped the request fails, and fileUrl stays null.
        server.stop(0);
        b.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(WifiApplication.getInstance().fileUrl);

        // Worked values of the dial angle: 0 → -35, 256 → -5, 3072 → 115, 10240 → 205. 20000 gives
        // the same 205 as 10240, so the angle is capped.
        assertEquals(-35, a.speedToAngle(0));
        assertEquals(-5, a.speedToAngle(256));
        assertEquals(115, a.speedToAngle(3072));
        assertEquals(205, a.speedToAngle(10240));
        assertEquals(205, a.speedToAngle(20000));

        // leaving the screen stops its timers: nothing is posted to it any more
        started.remove(0).pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        Thread.sleep(1500);
        assertTrue(shadowOf(getMainLooper()).isIdle());
    }
}
