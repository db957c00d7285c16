/*
 * Stands in for the GDT ad SDK's RewardVideoAD (com.qq.e.ads.rewardvideo), which no registry
 * serves. loadAD reports load and cached on the main thread (an error for an empty position id);
 * showAD puts the plain ad in a dialog over the activity and reports show and expose, then after
 * its countdown video complete and reward, then close.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;

import stub.ads.AdStage;

public class RewardVideoAD {

    private final String posId;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdStage.post(() -> {
            if (AdStage.noPosition(posId)) {
                listener.onError(new AdError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION));
                return;
            }
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public void showAD(Activity activity) {
        AdStage.showFullScreen(activity, AdStage.adView(activity, 0), () -> {
            listener.onADShow();
            listener.onADExpose();
        }, () -> {
            listener.onVideoComplete();
            listener.onReward(new HashMap<>());
        }, listener::onADClose);
    }
}
