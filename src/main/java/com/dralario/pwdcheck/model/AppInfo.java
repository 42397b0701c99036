/*
 * Holds one app's display data for AppListAdapter: name and icon, the raw total byte count, and
 * the received, sent and total amounts as ready-made text.
 */
package com.dralario.pwdcheck.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app and its traffic this month.
 */
public class AppInfo {
    private String appName;
    private Drawable icon;
    private String packageName;
    /**
     * A boxed Long, so it stays null until setTotalBytes runs. The setter takes a primitive, so it
     * never stores null itself.
     */
    private Long totalBytes;
    private String rxText;
    private String txText;
    private String totalText;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getRxText() {
        return rxText;
    }

    public void setRxText(String rxText) {
        this.rxText = rxText;
    }

    public String getTxText() {
        return txText;
    }

    public void setTxText(String txText) {
        this.txText = txText;
    }

    public String getTotalText() {
        return totalText;
    }

    public void setTotalText(String totalText) {
        this.totalText = totalText;
    }
}
