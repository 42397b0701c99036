/*
 * Hands out one shared instance, created on the first get call. Its only work is building a new
 * TTAdNative for the given context on each call, and init does nothing.
 */
package com.dralario.pwdcheck.util;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdNative;

/**
 * Entry to the splash ad SDK.
 */
public class AdManager {
    private static AdManager instance;

    public static AdManager get() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static void init(Context context) {
        // the splash SDK stand-in needs no set-up
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
