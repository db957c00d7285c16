/*
 * Stands in for the GDT ad SDK's NativeExpressAD (com.qq.e.ads.nativ), which no registry serves.
 * loadAD answers on the main thread with one plain ad view, or with no ad for an empty position
 * id.
 */
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import stub.ads.AdStage;

public class NativeExpressAD {

    private final Context context;
    private final ADSize adSize;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize adSize, String posId,
                           NativeExpressADListener listener) {
        this.context = context;
        this.adSize = adSize;
        this.posId = posId;
        this.listener = listener;
    }

    /** One ad per load, whatever the count asked. */
    public void loadAD(int count) {
        AdStage.post(() -> {
            if (AdStage.noPosition(posId)) {
                listener.onNoAD(new AdError(AdStage.ERROR_NO_POSITION, AdStage.MESSAGE_NO_POSITION));
                return;
            }
            List<NativeExpressADView> ads = new ArrayList<>();
            ads.add(new NativeExpressADView(context, adSize, listener));
            listener.onADLoaded(ads);
        });
    }

    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> adList);

        void onRenderFail(NativeExpressADView adView);

        void onRenderSuccess(NativeExpressADView adView);

        void onADExposure(NativeExpressADView adView);

        void onADClicked(NativeExpressADView adView);

        void onADClosed(NativeExpressADView adView);

        void onADLeftApplication(NativeExpressADView adView);

        void onNoAD(AdError error);
    }
}
