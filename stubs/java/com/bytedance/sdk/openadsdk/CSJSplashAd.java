/*
 * Stands in for the Pangle ad SDK's CSJSplashAd (com.bytedance.sdk.openadsdk), which no registry
 * serves. The splash view is the plain ad; once it is on screen it reports show, and after its
 * countdown close.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import stub.ads.AdStage;

public class CSJSplashAd {

    /** Close type reported when the countdown ends. */
    private static final int CLOSE_COUNTDOWN_END = 1;

    private final View splashView;
    private SplashAdListener listener;

    CSJSplashAd(Context context) {
        splashView = AdStage.adView(context, 0);
        AdStage.onFirstAttach(splashView, () -> {
            if (listener != null) {
                listener.onSplashAdShow(this);
            }
            AdStage.postDelayed(() -> {
                if (listener != null) {
                    listener.onSplashAdClose(this, CLOSE_COUNTDOWN_END);
                }
            }, AdStage.COUNTDOWN_MS);
        });
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        return splashView;
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
