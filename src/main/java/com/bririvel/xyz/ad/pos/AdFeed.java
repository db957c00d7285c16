/*
 * Loads native express feed ads from one of two SDKs and passes the loaded ad objects to the
 * caller's OnAdListInterface without adding any views itself. loadFeed fetches the feed position
 * from AdNet and loadAd dispatches on the platform code. The first failure at SDK start or load,
 * and on the GDT path a no-fill, retries once with the fallback position via errCnt. The number of
 * ads requested is fixed at construction and capped at 3.
 */
package com.bririvel.xyz.ad.pos;

import android.app.Activity;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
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

public class AdFeed {

    private final Activity activity;
    /**
     * Receives the ad list from whichever SDK served it; attaching and rendering the views is left
     * to the caller.
     */
    OnAdListInterface adListInterface;
    int loadCnt;
    AdNewConfig.AdPosId mainPosId;
    AdNewConfig.AdPosId fallbackPosId;
    /**
     * Shared by both SDK paths; only the first failure leads to a fallback load.
     */
    int errCnt = 0;

    public AdFeed(Activity activity, int loadCnt, OnAdListInterface adListInterface) {
        this.activity = activity;
        this.adListInterface = adListInterface;
        // Caps the request at 3, e.g. 5 becomes 3; values of 3 or below, including 0 or negatives,
        // pass through unchanged.
        this.loadCnt = Math.min(loadCnt, 3);
    }

    public void loadFeed() {
        if (EnvChecker.isLimit(activity)) {
            return;
        }

        AdNet.getAdPos(AdPosConst.FEED, (adPosInfo) -> {
            // Unlike the banner, a response without a main position stops here instead of reaching
            // loadAd.
            if (adPosInfo == null || adPosInfo.mainPosId == null) {
                return;
            }
            mainPosId = adPosInfo.mainPosId;
            fallbackPosId = adPosInfo.fallbackPosId;
            loadAd(mainPosId);
        });
    }

    private void loadAd(AdNewConfig.AdPosId adPosId) {
        if (adPosId != null) {
            if (adPosId.platform == 1) {
                loadTTAd(adPosId.openAppId, adPosId.posId);
            }

            if (adPosId.platform == 2) {
                loadQQAd(adPosId.openAppId, adPosId.posId);
            }
        }
    }

    /**
     * Initialises and starts the GDT SDK, then builds the loader on the main thread and requests
     * loadCnt ads; results go straight to onQQAd.
     */
    private void loadQQAd(String qqAppId, String qqPosId) {
        GDTAdSdk.initWithoutStart(activity, qqAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NativeExpressAD nativeExpressAD = new NativeExpressAD(activity,
                                new ADSize(ADSize.FULL_WIDTH,
                                        ViewGroup.LayoutParams.WRAP_CONTENT),
                                qqPosId,
                                new NativeExpressAD.NativeExpressADListener() {
                                    @Override
                                    public void onADLoaded(List<NativeExpressADView> adList) {
                                        // The list is forwarded unchecked, so an empty list
                                        // reaches the listener as is.
                                        adListInterface.onQQAd(adList);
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

                                    @Override
                                    public void onADClosed(NativeExpressADView adView) {
                                        try {
                                            // Closing clears every child of the ad view's parent,
                                            // not just the ad; a parent that is not a ViewGroup
                                            // throws ClassCastException, which is caught and
                                            // printed.
                                            ViewGroup parent = (ViewGroup) adView.getParent();
                                            if (parent != null) {
                                                parent.removeAllViews();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onADLeftApplication(NativeExpressADView adView) {
                                    }

                                    @Override
                                    public void onNoAD(AdError error) {
                                        // The first no-fill moves to the fallback; later ones are
                                        // ignored.
                                        if (errCnt == 0) {
                                            errCnt++;
                                            loadAd(fallbackPosId);
                                        }
                                    }
                                });
                        nativeExpressAD.loadAD(loadCnt);
                    }
                });
            }

            @Override
            public void onStartFailed(Exception e) {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
                // 初始化失败的处理
            }
        });
    }

    private void loadTTAd(String appId, String posId) {
        initTTSDK(appId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative mTTAdNative = TTAdSdk.getAdManager()
                                                .createAdNative(activity);
                // Requests loadCnt ads with a 375 accepted width and a height of 0 for the express
                // view.
                int adNum = loadCnt;
                float expressViewWidth = 375;
                float expressViewHeight = 0;
                AdSlot adSlot = new AdSlot.Builder().setCodeId(posId)
                                                    .setExpressViewAcceptedSize(expressViewWidth,
                                                            expressViewHeight)
                                                    .setAdCount(adNum)
                                                    .build();
                mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int i, String s) {
                        // Load errors share the one-time fallback with SDK start failures.
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    // The list, even when null or empty, is handed to onTTAd; rendering is left to
                    // the listener.
                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // 回传
                        adListInterface.onTTAd(ads);
                    }
                });
            }

            @Override
            public void fail(int code, String msg) {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });
    }

    private void initTTSDK(String appId, TTAdSdk.InitCallback cb) {
        // Runs the callback right away when the SDK is ready, ignoring appId; otherwise it
        // initialises, starts, and forwards the start result.
        if (TTAdSdk.isSdkReady()) {
            cb.success();
        } else {
            TTAdSdk.init(activity,
                    new TTAdConfig.Builder()
                            .appId(appId)
                            .useMediation(false)
                            .supportMultiProcess(true)
                            .appName("万能电视遥控器")
                            .build());
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    cb.success();
                }

                @Override
                public void fail(int i, String s) {
                    cb.fail(i, s);
                }
            });
        }
    }

    /**
     * One method per SDK, since the two deliver different ad types.
     */
    public interface OnAdListInterface {
        void onTTAd(List<TTNativeExpressAd> ads);

        void onQQAd(List<NativeExpressADView> adList);
    }
}
