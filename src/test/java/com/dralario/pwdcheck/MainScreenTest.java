/*
 * Drives the main screen of WifiMainActivity under Robolectric: tab switching, the WiFi switch, QR
 * scanning by camera and from a picture, the local QR broadcasts, the connect message and the
 * back-key exit dialogs. Each test calls start() first, acts through clicks, broadcasts or handler
 * messages, then drains the main looper with idle() so posted work has run before anything is
 * asserted. The dialog helpers always read the most recently shown dialog, so their results depend
 * on the order in which dialogs open. Static handlers, the LocalBroadcastManager singleton and the
 * WifiApplication instance are cleared around each test because they outlive a single activity.
 */
package com.dralario.pwdcheck;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dralario.pwdcheck.activity.*;
import com.dralario.pwdcheck.db.GenericDao;
import com.dralario.pwdcheck.fragment.*;
import com.dralario.pwdcheck.model.*;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.*;
import static android.net.wifi.WifiManager.*;
import static android.provider.MediaStore.Images.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Built once per test instance; wm is the shadowed WifiManager whose enabled state and saved
     * networks the tests inspect.
     */
    Application app = RuntimeEnvironment.getApplication();
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Set only by start(); every helper that reads views dereferences it, so start() must run
     * before them.
     */
    WifiMainActivity a;

    @Before
    public void setUp() {
        // Clears a static handler that a previous test's activity may have left behind.
        WifiQualityActivity.mainHandler = null;
        // LocalBroadcastManager keeps the application of the test that first asked for it
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Only location is granted by default; camera and storage stay ungranted until a test
        // calls grantAll, so the permission paths can be tested both ways.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        WifiMainActivity.uiHandler = null;
        FirstTabFragment.handler = null;
        // Reflection clears the private static instance, so flags set through getInstance() in one
        // test, such as marketEnabled or exitAdEnabled, are not read back from the same object in
        // the next.
        Field f = WifiApplication.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    void start() {
        // setup() drives create, start and resume and makes the activity visible, so fragments and
        // receivers exist when the test body runs.
        a = Robolectric.buildActivity(WifiMainActivity.class, new Intent(app, WifiMainActivity.class)).setup().get();
    }

    void idle() {
        // Runs every task queued on the main looper; clicks, results and broadcasts post work
        // whose effects would otherwise not yet be visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    void grantAll() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
    }

    /**
     * Process-wide latest dialog; tap, text and shown all go through it, so a newer dialog
     * silently replaces the one a test meant.
     */
    Dialog dlg() {
        return ShadowDialog.getLatestDialog();
    }

    void tap(int id) {
        dlg().findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) dlg().findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return dlg().findViewById(id).getVisibility();
    }

    String wifiName() {
        return ((TextView) a.findViewById(R.id.tv_wifi_name)).getText().toString();
    }

    String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Pops one entry off the started-activity queue and checks its class, so each call consumes
     * exactly one launch.
     */
    Intent started(Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Same as started, but for launches made for a result; the request code must match.
     */
    IntentForResult forResult(int code) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        return r;
    }

    /**
     * Delivers RESULT_OK for the recorded intent; keeping r lets a test deliver a second result to
     * the same request.
     */
    void result(IntentForResult r, Intent data) {
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * Reports request 111 as finished with empty arrays, so the outcome the test expects follows
     * from the permissions granted or denied on the shadow application beforehand.
     */
    void permResult() {
        a.onRequestPermissionsResult(111, new String[0], new int[0]);
        idle();
    }

    void wifiState(int s) {
        // Sent as an ordinary system broadcast so the receiver the activity registered for WiFi
        // state changes gets it.
        app.sendBroadcast(new Intent(WIFI_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, s));
        idle();
    }

    void qr(String key, Serializable v) {
        // The extra key selects the payload kind: "pwdBackup" carries a PasswordItem and
        // "errorInfo" an ErrorInfo.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dralario.pwdcheck.qrCodeAction").putExtra(key, v));
        idle();
    }

    /**
     * Fills only ssid, password and security; other PasswordItem fields keep their defaults.
     */
    static PasswordItem item(String ssid, String pwd, String type) {
        PasswordItem p = new PasswordItem();
        p.ssid = ssid;
        p.password = pwd;
        p.security = type;
        return p;
    }

    @Test
    public void tabsShowTheirFragmentAloneAndLightTheirIcon() {
        start();
        // Each row holds the layout to click, the icon view, the label view and the drawable
        // expected on the icon when that tab is selected; ids are paired as the layout uses them,
        // e.g. row 0 clicks ll_second_tab and checks tv_third_tab.
        int[][] tabs = {{R.id.ll_second_tab, R.id.btn_first_tab, R.id.tv_third_tab, R.drawable.tab_wifi_selected},
                {R.id.ll_first_tab, R.id.btn_second_tab, R.id.tv_second_tab, R.drawable.tab_tools_selected},
                {R.id.ll_third_tab, R.id.btn_third_tab, R.id.tv_first_tab, R.drawable.tab_about_selected}};
        Class<?>[] frags = {FirstTabFragment.class, ToolsFragment.class, AboutFragment.class};
        int accent = a.getResources().getColor(R.color.colorTextAccent);
        // Visiting 1, 2 and then 0 proves the first tab is shown again after switching away from
        // it.
        for (int i : new int[]{1, 2, 0}) {
            click(tabs[i][0]);
            List<Class<?>> visible = new ArrayList<>();
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (f.isVisible()) visible.add(f.getClass());
            // Exactly one fragment may be visible, and it must be the class for the clicked tab.
            assertEquals(Arrays.asList(frags[i]), visible);
            for (int j = 0; j < 3; j++) {
                View icon = a.findViewById(tabs[j][1]);
                // An unselected icon must use the resource id one below the selected drawable,
                // e.g. tab_wifi_selected - 1 whenever i != j.
                assertEquals(tabs[j][3] - (i == j ? 0 : 1), shadowOf(icon.getBackground()).getCreatedFromResId());
                // Only the selected tab's label uses the accent colour.
                assertEquals(i == j, ((TextView) a.findViewById(tabs[j][2])).getCurrentTextColor() == accent);
            }
        }
    }

    @Test
    public void wifiSwitchTurnsWifiOffAndOnAndFollowsTheState() {
        start();
        CheckBox cb = a.findViewById(R.id.cb_hint);
        assertTrue(cb.isChecked());
        // Each click toggles both the box and the WifiManager state.
        cb.performClick();
        assertFalse(wm.isWifiEnabled());
        cb.performClick();
        assertTrue(wm.isWifiEnabled());
        // moved from outside: the switch follows without switching WiFi itself
        wifiState(WIFI_STATE_DISABLED);
        assertFalse(cb.isChecked());
        assertTrue(wm.isWifiEnabled());
        // WiFi is turned off directly and then an ENABLED broadcast is sent, showing the box
        // follows the broadcast, not the manager's actual state.
        wm.setWifiEnabled(false);
        wifiState(WIFI_STATE_ENABLED);
        assertTrue(cb.isChecked());
        assertFalse(wm.isWifiEnabled());
    }

    @Test
    public void cameraScanAsksPermissionsAndShowsResult() {
        start();
        click(R.id.iv_scan);
        // Tapping scan with camera ungranted asks for permissions under code 111, CAMERA among
        // them.
        assertEquals(111, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(CAMERA));
        // Discards any launch recorded by the click so later queue reads see only what the
        // permission result starts.
        shadowOf(a).getNextStartedActivity();
        grantAll();
        permResult();
        IntentForResult scan = forResult(111);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner returns its decoded text in the "result_string" extra; non-empty text opens
        // the result dialog.
        result(scan, new Intent().putExtra("result_string", "hello 123"));
        assertEquals("扫描结果", text(R.id.tv_dialog_title));
        assertEquals("hello 123", text(R.id.tv_dialog_content));
        tap(R.id.tv_copy);
        assertEquals("hello 123", clip());
        assertFalse(dlg().isShowing());
        // An empty string reuses the same request and yields a failure toast instead of a dialog.
        result(scan, new Intent().putExtra("result_string", ""));
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());
        // camera denied: no scanner
        shadowOf(app).denyPermissions(CAMERA);
        click(R.id.iv_scan);
        shadowOf(a).getNextStartedActivity();
        permResult();
        // With camera denied the permission result launches nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void qrFromPictureIsDecoded() throws Exception {
        grantAll();
        start();
        click(R.id.layout_qr_picture);
        // Request code 1114; the launched intent carries the actual pick request in EXTRA_INTENT.
        IntentForResult pick = forResult(1114);
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, inner.getAction());
        assertEquals(EXTERNAL_CONTENT_URI, inner.getData());
        // CodeUtils.createImage encodes the text as a 300×300 QR bitmap; the blank bitmap below
        // holds no code and gives the failure toast.
        picked(pick, CodeUtils.createImage("hello 123", 300, 300, null));
        assertEquals("hello 123", text(R.id.tv_dialog_content));
        picked(pick, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Inserts a media row, reads back its DATA path, writes the bitmap there as PNG and returns
     * the row's URI as the pick result; mkdirs is needed because the sandbox directory may not
     * exist yet.
     */
    void picked(IntentForResult pick, Bitmap b) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(DISPLAY_NAME, "pic.png");
        Uri u = app.getContentResolver().insert(EXTERNAL_CONTENT_URI, cv);
        Cursor c = app.getContentResolver().query(u, new String[]{DATA}, null, null, null);
        c.moveToFirst();
        File f = new File(c.getString(0));
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        result(pick, new Intent().setData(u));
    }

    @Test
    public void wifiInfoBroadcastShowsSavesAndCopies() {
        start();
        // The broadcast both shows the dialog and stores the item; get(0) relies on the table
        // being empty at test start.
        qr("pwdBackup", item("Cafe", "secret", "WPA"));
        assertEquals("WiFi信息", text(R.id.tv_dialog_title));
        String s = text(R.id.tv_dialog_content);
        assertTrue(s.contains("Cafe") && s.contains("secret") && s.contains("WPA"));
        PasswordItem saved = new GenericDao<PasswordItem>(app).findAll(PasswordItem.class).get(0);
        assertEquals(Arrays.asList("Cafe", "secret", "WPA"), Arrays.asList(saved.ssid, saved.password, saved.security));
        // The market row stays hidden while marketEnabled is false.
        assertEquals(View.GONE, shown(R.id.ll_save_market));
        tap(R.id.tv_copy);
        // Copy puts only the password on the clipboard.
        assertEquals("secret", clip());
        // market row: only with marketEnabled, hidden for good once tapped
        WifiApplication.getInstance().marketEnabled = true;
        qr("pwdBackup", item("Cafe", "secret", "WPA"));
        assertEquals(View.VISIBLE, shown(R.id.ll_save_market));
        // After one tap the row stays hidden on the next broadcast although marketEnabled is still
        // true.
        tap(R.id.tv_save_to_market);
        qr("pwdBackup", item("Cafe", "secret", "WPA"));
        assertEquals(View.GONE, shown(R.id.ll_save_market));
    }

    @Test
    public void errorBroadcastsShowTipAndVersionTooLowScansAgain() {
        grantAll();
        start();
        // Code 2 only shows the message; confirming closes it and launches nothing.
        qr("errorInfo", new ErrorInfo(2, "服务繁忙"));
        assertEquals("服务繁忙", text(R.id.dialog_message));
        tap(R.id.btn_confirm);
        assertFalse(dlg().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Code 1 also stores a flag and the tip text in "my_config", and confirming starts the
        // scanner under request 111; grantAll at the top lets it start without a permission
        // prompt.
        qr("errorInfo", new ErrorInfo(1, "版本过低"));
        assertEquals("版本过低", text(R.id.dialog_message));
        assertTrue(a.getSharedPreferences("my_config", 0).getBoolean("versionTooLow", false));
        assertEquals("版本过低", a.getSharedPreferences("my_config", 0).getString("versionTooLowTip", null));
        tap(R.id.btn_confirm);
        assertEquals(CaptureActivity.class.getName(), forResult(111).intent.getComponent().getClassName());
    }

    WifiConfiguration connect(PasswordItem p) {
        // Message 9 with a PasswordItem goes to the static handler the fragment set during
        // start().
        FirstTabFragment.handler.obtainMessage(9, p).sendToTarget();
        idle();
        // The pair holds the network id and the disableOthers flag last passed to enableNetwork;
        // the flag must be true.
        Pair<Integer, Boolean> e = shadowOf(wm).getLastEnabledNetwork();
        assertTrue(e.second);
        WifiConfiguration c = shadowOf(wm).getWifiConfiguration(e.first);
        // The SSID is stored wrapped in double quotes, as WifiConfiguration expects for plain-text
        // names.
        assertEquals("\"" + p.ssid + "\"", c.SSID);
        return c;
    }

    @Test
    public void connectMessageJoinsWpaAndOpenNetworks() {
        start();
        WifiConfiguration c = connect(item("Cafe", "secret", "WPA"));
        // The pre-shared key is quoted the same way.
        assertEquals("\"secret\"", c.preSharedKey);
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // Security "nopass" with an empty password must give key management NONE and no WPA_PSK.
        c = connect(item("Open", "", "nopass"));
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    @Test
    public void wifiTabShowsNetworkAndOpensItsScreens() {
        // Connection info is set before start() so the WiFi tab shows it as soon as it is created.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(1);
        shadowOf(wm).setConnectionInfo(info);
        start();
        assertEquals("Home", wifiName());
        click(R.id.layout_check);
        // The two screens take the name under different extra keys, "wifiName" and "ssid".
        assertEquals("Home", started(WifiCheckerActivity.class).getStringExtra("wifiName"));
        click(R.id.layout_quality);
        assertEquals("Home", started(WifiQualityActivity.class).getStringExtra("ssid"));
        click(R.id.layout_speed);
        started(SpeedTestActivity.class);
        // An empty connection info plus a DISABLED broadcast switches the label to the
        // not-connected text.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        wifiState(WIFI_STATE_DISABLED);
        assertEquals("未连接WiFi", wifiName());
    }

    void back() {
        // Only ACTION_DOWN is dispatched; the activity reacts to it alone.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyShowsExitDialogAfterTheEmptyExitAd() {
        start();
        back();
        Dialog d = dlg();
        assertTrue(d.isShowing());
        // With exitAdEnabled false the exit dialog opens at once and has no container view.
        assertNull(d.findViewById(R.id.container));
        tap(R.id.tv_cancle);
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        WifiApplication.getInstance().exitAdEnabled = true;
        back();
        Dialog ad = dlg();
        // With the flag set, the first dialog carries a container; after the looper runs it is
        // dismissed and the plain exit dialog takes its place.
        assertNotNull(ad.findViewById(R.id.container));
        idle();
        assertFalse(ad.isShowing());
        assertTrue(dlg().isShowing());
        assertNull(dlg().findViewById(R.id.container));
    }
}
