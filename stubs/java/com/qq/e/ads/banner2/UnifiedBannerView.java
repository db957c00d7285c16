/*
 * Stands in for the GDT ad SDK's UnifiedBannerView (com.qq.e.ads.banner2), which no registry
 * serves. loadAD fills the view with the plain ad and reports receive on the main thread, then
 * exposure once it is on screen; an empty position id reports no ad.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import stub.ads.AdStage;

public class UnifiedBannerView extends FrameLayout {

    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdStage.post(() -> {
            if (AdStage.noPosition(posId)) {
                listener.onNoAD(new AdError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION));
                return;
            }
            removeAllViews();
            addView(AdStage.adView(getContext(), 0), new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onADReceive();
            AdStage.onFirstAttach(this, listener::onADExposure);
        });
    }
}
