/*
 * Stands in for the Pangle ad SDK's TTAdNative (com.bytedance.sdk.openadsdk), which no registry
 * serves. A plain stand-in: each load answers on the main thread, with one plain ad when the
 * slot has a position id and with an error when it has none.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import stub.ads.AdStage;

public class TTAdNative {

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadNativeExpressAd(adSlot, listener);
    }

    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        AdStage.post(() -> {
            // The only failure this stub gives is the one AdStage.noPosition reports, and no
            // request goes out; the Pangle SDK fetches ads over the network, so its loads can also
            // fail for other reasons.
            if (AdStage.noPosition(adSlot.getCodeId())) {
                listener.onError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION);
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            ads.add(new TTNativeExpressAd(context, adSlot.getExpressViewAcceptedWidth(),
                    adSlot.getExpressViewAcceptedHeight()));
            listener.onNativeExpressAdLoad(ads);
        });
    }

    /** The load never waits, so the timeout is never reached. */
    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
        AdStage.post(() -> {
            if (AdStage.noPosition(adSlot.getCodeId())) {
                listener.onSplashLoadFail(new CSJAdError(AdStage.ERROR_NO_POSITION,
                        AdStage.MESSAGE_NO_POSITION));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        AdStage.post(() -> {
            if (AdStage.noPosition(adSlot.getCodeId())) {
                listener.onError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            // Cached follows load at once here; in the Pangle SDK it comes only after the video
            // has downloaded.
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        AdStage.post(() -> {
            if (AdStage.noPosition(adSlot.getCodeId())) {
                listener.onError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }
}
