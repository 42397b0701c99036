/*
 * Exercises the tools tab and the screens its rows open: traffic per app, ARP devices, installed
 * apps, password backups with their QR codes and the remote switch that hides optional rows. Each
 * test opens the tab on WifiMainActivity, clicks a row, takes the started intent and builds that
 * activity from it, then reads lists by binding adapter rows directly and flattening their
 * TextViews into "|"-ended strings. Background loads are waited for with await, which sleeps and
 * drains the main looper until a condition holds. Native graphics mode gives bitmaps real pixels,
 * which the QR decoding depends on, and static handlers and the WifiApplication instance are
 * cleared after every test.
 */
package com.dralario.pwdcheck;

import android.app.*;
import android.app.usage.NetworkStatsManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import com.dralario.pwdcheck.activity.*;
import com.dralario.pwdcheck.crypto.CipherUtil;
import com.dralario.pwdcheck.db.GenericDao;
import com.dralario.pwdcheck.fragment.FirstTabFragment;
import com.dralario.pwdcheck.model.PasswordItem;
import com.dralario.pwdcheck.util.AppUtils;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import onlineconfig.ConfigServer;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTabTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until tools() runs; open, backup and scanned create it on demand and reuse it
     * afterwards.
     */
    WifiMainActivity main;

    // LocalBroadcastManager keeps the application of the test that first asked for it
    @Before
    public void freshBroadcasts() {
        // Clears the static singleton so each test's broadcasts reach receivers of its own
        // application.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void reset() throws Exception {
        Field f = WifiApplication.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Chained assignment clears all three static handlers at once.
        WifiMainActivity.uiHandler = FirstTabFragment.handler = AppsDataActivity.refreshHandler = null;
    }

    /**
     * Polls at most 999 rounds of 10 ms, about ten seconds, and the final assertion turns a
     * timeout into a test failure.
     */
    static void await(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 999 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.getAsBoolean());
    }

    void tools() {
        main = Robolectric.buildActivity(WifiMainActivity.class).setup().get();
        // ll_first_tab is the layout that shows the tools fragment.
        main.findViewById(R.id.ll_first_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> ActivityController<T> open(int row, Class<T> c) {
        // Reuses an existing main activity so several rows can be opened from the same screen.
        if (main == null) tools();
        main.findViewById(row).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Returns the controller without creating the activity, so a test can change its context
        // before setup().
        return Robolectric.buildActivity(c, i);
    }

    /**
     * A TextView yields its text plus "|"; a group concatenates its children depth-first; any
     * other view yields "". A layout holding "总流量" and "0B" reads "总流量|0B|".
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static RecyclerView rv(Activity a) {
        // AppsDataActivity keeps its list under rv_appdata; the backup screen uses recyclerView.
        return a.findViewById(a instanceof AppsDataActivity ? R.id.rv_appdata : R.id.recyclerView);
    }

    static int count(Activity a) {
        return rv(a).getAdapter().getItemCount();
    }

    static View row(Activity a, int i) {
        // Creates and binds a fresh holder of view type 0 outside layout, so any position can be
        // read even when off screen; each call builds a new view.
        RecyclerView.ViewHolder h = rv(a).getAdapter().createViewHolder(rv(a), 0);
        rv(a).getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    static List<String> rows(Activity a, int n) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(text(row(a, i)));
        return l;
    }

    static List<Object> items(Activity a) {
        // The device and app-info screens show a ListView under R.id.list; items are read from its
        // adapter, not from views.
        ListAdapter ad = ((ListView) a.findViewById(R.id.list)).getAdapter();
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) l.add(ad.getItem(i));
        return l;
    }

    /**
     * install("a.one", 10001, false) registers a package labelled "La.one" with version "v10001"
     * and uid 10001; sys adds FLAG_SYSTEM.
     */
    void install(String pkg, int uid, boolean sys) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = "v" + uid;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.nonLocalizedLabel = "L" + pkg;
        p.applicationInfo.uid = uid;
        p.applicationInfo.flags = sys ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    void usageAccess(int m) {
        // Sets the usage-stats app-op for this app's own uid; 0 is MODE_ALLOWED and 3 is
        // MODE_DEFAULT.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), m);
    }

    boolean hide(String v) throws Exception {
        // Runs reset first so the WifiApplication created below is new and fetches the config.
        reset();
        File f = File.createTempFile("conf", ".json");
        // One config entry keyed for this app whose value is the tested string.
        Files.write(f.toPath(), ("[{\"appid\":\"com.dralario.pwdcheck\",\"key\":\"unShowAppManager_1.0\",\"value\":\"" + v + "\"}]").getBytes("UTF-8"));
        HttpServer s = ConfigServer.start(f.getPath());
        try {
            Robolectric.buildActivity(WifiResumeActivity.class).setup();
            // WifiResumeActivity triggers the fetch; the call returns only once configFetched is
            // set.
            await(() -> WifiApplication.getInstance().configFetched);
        } finally {
            s.stop(0);
            // Clears the proxy system properties so none outlives this call.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            f.delete();
        }
        return WifiApplication.getInstance().hideAppManager;
    }

    @Test
    public void rowsOpenScreensAndConfigHidesOptionalRows() throws Exception {
        open(R.id.layout_apps_data, AppsDataActivity.class);
        open(R.id.layout_devices, DevicesActivity.class);
        open(R.id.layout_apps_info, AppsInfoActivity.class);
        open(R.id.layout_backup, PwdBackupActivity.class);
        assertEquals(VISIBLE, main.findViewById(R.id.layout_optional).getVisibility());
        // The two values differ in their separator, ASCII ";" against full-width "；", and only the
        // second is expected to hide the row.
        assertFalse(hide("huawei;xiaomi"));
        assertTrue(hide("huawei；official"));
        // A new main activity is built so the tab reads the flag the last fetch set.
        tools();
        assertEquals(GONE, main.findViewById(R.id.layout_optional).getVisibility());
        assertEquals(VISIBLE, main.findViewById(R.id.layout_devices).getVisibility());
        assertEquals(VISIBLE, main.findViewById(R.id.layout_backup).getVisibility());
    }

    @Test
    public void trafficWithoutUsageAccessAsksForIt() throws Exception {
        // MODE_DEFAULT means no usage access, so the screen must ask for it.
        usageAccess(3);
        AppsDataActivity a = open(R.id.layout_apps_data, AppsDataActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Without access the summary shows the not-authorized text and an empty value.
        assertEquals("未授权，无法获取流量统计||", text(a.findViewById(R.id.ll_totalTrafficLayout)));
        TextView ok = d.findViewById(R.id.tv_permissionOK);
        assertEquals("去授权", ok.getText());
        ok.performClick();
        assertFalse(d.isShowing());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, r.intent.getAction());
        assertEquals(1111, r.requestCode);
        // Returning from settings with access still missing shows the same dialog again.
        shadowOf(a).receiveResult(r.intent, 0, null);
        assertTrue(d.isShowing());
        // A refresh without access opens a new dialog instead of reusing the old one.
        a.onRefresh();
        assertTrue(ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
        usageAccess(0);
        // Once access is allowed, the same result starts the load; no stats service is set here,
        // so the total reads 0B.
        shadowOf(a).receiveResult(r.intent, 0, null);
        await(() -> a.findViewById(R.id.tv_totaltraffic).getVisibility() == VISIBLE);
        assertEquals("总流量|0B|", text(a.findViewById(R.id.ll_totalTrafficLayout)));
    }

    @Test
    public void trafficListsNonSystemAppsByTotal() throws Exception {
        install("a.one", 10001, false);
        install("b.two", 10002, false);
        install("c.sys", 10003, true);
        usageAccess(0);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        // Fields are interface, uid, set, tag, rx bytes, rx packets, tx bytes, tx packets,
        // operations. uid 10001 receives 512 KB and sends 512 B (512.50 KB); uid 10002 receives 1
        // MB in each of sets 0 and 1 (2.00 MB); system uid 10003 gets 1 GB that must appear
        // nowhere.
        android.net.NetworkStats st = new android.net.NetworkStats(0, 4).insertEntry("w", 10001, 0, 0, 1 << 19, 1, 512, 1, 0)
                .insertEntry("w", 10002, 0, 0, 1 << 20, 1, 0, 1, 0).insertEntry("w", 10002, 1, 0, 1 << 20, 1, 0, 1, 0)
                .insertEntry("w", 10003, 0, 0, 1 << 30, 1, 0, 1, 0);
        // One proxy acts as both service and session: open* returns the proxy itself,
        // getSummaryForAllUid returns st and everything else returns null; since st is shared,
        // later insertEntry calls show up on refresh.
        InvocationHandler h = (o, m, x) -> m.getName().equals("getSummaryForAllUid") ? st : m.getName().startsWith("open") ? o : null;
        Object svc = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{INetworkStatsService.class, INetworkStatsSession.class}, h);
        ActivityController<AppsDataActivity> c = open(R.id.layout_apps_data, AppsDataActivity.class);
        ((ShadowContextImpl) Shadow.extract(c.get().getBaseContext())).setSystemService("netstats", new NetworkStatsManager(app, (INetworkStatsService) svc));
        AppsDataActivity a = c.setup().get();
        await(() -> a.findViewById(R.id.tv_totaltraffic).getVisibility() == VISIBLE);
        // Rows are ordered by total, largest first; this app's own row appears with 0B, and the
        // total 2.50MB is 2 MB + 512 KB + 512 B rounded.
        assertEquals(Arrays.asList("Lb.two|接收：2.00MB|发送：0B|2.00MB|", "La.one|接收：512.00KB|发送：512B|512.50KB|",
                "WiFi密码查看器|接收：0B|发送：0B|0B|"), rows(a, 3));
        assertEquals(3, count(a));
        assertEquals("总流量|2.50MB|", text(a.findViewById(R.id.ll_totalTrafficLayout)));
        // Adding 2 MB sent for uid 10001 makes 512 KB + 2 MB + 512 B = 2.50MB, which moves it to
        // the first row and raises the total to 4.50MB.
        st.insertEntry("w", 10001, 1, 0, 0, 1, 1 << 21, 1, 0);
        a.onRefresh();
        await(() -> a.findViewById(R.id.tv_totaltraffic).getVisibility() == VISIBLE);
        assertEquals("La.one|接收：512.00KB|发送：2.00MB|2.50MB|", rows(a, 1).get(0));
        assertEquals(3, count(a));
        assertEquals("总流量|4.50MB|", text(a.findViewById(R.id.ll_totalTrafficLayout)));
        // Without READ_PHONE_STATE a refresh shows a 0B total.
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE");
        a.onRefresh();
        await(() -> a.findViewById(R.id.tv_totaltraffic).getVisibility() == VISIBLE);
        assertEquals("总流量|0B|", text(a.findViewById(R.id.ll_totalTrafficLayout)));
    }

    @Test
    public void devicesShowArpRows() throws Exception {
        List<Object> got = items(open(R.id.layout_devices, DevicesActivity.class).setup().get());
        // The expectation is built from the host's own ARP table: the header line is skipped and
        // only rows whose flags column is not 0x0 are kept, as IP, newline, MAC.
        List<String> arp = Files.readAllLines(Paths.get("/proc/net/arp"));
        List<Object> want = new ArrayList<>();
        for (String line : arp.subList(1, arp.size())) {
            String[] t = line.trim().split("\\s+");
            if (!t[2].equals("0x0")) want.add(t[0] + "\n" + t[3]);
        }
        assertEquals(want, got);
        Path f = Files.createTempFile("arp", null);
        String head = "IP address HW type Flags HW address Mask Device\n";
        Files.write(f, head.getBytes());
        // A header-only file gives an empty list, and so does a missing file further down.
        assertTrue(DevicesActivity.readArpTable(f.toString()).isEmpty());
        Files.write(f, (head + "10.0.0.1  0x1 0x2 aa:bb:cc:dd:ee:ff * wlan0\n10.0.0.9 0x1 0x0 00:00:00:00:00:00 * wlan0\n").getBytes());
        // the incomplete row (flags 0x0, no MAC) is no device
        assertEquals(Arrays.asList("10.0.0.1\naa:bb:cc:dd:ee:ff"), DevicesActivity.readArpTable(f.toString()));
        Files.delete(f);
        assertTrue(DevicesActivity.readArpTable(f.toString()).isEmpty());
    }

    @Test
    public void appInfoListsNonSystemApps() {
        install("a.one", 10001, false);
        install("b.two", 10002, false);
        install("c.sys", 10003, true);
        // A null versionName drops the version line, giving "Lb.two\nb.two".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("b.two").versionName = null;
        List<Object> l = items(open(R.id.layout_apps_info, AppsInfoActivity.class).setup().get());
        assertEquals(3, l.size());
        // Compared as a set because the order is not fixed; the system package is left out.
        assertEquals(new HashSet<>(Arrays.asList("WiFi密码查看器\ncom.dralario.pwdcheck\n版本：1.0", "La.one\na.one\n版本：v10001", "Lb.two\nb.two")), new HashSet<>(l));
    }

    /**
     * Arguments come in ssid/password pairs; each is sent as a "pwdBackup" broadcast that stores
     * it, then the backup screen is opened and awaited until its refresh ends. With no arguments
     * it only reads what storage holds.
     */
    PwdBackupActivity backup(String... saved) throws Exception {
        if (main == null) tools();
        for (int i = 0; i < saved.length; i += 2) {
            PasswordItem p = new PasswordItem();
            p.ssid = saved[i];
            p.password = saved[i + 1];
            p.security = "WPA";
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.dralario.pwdcheck.qrCodeAction").putExtra("pwdBackup", p));
            shadowOf(Looper.getMainLooper()).idle();
        }
        PwdBackupActivity a = open(R.id.layout_backup, PwdBackupActivity.class).setup().get();
        await(() -> !((SwipeRefreshLayout) a.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return a;
    }

    @Test
    public void backupListsNewestFirstAndDeletes() throws Exception {
        assertEquals(0, count(backup()));
        // Two equal "Cafe" entries are stored separately and listed newest first.
        PwdBackupActivity a = backup("Home", "abc", "Cafe", "123", "Cafe", "123");
        String cafe = "Cafe|密码：123  加密：WPA|二维码|", home = "Home|密码：abc  加密：WPA|二维码|";
        assertEquals(Arrays.asList(cafe, cafe, home), rows(a, count(a)));
        // Clicking a row opens its options; delete asks for confirmation in a second dialog.
        row(a, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确定要删除该条备份吗？|", text(d.findViewById(R.id.dialog_message)));
        d.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Arrays.asList(cafe, home), rows(a, count(a)));
        // only one of the two equal rows left storage
        PwdBackupActivity b = backup();
        assertEquals(Arrays.asList(cafe, home), rows(b, count(b)));
    }

    /**
     * Feeds the ARGB pixels to ZXing through RGBLuminanceSource and HybridBinarizer; throws if the
     * bitmap holds no code.
     */
    static String decode(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] p = new int[w * h];
        b.getPixels(p, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, p)))).getText();
    }

    @Test
    public void backupQrCodesCopyAndSave() throws Exception {
        PwdBackupActivity a = backup("Home", "abc");
        View r = row(a, 0);
        // Iterations 0–3 pick these options from the row dialog; iteration 4 taps the row's own QR
        // view.
        int[] opts = {R.id.btn_content, R.id.btn_encrypt, R.id.btn_detail, R.id.btn_update};
        String t3 = "WIFI:T:WPA;P:\"abc\";S:Home;", h1 = "需要用WiFi密码查看进行扫码连接|", h3 = "供小米或者魅族手机扫码连接|";
        // Iterations 0 and 4 must give the app's encrypted payload of t3, the others plain text;
        // note only the second form puts S before P.
        String[] want = {t3, "WIFI:T:WPA;S:Home;P:abc;;", t3, t3, t3};
        String[] hint = {h1, "仅供华为手机扫码连接|", h3, h3, h1};
        Dialog q = null;
        String s = null;
        byte[] b;
        for (int i = 0; i < 5; i++) {
            if (i < 4) {
                r.performClick();
                Dialog o = ShadowDialog.getLatestDialog();
                assertEquals("Home|", text(o.findViewById(R.id.girl_name)));
                o.findViewById(opts[i]).performClick();
                assertFalse(o.isShowing());
            } else r.findViewById(R.id.tv_qr).performClick();
            q = ShadowDialog.getLatestDialog();
            assertTrue(q.isShowing());
            assertEquals(hint[i], text(q.findViewById(R.id.hint)));
            s = decode(((BitmapDrawable) ((ImageView) q.findViewById(R.id.imv_qr)).getDrawable()).getBitmap());
            // i % 4 == 0 selects iterations 0 and 4, the encrypted ones.
            if (i % 4 == 0) {
                assertTrue(s.startsWith("pwdcheck-WiFi:"));
                // After the 14-character "pwdcheck-WiFi:" prefix comes Base64 whose first 16 bytes
                // are the CBC IV and the rest the ciphertext.
                b = Base64.decode(s.substring(14), 0);
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, CipherUtil.deriveKey("YOUR_KEY", "uJBkczcvLOrAeMdpk+AK3A"), new IvParameterSpec(b, 0, 16));
                assertEquals(want[i], new String(c.doFinal(b, 16, b.length - 16), "UTF-8"));
            } else assertEquals(want[i], s);
        }
        // Saves the last QR shown; the save directory must then hold exactly one .jpg that decodes
        // to the same text.
        q.findViewById(R.id.btn_save).performClick();
        File[] saved = new File(AppUtils.getSaveDir()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(s, decode(BitmapFactory.decodeByteArray(b = Files.readAllBytes(saved[0].toPath()), 0, b.length)));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        r.performClick();
        // btn_ssid puts the password, not the network name, on the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ssid).performClick();
        assertEquals("abc", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    // the camera scanner hands back text as its result
    void scanned(String text) {
        // Camera and storage are granted so tapping scan starts the scanner at once instead of
        // asking.
        if (main == null) tools();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        main.findViewById(R.id.iv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // Drops other queued launches so the next test step reads a clean queue.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result_string", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appQrCodeScannedBackShowsWifiInfoAndIsSaved() throws Exception {
        // A password holding a quote and a semicolon checks that both survive the QR round trip.
        PwdBackupActivity a = backup("Home", "a\"b;c");
        row(a, 0).findViewById(R.id.tv_qr).performClick();
        scanned(decode(((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imv_qr)).getDrawable()).getBitmap()));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("WiFi信息|", text(d.findViewById(R.id.tv_dialog_title)));
        assertEquals("热点名称:Home\n热点密码:a\"b;c\n加密类型:WPA\n已将该热点信息保存到密码管理|", text(d.findViewById(R.id.tv_dialog_content)));
        String home = "Home|密码：a\"b;c  加密：WPA|二维码|";
        PwdBackupActivity b = backup();
        // Scanning stores the entry again, so two equal rows result.
        assertEquals(Arrays.asList(home, home), rows(b, count(b)));
    }

    @Test
    public void damagedAppQrCodeShowsTipAndSavesNothing() throws Exception {
        // too short to hold an IV; decrypted, but no WiFi entry of the app's format
        String other = CipherUtil.encrypt(CipherUtil.deriveKey(CipherUtil.QR_KEY, CipherUtil.QR_SALT), "WIFI:T:WPA;S:Home;P:abc;;");
        // Each payload must show the cannot-recognize message and leave storage empty.
        for (String payload : new String[]{"abc", other}) {
            scanned("pwdcheck-WiFi:" + payload);
            assertEquals("无法识别该二维码|", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)));
            assertEquals(0, count(backup()));
        }
    }
}
