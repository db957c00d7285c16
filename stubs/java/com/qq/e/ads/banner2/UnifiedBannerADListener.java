/*
 * Stands in for the GDT ad SDK's UnifiedBannerADListener (com.qq.e.ads.banner2), which no
 * registry serves: the callbacks the project implements.
 */
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onNoAD(AdError adError);

    void onADReceive();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();
}
