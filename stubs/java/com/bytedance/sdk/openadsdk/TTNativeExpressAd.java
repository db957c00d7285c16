/*
 * Stands in for the Pangle ad SDK's TTNativeExpressAd (com.bytedance.sdk.openadsdk), which no
 * registry serves. One plain ad view: render reports success on the main thread, the first time
 * the view is on screen reports show, and showInteractionExpressAd shows it as a dialog over the
 * activity that closes after its countdown.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import stub.ads.AdStage;

public class TTNativeExpressAd {

    /** Interaction type reported with show: the plain ad has none. */
    private static final int INTERACTION_NONE = 0;

    private final View expressAdView;
    private final float width;
    private final float height;
    private AdInteractionListener listener;

    TTNativeExpressAd(Context context, float width, float height) {
        this.width = width;
        this.height = height;
        expressAdView = AdStage.adView(context, height);
        AdStage.onFirstAttach(expressAdView, () -> {
            if (listener != null) {
                listener.onAdShow(expressAdView, INTERACTION_NONE);
            }
        });
    }

    public View getExpressAdView() {
        return expressAdView;
    }

    public void setExpressInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** The plain ad has no dislike menu, so the callback is never called. */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    /** One ad per load, so there is nothing to rotate. */
    public void setSlideIntervalTime(int intervalTime) {
    }

    public void render() {
        AdStage.post(() -> {
            if (listener != null) {
                listener.onRenderSuccess(expressAdView, width, height);
            }
        });
    }

    public void showInteractionExpressAd(Activity activity) {
        if (expressAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) expressAdView.getParent()).removeView(expressAdView);
        }
        AdStage.showFullScreen(activity, expressAdView, null, null, () -> {
            if (listener != null) {
                listener.onAdDismiss();
            }
        });
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);

        void onAdDismiss();
    }
}
