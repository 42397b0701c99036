// Stand-in for the GDT ad SDK's splash listener (ad services are not rebuilt).
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADClicked();

    void onADDismissed();

    void onADExposure();

    void onADLoaded(long expireTimestamp);

    void onADPresent();

    void onNoAD(AdError error);

    void onADTick(long millisUntilFinished);
}
