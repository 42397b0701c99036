/*
 * Checks a fixed list of permissions and asks the system for any that are missing, through the
 * fragment or else the activity. Either way, the Handler gets a single empty message with the
 * given what. When nothing is missing, the message is sent at once inside start. Otherwise it is
 * sent only after the owner passes the system result to onPermissionsResult. Calling release first
 * means a late result sends nothing.
 */
package com.dralario.pwdcheck.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests the permissions not yet granted (request code 111), from the fragment when one is
 * given, else from the activity, then sends the handler its message. The caller forwards the
 * request result to onPermissionsResult.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 111;

    private Activity activity;
    private Fragment fragment;
    private String[] required;
    private Handler handler;
    private int what;

    public PermissionHelper(Activity activity, Fragment fragment, String[] required, Handler handler,
                            int what, boolean customRequest, List<String> optional, boolean showTip) {
        // A null activity falls back to the fragment's activity, so at least one of the two must
        // be given.
        this.activity = activity != null ? activity : fragment.getActivity();
        this.fragment = fragment;
        this.required = required;
        this.handler = handler;
        this.what = what;
    }

    public void start() {
        List<String> missing = new ArrayList<>();
        for (String permission : required) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onPermissionsResult();
        } else if (fragment != null) {
            // Requesting through the fragment routes the result to the fragment's
            // onRequestPermissionsResult instead of the activity's.
            fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onPermissionsResult() {
        // The message does not say which permissions were granted, so the receiver must check
        // again.
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public void release() {
        handler = null;
        activity = null;
        fragment = null;
    }
}
