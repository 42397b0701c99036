/*
 * Drives the launch path in one pass. A local config server starts first, the agreement dialog is
 * confirmed, and permissions are granted on the application before the result is delivered. The
 * main screen, built from the splash's intent, is then walked for visible text and drawn to a
 * bitmap.
 */
package com.dralario.pwdcheck;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralario.pwdcheck.activity.WifiMainActivity;
import com.dralario.pwdcheck.activity.WifiSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher as a user does: agrees, grants the permissions, reaches the
 * main screen, prints the texts shown and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        onlineconfig.ConfigServer.start(onlineconfig.ConfigServer.DEFAULT_DATA);
        Activity splash = Robolectric.buildActivity(WifiSplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Grants are set on the shadow application before the result is delivered, so any
        // permission check that follows sees them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 111 matches PermissionHelper.REQUEST_CODE; the arrays are left empty.
        splash.onRequestPermissionsResult(111, new String[0], new int[0]);
        // Idling delivers the handler message that starts the next screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(WifiMainActivity.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // The decor view has the size set by setup's layout, and the NATIVE graphics mode lets
        // draw paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/main-screen.png");
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor, so text inside hidden groups is skipped; the walk is
        // depth-first in child order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("shown: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
