/*
 * Stands in for the GDT ad SDK's SplashAD (com.qq.e.ads.splash), which no registry serves.
 * showFullScreenAd reports loaded on the main thread and puts the plain ad in the container; once
 * it is on screen it reports present, exposure and the countdown, and when the countdown ends,
 * dismissed. An empty position id reports no ad.
 */
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import stub.ads.AdStage;

public class SplashAD {

    /** A loaded splash stays valid this long. */
    private static final long VALID_MS = 30 * 60 * 1000L;

    private final Context context;
    private final String posId;
    private final SplashADListener listener;

    public SplashAD(Context context, String posId, SplashADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void showFullScreenAd(ViewGroup container) {
        AdStage.post(() -> {
            if (AdStage.noPosition(posId)) {
                listener.onNoAD(new AdError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION));
                return;
            }
            listener.onADLoaded(System.currentTimeMillis() + VALID_MS);
            View adView = AdStage.adView(context, 0);
            container.removeAllViews();
            container.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            AdStage.onFirstAttach(adView, () -> {
                listener.onADPresent();
                listener.onADExposure();
                listener.onADTick(AdStage.COUNTDOWN_MS);
                AdStage.postDelayed(listener::onADDismissed, AdStage.COUNTDOWN_MS);
            });
        });
    }
}
