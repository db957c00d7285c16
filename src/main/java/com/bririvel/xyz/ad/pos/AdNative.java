/*
 * Shows one GDT native express ad in a container, and hands that container to AdBanner when the
 * config has no native position. show() asks AdNet for the QQ_NATIVE position; with one,
 * loadNativeAd starts the GDT SDK and requests a single ad. On load, the container's content is
 * replaced with the first ad view, which is then rendered.
 */
package com.bririvel.xyz.ad.pos;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bririvel.xyz.ad.AdNet;
import com.bririvel.xyz.ad.cfg.AdNewConfig;
import com.bririvel.xyz.ad.cfg.AdPosConst;
import com.bririvel.xyz.ad.tool.EnvChecker;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class AdNative {

    private final Activity activity;
    /**
     * Its content is replaced when an ad loads and cleared when the ad is closed.
     */
    private FrameLayout adContainer;

    // 创建构造器（初始化所有必要参数）
    public AdNative(Activity activity,
                    FrameLayout adContainer) {
        this.activity = activity;
        this.adContainer = adContainer;
    }

    public void show() {
        // Skips both the native ad and the banner when EnvChecker.isLimit reports true.
        if (EnvChecker.isLimit(activity)) {
            return;
        }

        AdNet.getAdPos(AdPosConst.QQ_NATIVE, (adPosInfo) -> {
            if (adPosInfo == null || adPosInfo.mainPosId == null) {
                // Missing config means the same container shows a banner instead; AdBanner then
                // runs its own limit check and position lookup.
                AdBanner adBanner = new AdBanner(activity, adContainer);
                adBanner.show();
                return;
            }
            loadNativeAd(adPosInfo.mainPosId);
        });
    }

    private void loadNativeAd(AdNewConfig.AdPosId posId) {
        // Uses the app id and position id of the main position only; no fallback position is read
        // here.
        GDTAdSdk.initWithoutStart(activity, posId.openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                NativeExpressAD nativeExpressAD = new NativeExpressAD(activity,
                        new ADSize(ADSize.FULL_WIDTH,
                                ViewGroup.LayoutParams.WRAP_CONTENT),
                        posId.posId,
                        new NativeExpressAD.NativeExpressADListener() {
                            @Override
                            public void onADLoaded(List<NativeExpressADView> adList) {
                                // 渲染逻辑
                                if (adList == null || adList.size() <= 0) {
                                    return;
                                }
                                // Old content is removed first, so the container holds only this
                                // ad; the view is attached before render() is called.
                                adContainer.removeAllViews();
                                NativeExpressADView adView = adList.get(0);
                                adContainer.addView(adView);
                                adView.render();
                            }

                            @Override
                            public void onRenderFail(NativeExpressADView adView) {
                            }

                            @Override
                            public void onRenderSuccess(NativeExpressADView adView) {
                            }

                            @Override
                            public void onADExposure(NativeExpressADView adView) {
                            }

                            @Override
                            public void onADClicked(NativeExpressADView adView) {
                            }

                            // Closing empties the container entirely.
                            @Override
                            public void onADClosed(NativeExpressADView adView) {
                                // 回调
                                adContainer.removeAllViews();
                            }

                            @Override
                            public void onADLeftApplication(NativeExpressADView adView) {
                            }

                            @Override
                            public void onNoAD(AdError error) {
                            }
                        });
                // Exactly one ad is requested, matching the single view used in onADLoaded.
                nativeExpressAD.loadAD(1);
            }

            @Override
            public void onStartFailed(Exception e) {
                // 初始化失败的处理
            }
        });
    }
}
