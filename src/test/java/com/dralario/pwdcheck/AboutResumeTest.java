/*
 * Robolectric tests for the about tab and screen, the in-app web pages, the screen shown on return
 * from the background, the online-config fetch it triggers, banner loading per channel and the
 * prompt dialog. A shadow of the banner class records which slot each load requests. The config
 * comes from a local server, or from a raw socket reached through HTTP proxy settings. tearDown
 * clears every static left behind so that tests stay independent.
 */
package com.dralario.pwdcheck;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralario.pwdcheck.activity.*;
import com.dralario.pwdcheck.fragment.*;
import com.qq.e.ads.nativ.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import onlineconfig.ConfigServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The Ads shadow replaces the banner class's constructor and loadAD for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AboutResumeTest.Ads.class, instrumentedPackages = "com.dralario.pwdcheck.activity.WifiApplication")
public class AboutResumeTest {
    /**
     * MARKET is the store link that the rate and share rows are expected to produce.
     */
    static final String PKG = "com.dralario.pwdcheck", MARKET = "market://details?id=" + PKG;
    HttpServer server;

    // records the slot each banner load asks for
    @Implements(NativeExpressAD.class)
    public static class Ads {
        /**
         * This is static so every shadow instance appends to one list in load order; tearDown
         * clears it.
         */
        static List<String> asked = new ArrayList<>();
        @RealObject NativeExpressAD real;
        String id;

        @Implementation
        protected void __constructor__(Context c, ADSize s, String id, NativeExpressAD.NativeExpressADListener l) {
            // loadAD receives only a count, so the slot id is kept from construction.
            this.id = id;
            // Runs the real constructor so the shadowed object is fully built before loadAD
            // reaches it.
            Shadow.invokeConstructor(NativeExpressAD.class, real, from(Context.class, c), from(ADSize.class, s),
                    from(String.class, id), from(NativeExpressAD.NativeExpressADListener.class, l));
        }

        @Implementation
        protected void loadAD(int n) {
            asked.add(id);
            // After recording, the real loadAD still runs.
            Shadow.directlyOn(real, NativeExpressAD.class, "loadAD", from(int.class, n));
        }
    }

    /**
     * Statics survive between tests in one JVM, so tearDown resets the server, the proxy settings,
     * the application's instance field, both handler fields and the recorded slots. Some tests
     * also call it midway to start over.
     */
    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // The field is looked up by reflection and made accessible so it can be set to null
        // whatever its access modifier.
        java.lang.reflect.Field f = WifiApplication.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        WifiMainActivity.uiHandler = null;
        FirstTabFragment.handler = null;
        Ads.asked.clear();
    }

    static WifiApplication app() { return WifiApplication.getInstance(); }

    /**
     * Runs every task already queued on the main looper, such as posted fragment switches and
     * handler messages.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String text(View v) { return ((TextView) v).getText().toString(); }

    /**
     * Pops the next recorded start, so each click's intent must be consumed before the next
     * click's.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // Checks the intent's target before building the activity from it, so a wrong screen fails
        // here.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static FragmentActivity mainTab(int tab) {
        FragmentActivity m = Robolectric.buildActivity(WifiMainActivity.class).setup().get();
        m.findViewById(tab).performClick();
        // Idling commits the tab's fragment switch before the caller looks up its views.
        idle();
        return m;
    }

    static View row(FragmentActivity m, int id) {
        // This always clicks, even when callers only need the view, such as the version text or
        // the ad container.
        View v = m.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView().findViewById(id);
        v.performClick();
        return v;
    }

    /**
     * Mode 0 is MODE_PRIVATE; the app's flags checked by these tests live in my_config.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("my_config", 0); }

    static void proxy(int port) {
        // HttpURLConnection sends plain HTTP through this host and port, so a local socket
        // receives the config request whatever its target host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    @Test
    public void aboutTabShowsVersionAndOpensItsRows() {
        FragmentActivity m = mainTab(R.id.ll_third_tab);
        assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.fl_content).isVisible());
        assertEquals("当前版本：1.0", text(row(m, R.id.version)));
        row(m, R.id.layout_rate);
        Intent i = next(m);
        assertEquals(Intent.ACTION_VIEW + MARKET, i.getAction() + i.getDataString());
        row(m, R.id.layout_share);
        i = next(m);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // The share row starts a chooser whose wrapped intent carries the message, which ends with
        // the store link.
        String msg = ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(msg, msg.startsWith("我发现了一款非常好用的WiFi密码查看器") && msg.endsWith(MARKET));
        row(m, R.id.layout_agreement);
        i = next(m);
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("用户协议http://app.example/legal/protocol.html", i.getStringExtra("title") + i.getStringExtra("url"));
        row(m, R.id.layout_privacy);
        i = next(m);
        assertEquals("隐私政策http://app.example/legal/privacy.html", i.getStringExtra("title") + i.getStringExtra("url"));
        row(m, R.id.layout_about);
        start(AboutActivity.class, next(m));
        // with no app store the rate row says so instead of crashing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an activity with no matching target fail, so the
        // rate row must handle that and show a toast.
        row(m, R.id.layout_rate);
        assertEquals("未找到应用市场", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutScreenShowsVersionChannelAndOpensBundledPages() throws Exception {
        FragmentActivity m = mainTab(R.id.ll_third_tab);
        row(m, R.id.layout_about);
        AboutActivity a = start(AboutActivity.class, next(m));
        // The version and channel are separated by two tab characters.
        assertEquals("当前版本：1.0\t\t渠道：official", text(a.findViewById(R.id.version_view)));
        a.findViewById(R.id.tv_UserAgreement).performClick();
        Intent i = next(a);
        assertEquals("用户协议file:///android_asset/protocol.html", i.getStringExtra("title") + i.getStringExtra("url"));
        a.findViewById(R.id.tv_PrivacyPolicy).performClick();
        i = next(a);
        assertEquals("隐私政策file:///android_asset/privacy.html", i.getStringExtra("title") + i.getStringExtra("url"));
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        // Reading a first byte above zero shows that each bundled page exists and is not empty.
        for (String p : new String[]{"protocol.html", "privacy.html"}) assertTrue(a.getAssets().open(p).read() > 0);
    }

    @Test
    public void webPageShowsTitleLoadsUrlFallsBackByTitleAndCloses() {
        FragmentActivity m = mainTab(R.id.ll_third_tab);
        int[] rows = {R.id.layout_agreement, R.id.layout_privacy};
        String[] titles = {"用户协议", "隐私政策"}, pages = {"protocol", "privacy"};
        // Both legal rows are checked the same way; the index pairs each row with its title and
        // page name.
        for (int k = 0; k < 2; k++) {
            row(m, rows[k]);
            WebViewActivity w = start(WebViewActivity.class, next(m));
            assertEquals(titles[k], text(w.findViewById(R.id.titleText)));
            WebView v = w.findViewById(R.id.webView);
            assertEquals("http://app.example/legal/" + pages[k] + ".html", shadowOf(v).getLastLoadedUrl());
            // Reporting error -2 for the loaded URL simulates a failed load, after which the
            // screen loads the bundled page chosen by its title.
            shadowOf(v).getWebViewClient().onReceivedError(v, -2, "offline", shadowOf(v).getLastLoadedUrl());
            assertEquals("file:///android_asset/" + pages[k] + ".html", shadowOf(v).getLastLoadedUrl());
            w.findViewById(R.id.pageBackButton).performClick();
            // The back button finishes the web screen.
            assertTrue(w.isFinishing());
        }
    }

    static Intent away(long ms, boolean agreed) {
        // Marks the agreement as given or refused and the permission request as already made. Then
        // it sends an about screen to the background for ms of simulated time and brings it back.
        // It returns the intent started on return, or null.
        prefs().edit().putBoolean("agree_agreement", agreed).putBoolean("permission_has_requested", true).commit();
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        c.pause().stop();
        // idleFor advances the main looper's clock, so the time away passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        c.restart().resume();
        Intent i = next(c.get());
        c.pause().stop();
        return i;
    }

    @Test
    public void returnAfter20sShowsResumeOrSplash() {
        // Trace: 20000 ms with agreement gives the resume screen, 25000 ms without agreement gives
        // the splash, and 19999 ms gives nothing, so the limit is 20000 ms inclusive.
        assertEquals(WifiResumeActivity.class.getName(), away(20000, true).getComponent().getClassName());
        assertEquals(WifiSplashActivity.class.getName(), away(25000, false).getComponent().getClassName());
        assertNull(away(19999, true));
        // With another about screen created and left running, even 30000 ms away starts nothing.
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertNull(away(30000, true));
    }

    void serve(String json) throws Exception {
        // The temp file is removed when the JVM exits; the started server is kept in server so
        // tearDown stops it.
        File f = File.createTempFile("conf", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        server = ConfigServer.start(f.getPath());
    }

    static String entry(String appid, String key, Object value) {
        // Strings are quoted and other values are written raw, so entry("a", "k", 1) gives
        // {"appid":"a","key":"k","value":1}.
        return "{\"appid\":\"" + appid + "\",\"key\":\"" + key + "\",\"value\":" + (value instanceof String ? "\"" + value + "\"" : value) + "}";
    }

    static ActivityController<WifiResumeActivity> resumeScreen() {
        // The intent from a 20000 ms absence with agreement targets the resume screen, as the test
        // above shows.
        return Robolectric.buildActivity(WifiResumeActivity.class, away(20000, true)).setup();
    }

    static WifiResumeActivity closed(ActivityController<WifiResumeActivity> c) throws Exception {
        // Polls up to 500 times at 20 ms, about ten seconds of real time. The real sleeps give the
        // network fetch time to finish, and each round idles the looper so its result is handled.
        for (int i = 0; i < 500 && !c.get().isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(c.get().isFinishing());
        c.pause().stop();
        return c.get();
    }

    @Test
    public void resumeAppliesThisAppsConfigThenClosesOnNoSplashAd() throws Exception {
        // Only entries for this package with the 1.0 suffix apply: the 2.0 banner type and the
        // other app's fileUrl must not show up.
        serve("[" + entry(PKG, "fileUrl", "http://c/f") + "," + entry(PKG, "shareUrl", "http://c/s") + ","
                + entry(PKG, "wifiUrl", "http://c/w") + "," + entry(PKG, "bannerType_1.0", 1) + ","
                + entry(PKG, "adType_1.0", 1) + "," + entry(PKG, "unShowAd_1.0", "huawei;xiaomi") + ","
                + entry(PKG, "needScore_1.0", "xiaomi;official") + "," + entry(PKG, "bannerType_2.0", 3) + ","
                + entry("com.example.other", "fileUrl", "http://o/f") + "]");
        WifiResumeActivity r = closed(resumeScreen());
        // wifiUrl ends up in preferences, while the other values land on the application object.
        assertEquals("http://c/f http://c/s http://c/w 1",
                app().fileUrl + " " + app().shareUrl + " " + prefs().getString("wifiUrl", null) + " " + app().adChannel);
        // The channel here is official. It is absent from the unShowAd list, so ads stay on, and
        // present in the needScore list. adType 1 leaves useTtAd false.
        assertTrue(app().showAd && !app().useTtAd && app().needScore && app().configOk);
        assertEquals(View.VISIBLE, r.findViewById(R.id.skip_view).getVisibility());
        server.stop(0);
        // With the server stopped, a second return still leaves configOk true, so a loaded config
        // is not fetched again.
        closed(resumeScreen());
        assertTrue(app().configOk); // no second fetch
    }

    @Test
    public void resumeRulesAndFailedConfig() throws Exception {
        // adType 2 switches on useTtAd and hides the skip view. A needScore list without official
        // clears a needScore that was preset to true.
        serve("[" + entry(PKG, "adType_1.0", 2) + "," + entry(PKG, "unShowAd_1.0", "huawei") + ","
                + entry(PKG, "needScore_1.0", "huawei") + "]");
        app().needScore = true;
        WifiResumeActivity r = closed(resumeScreen());
        assertTrue(app().showAd && app().useTtAd && !app().needScore && app().configOk);
        assertEquals(View.GONE, r.findViewById(R.id.skip_view).getVisibility());
        tearDown();
        // A server given a missing file leaves configOk false.
        server = ConfigServer.start("/nonexistent/conf.json");
        closed(resumeScreen());
        assertFalse(app().configOk);
        tearDown();
        server = null;
        // Port 0 picks a free port. The proxy sends the request here, so the test controls when
        // the reply comes.
        ServerSocket ss = new ServerSocket(0);
        proxy(ss.getLocalPort());
        ActivityController<WifiResumeActivity> c = resumeScreen();
        // Back pressed while the fetch is still pending must not close the resume screen.
        for (int a : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            c.get().dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(c.get().isFinishing());
        // Bounds the wait for the request, so a missing connection fails the test instead of
        // hanging it.
        ss.setSoTimeout(9000);
        try (Socket k = ss.accept()) {
            k.getInputStream().read(new byte[9999]);
            // An HTTP/1.0 reply ended by closing the socket needs no length header; its payload
            // holds only another app's entry.
            k.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"errorCode\":0,\"data\":{\"onlineconfs\":["
                    + entry("com.example.other", "fileUrl", "http://o/f") + "]}}").getBytes());
        }
        closed(c);
        // A successful fetch with no matching entries still sets configOk but leaves fileUrl
        // unset.
        assertTrue(app().configOk && app().fileUrl == null);
        ss.close();
        tearDown();
        // The socket is now closed, so this port refuses connections and the fetch fails.
        proxy(ss.getLocalPort());
        closed(resumeScreen());
        assertFalse(app().configOk);
    }

    @Test
    public void bannersAskTheChannelSlotOnlyWithAdsOn() {
        // Trace: channel 2 on the about tab asks for ABOUT_AD_SLOT_ID_2, and channel 1 on the
        // first tab asks for AD_SLOT_ID_1. The two backup screens, opened at channels 1 and 2, ask
        // for their channel ids, as the list below asserts.
        app().showAd = true;
        app().adChannel = 2;
        FragmentActivity m = mainTab(R.id.ll_third_tab);
        ViewGroup tab = (ViewGroup) row(m, R.id.container);
        app().adChannel = 1;
        m.findViewById(R.id.ll_first_tab).performClick();
        idle();
        row(m, R.id.layout_backup);
        Activity b = start(PwdBackupActivity.class, next(m));
        app().adChannel = 2;
        start(PwdBackupActivity.class, new Intent(b, PwdBackupActivity.class));
        idle();
        assertEquals(Arrays.asList("ABOUT_AD_SLOT_ID_2", "AD_SLOT_ID_1", "YOUR_AD_ID_CHANNEL_1", "YOUR_AD_ID_CHANNEL_2"), Ads.asked);
        // The sum is zero only when neither container gained a child view.
        assertEquals(0, tab.getChildCount() + ((ViewGroup) b.findViewById(R.id.container)).getChildCount());
        Ads.asked.clear();
        app().showAd = false;
        // With ads off, the same three screens request no slot at all.
        mainTab(R.id.ll_third_tab).findViewById(R.id.ll_first_tab).performClick();
        idle();
        start(PwdBackupActivity.class, new Intent(b, PwdBackupActivity.class));
        assertTrue(Ads.asked.isEmpty());
    }

    @Test
    public void promptShowsTextsAndStoresDontShowAgain() {
        FragmentActivity m = mainTab(R.id.ll_third_tab);
        BaseFragment f = (BaseFragment) m.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // The rounds use 2, 1 and then 0 check clicks. Two clicks leave the box unticked and store
        // false, and one click ticks it and stores true. The third prompt for the same key then
        // hides the box and shows the line instead.
        for (int ticks = 2; ticks >= 0; ticks--) {
            f.showPrompt("标题", "内容", "知道了", null, null, "tip_key", true);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("标题内容知道了", text(d.findViewById(R.id.alert_title)) + text(d.findViewById(R.id.alert_cancel))
                    + text(d.findViewById(R.id.alert_action)));
            View check = d.findViewById(R.id.alert_check), line = d.findViewById(R.id.alert_line);
            assertEquals(ticks > 0 ? View.VISIBLE : View.GONE, check.getVisibility());
            assertEquals(ticks > 0 ? View.GONE : View.VISIBLE, line.getVisibility());
            if (ticks == 0) return;
            for (int t = 0; t < ticks; t++) check.performClick();
            assertEquals(ticks == 1 ? R.drawable.checkbox_checked : R.drawable.checkbox_uncheck,
                    shadowOf(d.findViewById(R.id.alert_dont).getBackground()).getCreatedFromResId());
            d.findViewById(R.id.alert_action).performClick();
            // The action button dismisses the dialog, and the choice is stored under the given key
            // at that point.
            assertFalse(d.isShowing());
            assertEquals(ticks == 1, prefs().getBoolean("tip_key", false));
        }
    }
}
