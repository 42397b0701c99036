/*
 * Holds process-wide static settings that any code can read or replace; nothing in this class
 * resets them.
 */
package com.dralario.pwdcheck.util;

import com.qq.e.comm.compliance.DownloadConfirmListener;

/**
 * Whether ad downloads ask the user first, and the listener that asks.
 */
public class AdConfig {
    public static boolean needDownloadConfirm = false;
    public static DownloadConfirmListener downloadConfirmListener;
}
