/*
 * Stands in for the GDT ad SDK's UnifiedInterstitialAD (com.qq.e.ads.interstitial2), which no
 * registry serves. loadAD reports receive on the main thread (no ad for an empty position id);
 * show puts the plain ad in a dialog over the activity and reports opened, exposure and render
 * success once it is on screen, and closed when the dialog closes after its countdown.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import stub.ads.AdStage;

public class UnifiedInterstitialAD {

    private final String posId;
    private final UnifiedInterstitialADListener listener;

    public UnifiedInterstitialAD(Activity activity, String posId,
                                 UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdStage.post(() -> {
            if (AdStage.noPosition(posId)) {
                listener.onNoAD(new AdError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION));
                return;
            }
            listener.onADReceive();
        });
    }

    public void show(Activity activity) {
        AdStage.showFullScreen(activity, AdStage.adView(activity, 0), () -> {
            listener.onADOpened();
            listener.onADExposure();
            listener.onRenderSuccess();
        }, null, listener::onADClosed);
    }
}
