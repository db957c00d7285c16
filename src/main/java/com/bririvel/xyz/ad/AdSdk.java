/*
 * Wires up the ad guards and keeps one ad-enabled flag that it fetches from the position server.
 * initAdSdk must be called once with the Application. It hooks each Activity creation to the
 * close-button injector, sets up the WebView guards, starts the compliance keyword download and
 * fires the first status request. The flag starts false and only the two network requests set it,
 * with their results delivered on the main thread. showReward is the only show method that asks
 * the server before showing; the others create a fresh per-placement object each time.
 */
package com.bririvel.xyz.ad;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.FrameLayout;

import com.bririvel.xyz.ad.cfg.AdNewConfig;
import com.bririvel.xyz.ad.cfg.AdPosConst;
import com.bririvel.xyz.ad.guard.AdActivityCloseButtonInjector;
import com.bririvel.xyz.ad.guard.GlobalWebViewInterceptor;
import com.bririvel.xyz.ad.guard.WebViewSecurityConfig;
import com.bririvel.xyz.ad.guard.config.AdComplianceConfig;
import com.bririvel.xyz.ad.pos.AdBanner;
import com.bririvel.xyz.ad.pos.AdFeed;
import com.bririvel.xyz.ad.pos.AdNative;
import com.bririvel.xyz.ad.pos.AdNewInter;
import com.bririvel.xyz.ad.pos.AdReward;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import rxhttp.wrapper.param.RxHttp;

public class AdSdk {

    /**
     * Cached result of the last position lookup; it stays false until a reply arrives with code 0,
     * non-null data and a non-null mainPosId.
     */
    private boolean isAdOpen = false;

    private static AdSdk adSdk;

    private AdSdk() {

    }


    public void initAdSdk(Application application) {
        // 注册 Activity 生命周期回调，在界面创建后注入关闭按钮
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Runs for every Activity in the app; the injector itself skips activities outside the
            // listed ad packages and delays its view work.
            @Override
            public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {
                // 注入关闭按钮
                AdActivityCloseButtonInjector.injectCloseButton(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only pauses are logged; the empty callbacks are there because the interface
                // declares them.
                Log.d("AdSdk", "onActivityPaused: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        WebViewSecurityConfig.getInstance().strictMode();
        WebViewSecurityConfig.getInstance().printConfig(); // 查看当前配置
        
        GlobalWebViewInterceptor.getInstance().register(application);

        // 初始化广告合规关键词
        initAdComplianceKeywords();

        // The first status request completes later, so an isAdOpen() call made straight after
        // initialisation still sees false.
        initConfigAndSDK();
    }

    /**
     * Creates the single instance on first use, so isAdOpen is one flag for the whole app.
     */
    public static AdSdk getInstance() {
        if (adSdk == null) {
            adSdk = new AdSdk();
        }
        return adSdk;
    }

    /**
     * 默认关闭广告，未开启时会重新联网获取实际状态
     *
     * @return true 开启广告，false 关闭广告
     */
    public boolean isAdOpen() {
        // A false flag starts a background refresh, but this call returns the current value at
        // once; the refreshed value is only visible to later calls.
        if (!isAdOpen) {
            initConfigAndSDK();
        }

        return isAdOpen;
    }

    // QQ原生广告
    public void showQQNative(Activity activity, FrameLayout flAdParent) {
        new AdNative(activity, flAdParent).show();
    }

    // feed流
    public void loadFeed(Activity activity, int reqCount, AdFeed.OnAdListInterface back) {
        new AdFeed(activity, reqCount, back).loadFeed();
    }

    // 新模板插屏
    public void showNewInter(Activity activity) {
        new AdNewInter(activity).show();
    }

    // 看视频得奖励
    public void showReward(Activity activity, String rewardStr, OnRewardBack back) {
        // Asks the server first: when the reply says closed, or the request fails while the cached
        // flag is false, the callback gets code 1 and no ad is shown.
        getInstance().isAdOpen(adOpen -> {
            if (!adOpen) {
                back.onReward(1);
            } else {
                new AdReward(activity).show(back, rewardStr);
            }
        });
    }

    // banner广告
    public void showBanner(Activity activity, FrameLayout flAdParent) {
        new AdBanner(activity, flAdParent).show();
    }

    // 插屏广告
    public void showInterAd(Activity activity) {
        showNewInter(activity);
    }


    /**
     * Status request that only updates the flag; any error resets it to false.
     */
    private void initConfigAndSDK() {
        // 获取开屏广告
        RxHttp.get("http://ads.example:3004/app/pos")
                .add("adType", AdPosConst.SPLASH)
                .add("ch", "huawei")
                .add("version", 6001)
                .add("openFlag", 1)
                .add("appId", "com.bririvel.xyz")
                .asClass(AdNewConfig.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adNewConfig -> {
                    // Every link of the chain must be present; for example, code 0 with data whose
                    // mainPosId is null still counts as closed.
                    isAdOpen = adNewConfig != null && adNewConfig.code == 0 && adNewConfig.data != null && adNewConfig.data.mainPosId != null;
                }, throwable -> isAdOpen = false);
    }

    // 联网确定广告是否开启接口
    public void isAdOpen(AdOpenBack back) {
        // Same query as initConfigAndSDK, but it also reports the outcome to the callback on the
        // main thread.
        RxHttp.get("http://ads.example:3004/app/pos")
                .add("adType", AdPosConst.SPLASH)
                .add("ch", "huawei")
                .add("openFlag", 1)
                .add("version", 6001)
                .add("appId", "com.bririvel.xyz")
                .asClass(AdNewConfig.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adNewConfig -> {
                    isAdOpen = adNewConfig != null && adNewConfig.code == 0 && adNewConfig.data != null && adNewConfig.data.mainPosId != null;
                    back.onBack(isAdOpen);
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On a network or parse error the cached flag is left as it was and its
                        // previous value is passed back, whereas initConfigAndSDK clears it.
                        back.onBack(isAdOpen);
                    }
                });
    }


    /**
     * 初始化广告合规关键词
     */
    private void initAdComplianceKeywords() {
        // The count is read when the result arrives, so either branch reports the keyword set
        // AdComplianceConfig holds at that moment.
        AdComplianceConfig.loadKeywordsFromServer(success -> {
            if (success) {
                Log.i("AdSdk", "广告合规关键词加载成功，共 " + 
                    AdComplianceConfig.getKeywordsCount() + " 个关键词");
            } else {
                Log.w("AdSdk", "广告合规关键词从服务器加载失败，使用默认关键词，共 " + 
                    AdComplianceConfig.getKeywordsCount() + " 个关键词");
            }
        });
    }

    public interface AdOpenBack {
        void onBack(boolean adOpen);
    }

    /**
     * Within this class, showReward only ever sends code 1, when ads are closed.
     */
    public interface OnRewardBack {
        void onReward(int code);
    }

}
