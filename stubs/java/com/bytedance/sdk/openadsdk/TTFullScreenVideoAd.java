/*
 * Stands in for the Pangle ad SDK's TTFullScreenVideoAd (com.bytedance.sdk.openadsdk), which no
 * registry serves. showFullScreenVideoAd shows the plain ad as a dialog over the activity and
 * reports show, then after its countdown video complete and close.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import stub.ads.AdStage;

public class TTFullScreenVideoAd {

    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes ritScenes,
                                      String scenes) {
        AdStage.showFullScreen(activity, AdStage.adView(activity, 0), () -> {
            if (listener != null) {
                listener.onAdShow();
            }
        }, () -> {
            if (listener != null) {
                listener.onVideoComplete();
            }
        }, () -> {
            if (listener != null) {
                listener.onAdClose();
            }
        });
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
