/*
 * Stands in for the GDT ad SDK's NativeExpressADView (com.qq.e.ads.nativ), which no registry
 * serves. The view holds the plain ad; render reports success on the main thread, and the first
 * time it is on screen it reports exposure.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stub.ads.AdStage;

public class NativeExpressADView extends FrameLayout {

    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, ADSize adSize, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        addView(AdStage.adView(context, Math.max(adSize.height, 0)), new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AdStage.onFirstAttach(this, () -> listener.onADExposure(this));
    }

    public void render() {
        AdStage.post(() -> listener.onRenderSuccess(this));
    }
}
