/*
 * Wraps AdBannerLoader so channel 2 uses the same banner loading and release as channel 1, without
 * the configuration-change hook.
 */
package com.dralario.pwdcheck.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.dralario.pwdcheck.helper.AdBannerLoader;

/**
 * The channel-2 banner: one slot loaded into the container through the banner loader.
 */
public class AdBannerHolder {
    private AdBannerLoader loader;

    public AdBannerHolder(Activity activity, ViewGroup container) {
        loader = new AdBannerLoader(activity, container);
    }

    /**
     * Every call builds a fresh ad request for the slot id.
     */
    public void load(String id) {
        loader.createBanner(id).loadAD();
    }

    public void destroy() {
        loader.destroy();
    }
}
