/*
 * Checks the splash screen's first-run path, where an agreement dialog and a permission request
 * come before the main screen. A second splash in the same test skips both because the first run
 * stored its flags. A separate test refuses the agreement and checks that nothing is stored or
 * started.
 */
package com.dralario.pwdcheck;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.dralario.pwdcheck.activity.WifiMainActivity;
import com.dralario.pwdcheck.activity.WifiSplashActivity;
import com.dralario.pwdcheck.fragment.FirstTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunAsksAgreementAndPermissionsOnceThenMainScreen() {
        Activity splash = Robolectric.buildActivity(WifiSplashActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) agreement.findViewById(R.id.dialog_message)).getText().toString().contains("用户协议"));
        agreement.findViewById(R.id.btn_confirm).performClick();
        // Confirming starts the permission request at once, with at least one permission.
        assertTrue(shadowOf(splash).getLastRequestedPermission().requestedPermissions.length > 0);
        // The request is also recorded as a started activity; popping it lets the next pop return
        // the main screen's intent.
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen

        // Delivering code 111 with empty results is enough for the splash to go on after idling.
        splash.onRequestPermissionsResult(111, new String[0], new int[0]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WifiMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        WifiMainActivity main = Robolectric.buildActivity(WifiMainActivity.class, next).setup().get();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // The main screen opens on the first tab's fragment.
        assertTrue(shown instanceof FirstTabFragment && shown.isVisible());

        // second run: no dialog, no request, straight on
        Activity again = Robolectric.buildActivity(WifiSplashActivity.class).setup().get();
        // Preferences persist within one test, so the flags stored by the first run make this
        // splash skip the request.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(WifiMainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingTheAgreementCloses() {
        Activity splash = Robolectric.buildActivity(WifiSplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Cancelling stores nothing, so the agreement flag reads as its default, false.
        assertFalse(splash.getSharedPreferences("my_config", 0).getBoolean("agree_agreement", false));
    }
}
