/*
 * Drives one native-express ad. createBanner builds the request, loadAD fetches it, and the SDK
 * then calls onADLoaded or onNoAD. The loaded view is kept in adView so a configuration change can
 * render it again and destroy can release it. The remaining callbacks do nothing.
 */
package com.dralario.pwdcheck.helper;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * A banner of the native-express ad SDK in a container: it shows the loaded ad, and leaves the
 * container empty when there is none.
 */
public class AdBannerLoader implements NativeExpressAD.NativeExpressADListener {
    private Activity activity;
    private ViewGroup container;
    private NativeExpressAD ad;
    private NativeExpressADView adView;

    public AdBannerLoader(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    public AdBannerLoader createBanner(String posId) {
        // Width -1 and height -2 ask the SDK for full width with automatic height. createBanner
        // must run before loadAD, which uses this ad.
        ad = new NativeExpressAD(activity, new ADSize(-1, -2), posId, this);
        return this;
    }

    public void loadAD() {
        // Requests one ad. onADLoaded uses only the first view of the list it receives.
        ad.loadAD(1);
    }

    public void onConfigurationChanged() {
        if (adView != null) {
            adView.render();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // The previous ad is released before the new one is shown, so repeated loads keep a single
        // view in the container.
        destroy();
        container.removeAllViews();
        adView = list.get(0);
        container.addView(adView);
        adView.render();
    }

    @Override
    public void onNoAD(AdError adError) {
        // A failed load leaves the container empty. After onADClosed, the closed view stays in
        // adView until destroy.
        container.removeAllViews();
    }

    @Override
    public void onADClosed(NativeExpressADView view) {
        container.removeAllViews();
    }

    @Override
    public void onRenderSuccess(NativeExpressADView view) {
    }

    @Override
    public void onRenderFail(NativeExpressADView view) {
    }

    @Override
    public void onADExposure(NativeExpressADView view) {
    }

    @Override
    public void onADClicked(NativeExpressADView view) {
    }

    @Override
    public void onADLeftApplication(NativeExpressADView view) {
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView view) {
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView view) {
    }
}
