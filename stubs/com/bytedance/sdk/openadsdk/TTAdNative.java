// Stand-in for the Pangle ad SDK's ad loader (ad services are not rebuilt): a splash load answers
// "no ad" through the listener's onError on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdNative {

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public TTAdNative(Context context) {
    }

    /**
     * Always answers onError here and ignores the timeout; the SDK loads an ad.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(20001, "no ad for " + slot.getCodeId());
            }
        });
    }
}
