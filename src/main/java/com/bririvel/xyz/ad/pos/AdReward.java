/*
 * Shows a rewarded video ad on request, then screens what the ad displays and closes it if the
 * text found in it matches a blocked keyword. A request first passes an environment check and a
 * ten-minute cooldown kept in SharedPreferences, and then fetches the reward position from AdNet.
 * It loads from platform 1 through the TT SDK or platform 2 through the QQ SDK, and a failure on
 * either retries once with the fallback position. Once an ad is shown, a one-shot lifecycle
 * listener catches the ad's activity and covers it with an overlay. It then finds an ad container,
 * screenshots it, saves the image and runs OCR with the engine chosen at construction. The
 * listener, the fallback counter and the position fields are shared per instance, so one instance
 * serves one ad request chain.
 */
package com.bririvel.xyz.ad.pos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bririvel.xyz.ad.AdNet;
import com.bririvel.xyz.ad.AdSdk;
import com.bririvel.xyz.ad.cfg.AdNewConfig;
import com.bririvel.xyz.ad.cfg.AdPosConst;
import com.bririvel.xyz.ad.guard.RapidOcrAnalyzer;
import com.bririvel.xyz.ad.guard.config.AdComplianceConfig;
import com.bririvel.xyz.ad.guard.police.BannerPoliceMan;
import com.bririvel.xyz.ad.guard.police.PoliceUtils;
import com.bririvel.xyz.ad.overlay.AdOverlayDialog;
import com.bririvel.xyz.ad.overlay.AdOverlayManager;
import com.bririvel.xyz.ad.tool.EnvChecker;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.Map;

public class AdReward {

    private static final String TAG = "AdReward";
    // SharedPreferences 常量
    private static final String PREF_NAME = "ad_display_prefs";
    /**
     * Holds the epoch-millisecond time of the last platform "ad shown" callback, written by
     * recordAdShown and read by wasShownInLastTenMinutes.
     */
    private static final String KEY_LAST_REWARD_AD_SHOWN = "last_reward_ad_shown_time";
    /**
     * The host activity supplies the context for SharedPreferences, SDK init, the Application
     * lifecycle registration, the files directory and the saved screenshots.
     */
    private final Activity activity;
    /**
     * Every failure path retries only while this is 0 and then bumps it, so a chain makes at most
     * one fallback load. For example, a TT main position that errors sets it to 1 and loads the
     * fallback; if the fallback errors too, no further load happens. Nothing in this class resets
     * it.
     */
    private int errCnt = 0;
    /**
     * Kept as a field because onRewardVideoAdLoad attaches the interaction listener to it and then
     * shows it.
     */
    private TTRewardVideoAd mTTRewardVideoAd;
    /**
     * Must be a field: its own listener's onADLoad calls showAD on it, and the listener is created
     * before the constructor returns.
     */
    private RewardVideoAD mRewardVideoAD;
    /**
     * Both are set together from the AdNet response before loadAd runs. The failure callbacks read
     * fallbackPosId later, and a null fallback makes loadAd do nothing.
     */
    private AdNewConfig.AdPosId mainPosId, fallbackPosId;
    /**
     * Selects the analyzer in performSecurityDetectionOnBitmapWithOverlay: RAPID_OCR goes to
     * RapidOCR and every other value goes to the MLKit branch.
     */
    private AdComplianceConfig.OcrEngine ocrEngine = AdComplianceConfig.DEFAULT_OCR_ENGINE;
    private Activity currentAdActivity;

    /**
     * Uses the default OCR engine from AdComplianceConfig.
     */
    public AdReward(Activity activity) {
        this.activity = activity;
    }

    public AdReward(Activity activity, AdComplianceConfig.OcrEngine ocrEngine) {
        this.activity = activity;
        this.ocrEngine = ocrEngine;
    }

    /**
     * 创建使用RapidOCR引擎的AdReward实例
     *
     * @param activity Activity
     * @return AdReward实例
     */
    public static AdReward createWithRapidOCR(Activity activity) {
        return new AdReward(activity, AdComplianceConfig.OcrEngine.RAPID_OCR);
    }

    /**
     * 创建使用MLKit引擎的AdReward实例
     *
     * @param activity Activity
     * @return AdReward实例
     */
    public static AdReward createWithMLKit(Activity activity) {
        return new AdReward(activity, AdComplianceConfig.OcrEngine.MLKIT);
    }

    /**
     * Each path calls onRewardBack exactly once: 1 when the environment check is limited, 1 when
     * the cooldown is active, -1 on cancel, and 1 on unlock. On unlock the reward is reported
     * before any ad is requested, so a load failure or a blocked ad does not change the value
     * already delivered.
     */
    public void show(AdSdk.OnRewardBack onRewardBack, String rewardContent) {
        if (EnvChecker.isLimit(activity)) {
            // 环境检查不通过，直接返回解锁成功
            onRewardBack.onReward(1);
            return;
        }

        // 检查最近是否已经显示过激励广告
        if (wasShownInLastTenMinutes()) {
            // 最近已经显示过，直接返回解锁成功
            onRewardBack.onReward(1);
            return;
        }

        // 环境检查通过且最近未显示过，显示确认对话框
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity);
        // The dialog text is the caller's rewardContent. Cancel is added first and unlock second,
        // and neither listener uses the index argument.
        builder.setMessage(rewardContent)
                .addAction(new QMUIDialogAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        onRewardBack.onReward(-1);
                        dialog.dismiss();
                    }
                }))
                .addAction(new QMUIDialogAction("解锁", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // The dialog is dismissed and the reward reported before the asynchronous
                        // position lookup starts, so the caller is never kept waiting on the
                        // network or the ad SDKs.
                        dialog.dismiss();
                        onRewardBack.onReward(1);

                        // 点击解锁后，开始加载广告
                        AdNet.getAdPos(AdPosConst.REWARD, id -> {
                            // A null response or a missing main position ends the request without
                            // any ad and without another callback, since the reward was already
                            // given.
                            if (id != null && id.mainPosId != null) {
                                // The fallback must be stored before loadAd, because the platform
                                // failure callbacks read the field rather than a parameter.
                                mainPosId = id.mainPosId;
                                fallbackPosId = id.fallbackPosId;
                                loadAd(mainPosId);
                            }
                        });
                    }
                }))
                .create()
                .show();
    }

    /**
     * Silent variant: it shows no dialog and has no callback, skips EnvChecker, and only honors
     * the cooldown before loading.
     */
    public void show() {
        // 检查最近是否已经显示过激励广告
        if (wasShownInLastTenMinutes()) {
            return;
        }

        AdNet.getAdPos(AdPosConst.REWARD, id -> {
            if (id != null && id.mainPosId != null) {
                mainPosId = id.mainPosId;
                fallbackPosId = id.fallbackPosId;
                loadAd(mainPosId);
            }
        });
    }

    /**
     * 检查激励广告是否在最近10分钟内已经显示过
     *
     * @return true表示10分钟内已显示过，false表示未显示过或已超过10分钟
     */
    private boolean wasShownInLastTenMinutes() {
        // A missing key reads as 0, so the difference is the whole current epoch time and the
        // result is false on first use. Example: last shown at 1,000,000 ms and now 1,300,000 ms
        // gives 300,000 < 600,000, so true. A clock set back before the stored time gives a
        // negative difference and also returns true.
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastShownTime = prefs.getLong(KEY_LAST_REWARD_AD_SHOWN, 0);
        long currentTime = System.currentTimeMillis();
        // 600 * 1000 is evaluated in int as 600,000, which fits, and is then widened to long.
        long tenMinutesInMillis = 600 * 1000; // 10分钟的毫秒数

        // 计算时间差
        long timeDiff = currentTime - lastShownTime;

        // 如果时间差小于10分钟，则认为最近已显示过
        return timeDiff < tenMinutesInMillis;
    }

    /**
     * 记录激励广告显示时间
     */
    private void recordAdShown() {

        // Called only from the platforms' show callbacks, so the cooldown starts when an ad
        // actually appears, not when the user taps unlock. apply() writes asynchronously.
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_REWARD_AD_SHOWN, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Initializes the QQ SDK and, once it has started, builds the reward ad on the UI thread and
     * loads it. A successful load immediately shows the ad and arms the activity listener.
     */
    private void loadQQReward(String openAppId, String posId) {
        //QQ优量汇
        GDTAdSdk.initWithoutStart(activity, openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                // The ad object is constructed and loaded inside a runnable handed to the UI
                // thread rather than directly in the start callback.
                ViewUtils.runOnUiThread(() -> {
                    mRewardVideoAD = new RewardVideoAD(activity, posId, new RewardVideoADListener() {
                        @Override
                        public void onADLoad() {
                            // The ad is shown as soon as it loads, without waiting for
                            // onVideoCached.
                            mRewardVideoAD.showAD(activity);

                            // 监听广告Activity的创建
                            handleAdActivityCreated();
                        }

                        @Override
                        public void onVideoCached() {

                        }

                        @Override
                        public void onADShow() {
                            // 记录广告显示时间
                            recordAdShown();
                        }

                        @Override
                        public void onADExpose() {

                        }

                        @Override
                        public void onReward(Map<String, Object> map) {

                        }

                        @Override
                        public void onADClick() {

                        }

                        @Override
                        public void onVideoComplete() {

                        }

                        @Override
                        public void onADClose() {

                        }

                        @Override
                        public void onError(AdError adError) {
                            // Same single-retry gate as on the TT path, so a QQ failure after a TT
                            // failure does not load again.
                            if (errCnt == 0) {
                                errCnt++;
                                loadAd(fallbackPosId);
                            }
                        }
                    });
                    // The lifecycle listener is registered in onADLoad, right after showAD, so a
                    // load that fails leaves none behind.
                    mRewardVideoAD.loadAD();
                });
            }

            @Override
            public void onStartFailed(Exception e) {
                // A failed SDK start also uses up the one fallback attempt.
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });
    }

    /**
     * Platform 1 loads the TT reward ad and platform 2 the QQ one; any other value does nothing. A
     * null position, such as an absent fallback, also ends the chain silently.
     */
    private void loadAd(AdNewConfig.AdPosId adPosId) {
        // The two platform checks are independent ifs; a position carries one platform value, so
        // at most one loader runs.
        if (adPosId != null) {
            //头条广告
            if (adPosId.platform == 1) {
                loadTTReward(adPosId.openAppId, adPosId.posId);
            }
            if (adPosId.platform == 2) {
                //Qq广告
                loadQQReward(adPosId.openAppId, adPosId.posId);
            }
        }
    }

    /**
     * As on the QQ path, a failed SDK init or a load error moves to the fallback position.
     */
    private void loadTTReward(String openAppId, String posId) {
        // After the SDK is ready, requests a vertical reward video for posId. A successful load
        // attaches the interaction listener, shows the ad and arms the activity listener.
        initTTSDK(openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // 创建TTAdNative对象,用于调用广告请求接口
                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
                // 创建广告请求参数AdSlot（竖屏）
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(posId)
                        .setOrientation(TTAdConstant.VERTICAL)
                        .build();
                // 请求广告
                mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

                    @Override
                    public void onError(int code, String message) {
                        // Load errors share errCnt with init failures and the QQ path, so only the
                        // first failure in the chain triggers the fallback.
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    //视频广告加载后, 视频资源缓存到本地的回调, 在这个回调后, 表示广告可以随时播放
                    @Override
                    public void onRewardVideoCached() {
                    }

                    @Override
                    public void onRewardVideoCached(TTRewardVideoAd ad) {
                    }

                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                        // The interaction listener is attached before showRewardVideoAd, so
                        // onAdShow is not missed and the cooldown is recorded.
                        mTTRewardVideoAd = ad;
                        mTTRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                            @Override
                            public void onAdShow() {
                                // 记录广告显示时间
                                recordAdShown();
                            }

                            @Override
                            public void onAdVideoBarClick() {
                            }

                            @Override
                            public void onAdClose() {
                            }

                            @Override
                            public void onVideoComplete() {
                            }

                            @Override
                            public void onVideoError() {
                            }

                            @Override
                            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String message) {
                            }

                            @Override
                            public void onRewardArrived(boolean b, int i, Bundle bundle) {

                            }

                            @Override
                            public void onSkippedVideo() {
                            }
                        });

                        // Shown directly from the load callback, without waiting for
                        // onRewardVideoCached.
                        mTTRewardVideoAd.showRewardVideoAd(activity);

                        // 监听广告Activity的创建
                        handleAdActivityCreated();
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


    /**
     * If the SDK already reports ready, the callback fires synchronously and openAppId is not
     * applied. Otherwise the SDK is initialized with this app id and started, and the start result
     * is forwarded to initCallback.
     */
    private void initTTSDK(String openAppId, TTAdSdk.InitCallback initCallback) {
        // 初始化sdk
        if (TTAdSdk.isSdkReady()) {
            initCallback.success();
        } else {
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(openAppId)
                    .useMediation(false)
                    .supportMultiProcess(true)
                    .appName("万能电视遥控器")
                    .build();
            // init must come before start; start's callbacks drive success or failure into the
            // caller's fallback logic.
            TTAdSdk.init(activity, config);
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    initCallback.success();
                }

                @Override
                public void fail(int code, String msg) {
                    initCallback.fail(code, msg);
                }
            });
        }
    }

    /**
     * 获取当前顶层Activity
     */
    private android.app.Activity getTopActivity() {
        try {
            return ActivityUtils.getTopActivity();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get top activity", e);
            return activity; // 返回传入的activity作为fallback
        }
    }

    /**
     * 检查文本是否包含屏蔽关键词
     */
    private boolean containsBlockedKeywords(String text) {
        // Null or empty text is never treated as blocked.
        if (text == null || text.isEmpty()) {
            return false;
        }

        // Keywords come from AdComplianceConfig on each call, so the list in effect at analysis
        // time is used.
        String[] keywords = AdComplianceConfig.getBlockedKeywords();
        String lowerText = text.toLowerCase();

        for (String keyword : keywords) {
            // A keyword matches either exactly or after lowercasing both sides. For example,
            // keyword "ABC" against text "xabcx" fails the exact test, but "xabcx" contains "abc",
            // so it matches. The first hit returns true and only that keyword is logged.
            if (text.contains(keyword) || lowerText.contains(keyword.toLowerCase())) {
                Log.w(TAG, "Detected blocked keyword: " + keyword);
                return true;
            }
        }
        return false;
    }

    /**
     * 处理屏蔽的广告
     */
    private void handleBlockedAd(String reason) {
        Log.w(TAG, "Ad blocked: " + reason);

        // 在主线程中关闭广告和顶层Activity
        activity.runOnUiThread(() -> {
            try {
                // 获取顶层Activity并关闭
                android.app.Activity topActivity = getTopActivity();
                if (topActivity != null) {
                    // 恢复顶层Activity的窗口透明度
                    setWindowAlpha(topActivity, 1.0f);

                    // 稍作延迟后关闭非宿主的顶层Activity
                    new Handler().postDelayed(() -> {
                        if (!topActivity.equals(activity)) {
                            topActivity.finish();
                        }
                    }, 100);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to close blocked ad", e);
            }
        });
    }

    /**
     * 判断ViewGroup是否像是广告容器
     */
    private boolean isLikelyAdContainer(ViewGroup viewGroup) {
        // Matches on the lowercased simple class name. "ad" is a broad substring: a class named
        // HeaderLayout lowercases to "headerlayout", which contains "ad", so it counts.
        if (viewGroup == null) return false;

        // 检查类名是否包含广告相关关键词
        String className = viewGroup.getClass().getSimpleName().toLowerCase();
        if (className.contains("ad") || className.contains("reward") ||
                className.contains("video") || className.contains("fullscreen") ||
                className.contains("interstitial")) {
            return true;
        }

        // 检查尺寸是否足够大（广告容器通常较大）
        int width = viewGroup.getWidth();
        // Any laid-out group wider and taller than 100 px with at least one child also passes.
        // Because of this, the content root itself often qualifies in findAdContainer.
        int height = viewGroup.getHeight();
        if (width > 100 && height > 100 && viewGroup.getChildCount() > 0) {
            return true;
        }

        return false;
    }

    /**
     * 在Activity中查找广告容器
     */
    private ViewGroup findAdContainer(ViewGroup parent) {
        // Depth-first pre-order search that returns the first group passing isLikelyAdContainer,
        // checking a parent before its children.
        if (parent == null) return null;

        // 首先检查父容器本身
        if (isLikelyAdContainer(parent)) {
            return parent;
        }

        // 递归查找子容器
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup result = findAdContainer((ViewGroup) child);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * 在Activity中查找广告容器（按已知广告类名）
     */
    private ViewGroup findAdContainerByKnownClasses(android.app.Activity activity) {
        // Searches from the activity's content view, not the decor view, so window-level views
        // outside android.R.id.content are not examined.
        try {
            // 获取Activity的根视图
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                return findViewByKnownAdClasses((ViewGroup) rootView);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding ad container by known classes", e);
        }
        return null;
    }

    /**
     * 按已知广告类名查找视图
     */
    private ViewGroup findViewByKnownAdClasses(ViewGroup parent) {
        if (parent == null) return null;

        // Uses the fully qualified name, unlike isLikelyAdContainer, so package segments count
        // toward a match as well as the simple name.
        String className = parent.getClass().getName().toLowerCase();

        // 检查是否匹配已知广告类名
        if (className.contains("ttfullscreenvideoactivity") ||
                className.contains("unifiedinterstitialad") ||
                className.contains("expressadview") ||
                className.contains("nativeexpressadview") ||
                className.contains("fullscreenvideoview") ||
                className.contains("interstitialview") ||
                className.contains("adcontainer") ||
                className.contains("adlayout")) {
            return parent;
        }

        // 递归查找子视图
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                ViewGroup result = findViewByKnownAdClasses((ViewGroup) child);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * 按资源ID查找广告容器
     */
    private ViewGroup findAdContainerByResourceId(android.app.Activity activity) {
        try {
            // 尝试常见的广告容器资源ID
            String[] commonIds = {
                    "ad_container",
                    "ad_layout",
                    "ad_view",
                    "ad_frame",
                    "interstitial_container",
                    "fullscreen_container",
                    "express_container",
                    "native_ad_container"
            };

            for (String idName : commonIds) {
                // getIdentifier resolves the name against the resources of the activity's package
                // and returns 0 when no such id is declared.
                int resId = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
                if (resId != 0) {
                    // An id can be declared but absent from this layout; instanceof is false for a
                    // null result, so the loop moves on to the next name.
                    View view = activity.findViewById(resId);
                    if (view instanceof ViewGroup) {
                        Log.d(TAG, "Found ad container by resource ID: " + idName);
                        return (ViewGroup) view;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding ad container by resource ID", e);
        }
        return null;
    }

    /**
     * 查找Activity中最大的可见容器（启发式方法）
     */
    private ViewGroup findLargestVisibleContainer(android.app.Activity activity) {
        try {
            // Roots the search at the content view and starts with no current best.
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                return findLargestContainer((ViewGroup) rootView, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding largest visible container", e);
        }
        return null;
    }

    /**
     * 递归查找最大的容器
     */
    private ViewGroup findLargestContainer(ViewGroup parent, ViewGroup currentLargest) {
        // Carries the running best through the recursion. A group qualifies only when it is
        // visible, has positive size, and has an area strictly larger than the best so far and
        // strictly smaller than its root view.
        if (parent == null) return currentLargest;

        // 检查当前容器是否可见且有一定大小
        if (parent.getVisibility() == View.VISIBLE &&
                parent.getWidth() > 0 && parent.getHeight() > 0) {

            int currentArea = parent.getWidth() * parent.getHeight();
            // The best's area is recomputed from its current size on each comparison rather than
            // cached.
            int largestArea = currentLargest != null ?
                    (currentLargest.getWidth() * currentLargest.getHeight()) : 0;

            // 排除与根视图一样大的容器
            int screenArea = parent.getRootView().getWidth() * parent.getRootView().getHeight();

            // Strict comparison, so on equal areas the group met earlier in pre-order is kept.
            if (currentArea > largestArea && currentArea < screenArea) {
                currentLargest = parent;
            }
        }

        // 递归查找子容器
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                currentLargest = findLargestContainer((ViewGroup) child, currentLargest);
            }
        }

        return currentLargest;
    }

    /**
     * 在Activity中查找广告容器（多种策略）
     */
    private ViewGroup findAdContainerInActivity(android.app.Activity activity) {
        // Tries four strategies in order and returns the first non-null result. Strategy 3 accepts
        // any group wider and taller than 100 px that has a child, so strategy 4 runs only when
        // the recursive search finds no group that qualifies by name or by size.
        try {
            // 策略1: 按已知广告类名查找
            ViewGroup container = findAdContainerByKnownClasses(activity);
            if (container != null) {
                Log.d(TAG, "Found ad container by known classes: " + container.getClass().getSimpleName());
                return container;
            }

            // 策略2: 按资源ID查找
            container = findAdContainerByResourceId(activity);
            if (container != null) {
                Log.d(TAG, "Found ad container by resource ID: " + container.getClass().getSimpleName());
                return container;
            }

            // 策略3: 递归查找像广告的容器
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                container = findAdContainer((ViewGroup) rootView);
                if (container != null) {
                    Log.d(TAG, "Found ad container by recursive search: " + container.getClass().getSimpleName());
                    return container;
                }
            }

            // 策略4: 查找最大的可见容器（启发式方法）
            container = findLargestVisibleContainer(activity);
            if (container != null) {
                Log.d(TAG, "Found ad container by size heuristic: " + container.getClass().getSimpleName());
                return container;
            }

            Log.w(TAG, "No ad container found in activity: " + activity.getClass().getSimpleName());
            return null;

        } catch (Exception e) {
            Log.e(TAG, "Error finding ad container in activity", e);
            return null;
        }
    }

    /**
     * 删除临时图片文件
     */
    private void deleteImageFile(String fileName) {
        try {
            // Looks only in files/ad_images for the given name; if the file lives elsewhere,
            // exists() is false and nothing is deleted. Failures are logged, not thrown.
            File imagesDir = new File(activity.getFilesDir(), "ad_images");
            File imageFile = new File(imagesDir, fileName);
            if (imageFile.exists()) {
                boolean deleted = imageFile.delete();
                Log.d(TAG, "Temporary image file deleted: " + deleted + " - " + imageFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete image file: " + fileName, e);
        }
    }

    /**
     * 设置Activity的窗口透明度
     *
     * @param activity Activity实例
     * @param alpha    透明度值 (0.0f-1.0f)
     */
    private void setWindowAlpha(android.app.Activity activity, float alpha) {
        try {
            // Alpha 0 makes the window fully transparent and 1 opaque. The attributes are read,
            // changed and written back with setAttributes so the window picks up the change.
            if (activity != null && activity.getWindow() != null) {
                android.view.WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                layoutParams.alpha = alpha;
                activity.getWindow().setAttributes(layoutParams);
                Log.d(TAG, "Window alpha set to: " + alpha + " for activity: " + activity.getClass().getSimpleName());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set window alpha", e);
        }
    }

    /**
     * 监听广告Activity的创建并进行合规性检测
     */
    private void handleAdActivityCreated() {
        // Registers an Application-wide listener that waits for the first newly created activity
        // passing isAdActivity. It then shows the overlay, schedules the compliance check and
        // unregisters itself. Each call adds a new listener, and one stays registered until a
        // matching activity is created.
        try {
            // 获取Application实例以便监听Activity生命周期
            if (activity.getApplication() != null) {
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(android.app.Activity createdActivity, Bundle savedInstanceState) {
                        // Every activity created in the process passes through here, so
                        // isAdActivity alone decides which one gets the overlay and the check.
                        if (isAdActivity(createdActivity)) {
                            Log.d(TAG, "Ad activity created: " + createdActivity.getClass().getSimpleName());

                            // 显示遮罩层
                            showOverlayForAdDetection(createdActivity);

                            // 在遮罩层下进行合规性检测
                            createdActivity.runOnUiThread(() -> {
                                // 给广告SDK一些时间来加载内容，实时查找广告容器
                                createdActivity.getWindow().getDecorView().postDelayed(() -> {
                                    performPreComplianceCheckWithOverlay(createdActivity);
                                }, 2000); // 2秒后查找广告容器并截取图像
                            });

                            // 移除监听器，避免重复处理
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityStarted(android.app.Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(android.app.Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(android.app.Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(android.app.Activity activity) {
                    }

                    @Override
                    public void onActivityPreStarted(android.app.Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(android.app.Activity activity) {
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle ad activity creation", e);
        }
    }

    /**
     * 判断是否为广告活动（如广点通、头条等广告平台的专用Activity）
     *
     * @param activity 要检查的Activity
     * @return true表示是广告活动，false表示不是
     */
    private boolean isAdActivity(android.app.Activity activity) {
        // Activities whose class lives under the app's own Java package are excluded first. Any
        // other class matching one of the substrings counts. For example,
        // "com.example.SettingsActivity" contains "tt" and is treated as an ad activity.
        if (activity == null) return false;

        // Short substrings such as "tt", "qq" and "ad" match many class names, so the app's own
        // activities (e.g. AddActivity) are excluded first by their Java package.
        String className = activity.getClass().getName().toLowerCase();
        // Because matching is on the lowercased full class name, this prefix test must run before
        // the broad substring checks.
        if (className.startsWith("com.bririvel.xyz.")) return false;
        // getPackageName gives the application package of the activity, used by the final clause
        // comparing it with the app package.
        String packageName = activity.getPackageName();

        // 检查包名或类名是否包含广告平台特征
        return className.contains("gdt") ||           // 广点通
                className.contains("qq") ||
                className.contains("tencent") ||      // 腾讯
                className.contains("bytedance") ||    // 头条
                className.contains("pangle") ||        // 穿山甲
                className.contains("tt") ||           // 头条缩写
                className.contains("reward") ||       // 激励广告
                className.contains("video") ||        // 视频广告
                className.contains("ad") ||           // 通用广告
                !packageName.equals("com.bririvel.xyz"); // 来自其他包的Activity
    }

    /**
     * 隐藏广告Activity以便进行截图检测
     *
     * @param activity 要隐藏的广告Activity
     */
    private void hideAdActivity(android.app.Activity activity) {
        if (activity != null) {
            try {
                Log.d(TAG, "Hiding ad activity: " + activity.getClass().getSimpleName());
                // 将Activity窗口透明度设置为0，使其不可见
                setWindowAlpha(activity, 0.0f);

                // 保存当前Activity引用以便后续显示
                currentAdActivity = activity;
            } catch (Exception e) {
                Log.e(TAG, "Failed to hide ad activity", e);
            }
        }
    }

    /**
     * 显示广告Activity
     *
     * @param activity 要显示的广告Activity
     */
    private void showAdActivity(android.app.Activity activity) {
        if (activity != null) {
            try {
                // 恢复Activity为可见状态
                Log.d(TAG, "Showing ad activity: " + activity.getClass().getSimpleName());
                setWindowAlpha(activity, 1.0f);

                // 将Activity带到前台
                Intent intent = new Intent(this.activity, activity.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to show ad activity", e);
            }
        }
    }

    /**
     * 为广告检测显示遮罩层
     *
     * @param adActivity 广告Activity
     */
    private void showOverlayForAdDetection(android.app.Activity adActivity) {
        // Covers the ad activity with a heavy-alpha overlay. If this throws, the error is only
        // logged and the delayed check still runs.
        try {
            Log.d(TAG, "Showing overlay for ad detection");
            // 显示广告检测遮罩层
            AdOverlayManager.getInstance().showAdDetectionOverlay(adActivity, AdOverlayDialog.ALPHA_HEAVY);
        } catch (Exception e) {
            Log.e(TAG, "Failed to show overlay for ad detection", e);
        }
    }

    /**
     * 使用遮罩层进行合规性预检测
     *
     * @param adActivity 广告Activity
     */
    private void performPreComplianceCheckWithOverlay(android.app.Activity adActivity) {
        // Updates the overlay text and then waits 500 ms on a Handler bound to the current
        // thread's looper before taking the screenshot. An exception here closes the overlay and
        // skips the analysis.
        Log.d(TAG, "Starting pre-compliance check with overlay for reward ad...");

        try {
            // 更新遮罩层文本以指示分析
            AdOverlayManager.getInstance().updateOverlayMessage("正在分析广告内容...");

            // 在遮罩层显示期间进行截图和分析
            new Handler().postDelayed(() -> {
                performScreenshotAndAnalysisWithOverlay(adActivity);
            }, 500); // 给遮罩层一点时间显示
        } catch (Exception e) {
            Log.e(TAG, "Error during pre-compliance check with overlay", e);
            // 移除遮罩层
            AdOverlayManager.getInstance().finishCurrentOverlay();
        }
    }

    /**
     * 预检测合规性：短暂显示广告Activity，然后隐藏并截图检测
     *
     * @param adActivity 广告Activity
     */
    private void performPreComplianceCheck(android.app.Activity adActivity) {
        Log.d(TAG, "Starting pre-compliance check for reward ad...");

        try {
            // 将广告Activity设为可见以便截图
            setWindowAlpha(adActivity, 1.0f);

            // 给一点时间让Activity完全显示
            new Handler().postDelayed(() -> {
                // 隐藏广告Activity
                setWindowAlpha(adActivity, 0.0f);

                // 进行截图和检测
                performScreenshotAndAnalysis(adActivity);
            }, 200); // 延迟200ms确保Activity完全显示
        } catch (Exception e) {
            Log.e(TAG, "Error during pre-compliance check", e);
            // 如果预检测过程中出错，直接显示广告Activity
            showAdActivity(adActivity);
        }
    }

    /**
     * 在遮罩层显示期间进行截图和分析
     *
     * @param adActivity 广告Activity
     */
    private void performScreenshotAndAnalysisWithOverlay(android.app.Activity adActivity) {
        // Screenshots the found container or, failing that, the whole content view, and passes the
        // bitmap on for saving and OCR. If no bitmap is produced or an exception occurs, the
        // overlay is closed and the ad stays up.
        try {
            // 更新遮罩层文本以指示截图
            AdOverlayManager.getInstance().updateOverlayMessage("正在截取广告内容...");

            // 查找广告容器
            ViewGroup adContainer = findAdContainerInActivity(adActivity);

            Bitmap bitmap = null;
            // The strategy search can return null, in which case the full content view is used
            // instead.
            if (adContainer != null) {
                Log.d(TAG, "Found ad container, taking screenshot...");
                bitmap = PoliceUtils.getBitmapFromView(adContainer);
            } else {
                Log.d(TAG, "No specific ad container found, taking full activity screenshot...");
                // 如果没找到广告容器，截取整个Activity内容
                ViewGroup activityContent = adActivity.findViewById(android.R.id.content);
                if (activityContent != null) {
                    bitmap = PoliceUtils.getBitmapFromView(activityContent);
                }
            }

            // Only a non-null bitmap moves on to detection.
            if (bitmap != null) {
                Log.d(TAG, "Screenshot taken successfully, starting security detection...");
                // 更新遮罩层文本以指示分析
                AdOverlayManager.getInstance().updateOverlayMessage("正在检测广告合规性...");
                // 进行安全检测
                performSecurityDetectionOnBitmapWithOverlay(bitmap, adActivity);
            } else {
                Log.w(TAG, "Failed to take screenshot, removing overlay and showing ad by default");
                // 如果无法截图，移除遮罩层并默认显示广告
                AdOverlayManager.getInstance().finishCurrentOverlay();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during screenshot and analysis with overlay", e);
            // 移除遮罩层
            AdOverlayManager.getInstance().finishCurrentOverlay();
        }
    }

    /**
     * 截图并进行安全检测
     *
     * @param adActivity 广告Activity
     */
    private void performScreenshotAndAnalysis(android.app.Activity adActivity) {
        try {
            // 查找广告容器
            ViewGroup adContainer = findAdContainerInActivity(adActivity);

            Bitmap bitmap = null;
            if (adContainer != null) {
                Log.d(TAG, "Found ad container, taking screenshot...");
                bitmap = PoliceUtils.getBitmapFromView(adContainer);
            } else {
                Log.d(TAG, "No specific ad container found, taking full activity screenshot...");
                // 如果没找到广告容器，截取整个Activity内容
                ViewGroup activityContent = adActivity.findViewById(android.R.id.content);
                if (activityContent != null) {
                    bitmap = PoliceUtils.getBitmapFromView(activityContent);
                }
            }

            if (bitmap != null) {
                Log.d(TAG, "Screenshot taken successfully, starting security detection...");
                // 进行安全检测
                performSecurityDetectionOnBitmapInBackground(bitmap, adActivity);
            } else {
                Log.w(TAG, "Failed to take screenshot, showing ad by default");
                // 如果无法截图，默认显示广告
                showAdActivity(adActivity);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during screenshot and analysis", e);
            // 如果截图过程中出错，默认显示广告
            showAdActivity(adActivity);
        }
    }

    /**
     * 在遮罩层显示期间对Bitmap进行安全检测
     *
     * @param bitmap     要分析的图像
     * @param adActivity 广告Activity
     */
    private void performSecurityDetectionOnBitmapWithOverlay(Bitmap bitmap, android.app.Activity adActivity) {
        // Saves the bitmap to internal storage under a generated name, then chooses the analyzer
        // by ocrEngine. If the save fails or throws, the overlay is closed without analysis.
        try {
            // 将Bitmap保存到临时文件进行分析
            String fileName = BannerPoliceMan.generateFilename("reward_ad_screenshot");
            // The host activity's context is used for saving, so the file belongs to the app's
            // private storage regardless of which activity is being checked.
            File savedFile = PoliceUtils.saveBitmapToInternalStorage(activity, bitmap, fileName);

            // Both a null result and a file that does not exist after saving count as failure.
            if (savedFile != null && savedFile.exists()) {
                Log.d(TAG, "Screenshot saved, starting OCR analysis with " + ocrEngine + "...");

                // 根据OCR引擎选择使用不同的分析器（在遮罩层显示期间）
                if (ocrEngine == AdComplianceConfig.OcrEngine.RAPID_OCR) {
                    analyzeWithRapidOCROverlay(bitmap, savedFile, adActivity);
                } else {
                    analyzeWithMLKitOverlay(bitmap, savedFile, adActivity);
                }
            } else {
                Log.w(TAG, "Failed to save screenshot, removing overlay");
                // 如果保存失败，移除遮罩层
                AdOverlayManager.getInstance().finishCurrentOverlay();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during security detection with overlay", e);
            // 出错时移除遮罩层
            AdOverlayManager.getInstance().finishCurrentOverlay();
        }
    }

    /**
     * 在后台对Bitmap进行安全检测
     *
     * @param bitmap     要分析的图像
     * @param adActivity 广告Activity
     */
    private void performSecurityDetectionOnBitmapInBackground(Bitmap bitmap, android.app.Activity adActivity) {
        try {
            // 将Bitmap保存到临时文件进行分析
            String fileName = BannerPoliceMan.generateFilename("reward_ad_screenshot");
            File savedFile = PoliceUtils.saveBitmapToInternalStorage(activity, bitmap, fileName);

            if (savedFile != null && savedFile.exists()) {
                Log.d(TAG, "Screenshot saved, starting OCR analysis with " + ocrEngine + "...");

                // 根据OCR引擎选择使用不同的分析器
                if (ocrEngine == AdComplianceConfig.OcrEngine.RAPID_OCR) {
                    analyzeWithRapidOCR(bitmap, savedFile, adActivity);
                } else {
                    analyzeWithMLKit(bitmap, savedFile, adActivity);
                }
            } else {
                Log.w(TAG, "Failed to save screenshot, skipping OCR analysis");
                // 如果保存失败，跳过OCR分析
                showAdActivity(adActivity);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during security detection", e);
            // 出错时默认显示广告
            showAdActivity(adActivity);
        }
    }

    /**
     * 使用RapidOCR分析图像（遮罩层版本）
     *
     * @param bitmap     要分析的图像
     * @param savedFile  保存的文件
     * @param adActivity 广告Activity
     */
    private void analyzeWithRapidOCROverlay(Bitmap bitmap, File savedFile, android.app.Activity adActivity) {
        // 使用RapidOCR进行分析
        RapidOcrAnalyzer rapidOcrAnalyzer = RapidOcrAnalyzer.getInstance(activity);
        // Each of the four outcomes closes the overlay: blocked text, clean text, no text and an
        // analysis error. Blocked text also finishes the ad activity. The temporary file is
        // deleted on both the success and the error path.
        rapidOcrAnalyzer.analyzeImage(bitmap, new RapidOcrAnalyzer.AnalysisCallback() {
            @Override
            public void onTextRecognized(String text, float confidence) {
                // Empty text skips keyword matching and simply uncovers the ad.
                if (!text.isEmpty()) {
                    // On a match the overlay is closed before the ad activity is finished.
                    if (containsBlockedKeywords(text)) {
                        Log.w(TAG, "Blocked keywords detected in reward ad content by RapidOCR");
                        // 屏蔽内容，移除遮罩层并关闭广告
                        AdOverlayManager.getInstance().finishCurrentOverlay();
                        // The reason includes the full recognized text, which ends up in the
                        // warning log.
                        handleBlockedAdInBackground(adActivity, "检测到违规内容 (RapidOCR): " + text);
                    } else {
                        Log.i(TAG, "Reward ad compliance check passed by RapidOCR - removing overlay");
                        // 未屏蔽内容，移除遮罩层
                        AdOverlayManager.getInstance().finishCurrentOverlay();
                    }
                } else {
                    Log.d(TAG, "No text found in reward ad content by RapidOCR - removing overlay by default");
                    // 未检测到文本，移除遮罩层
                    AdOverlayManager.getInstance().finishCurrentOverlay();
                }

                // 删除临时文件
                deleteImageFile(savedFile.getName());
                Log.d(TAG, "RapidOCR analysis completed and temporary file cleaned up");
            }

            // An analysis failure leaves the ad visible: the file is deleted and the overlay
            // closed.
            @Override
            public void onError(Exception e) {
                Log.e(TAG, "RapidOCR analysis failed", e);
                // 删除临时文件
                deleteImageFile(savedFile.getName());
                Log.w(TAG, "RapidOCR analysis failed - removing overlay and showing ad by default");

                // 出错时移除遮罩层
                AdOverlayManager.getInstance().finishCurrentOverlay();
            }
        });
    }

    /**
     * 使用RapidOCR分析图像（原版本）
     *
     * @param bitmap     要分析的图像
     * @param savedFile  保存的文件
     * @param adActivity 广告Activity
     */
    private void analyzeWithRapidOCR(Bitmap bitmap, File savedFile, android.app.Activity adActivity) {
        // 使用RapidOCR进行分析
        RapidOcrAnalyzer rapidOcrAnalyzer = RapidOcrAnalyzer.getInstance(activity);
        rapidOcrAnalyzer.analyzeImage(bitmap, new RapidOcrAnalyzer.AnalysisCallback() {
            @Override
            public void onTextRecognized(String text, float confidence) {
                if (!text.isEmpty()) {
                    if (containsBlockedKeywords(text)) {
                        Log.w(TAG, "Blocked keywords detected in reward ad content by RapidOCR");
                        // 在后台处理屏蔽的广告
                        handleBlockedAdInBackground(adActivity, "检测到违规内容 (RapidOCR): " + text);
                    } else {
                        Log.i(TAG, "Reward ad compliance check passed by RapidOCR - showing ad");
                        // 未屏蔽内容，显示广告Activity
                        showAdActivity(adActivity);
                    }
                } else {
                    Log.d(TAG, "No text found in reward ad content by RapidOCR - showing ad by default");
                    // 未检测到文本，默认显示广告
                    showAdActivity(adActivity);
                }

                // 删除临时文件
                deleteImageFile(savedFile.getName());
                Log.d(TAG, "RapidOCR analysis completed and temporary file cleaned up");
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "RapidOCR analysis failed", e);
                // 删除临时文件
                deleteImageFile(savedFile.getName());
                Log.w(TAG, "RapidOCR analysis failed - showing ad by default");
                // 出错时默认显示广告
                showAdActivity(adActivity);
            }
        });
    }

    /**
     * 使用MLKit分析图像（遮罩层版本）
     *
     * @param bitmap     要分析的图像
     * @param savedFile  保存的文件
     * @param adActivity 广告Activity
     */
    private void analyzeWithMLKitOverlay(Bitmap bitmap, File savedFile, android.app.Activity adActivity) {
        // MLKit分析尚未实现，直接移除遮罩层
        Log.d(TAG, "MLKit analysis with overlay - not implemented yet, removing overlay");
        // 移除遮罩层
        AdOverlayManager.getInstance().finishCurrentOverlay();
        // 删除临时文件
        deleteImageFile(savedFile.getName());
    }

    /**
     * 使用MLKit分析图像
     *
     * @param bitmap     要分析的图像
     * @param savedFile  保存的文件
     * @param adActivity 广告Activity
     */
    private void analyzeWithMLKit(Bitmap bitmap, File savedFile, android.app.Activity adActivity) {
        // MLKit分析尚未实现
    }

    /**
     * 在后台处理屏蔽的广告
     *
     * @param adActivity 广告Activity
     * @param reason     屏蔽原因
     */
    private void handleBlockedAdInBackground(android.app.Activity adActivity, String reason) {
        // Only the ad activity is closed. The reward callback already fired in show is not
        // changed, and the cooldown recorded on show stays in place.
        Log.w(TAG, "Ad blocked in background: " + reason);

        // 在后台关闭有问题的广告Activity
        if (adActivity != null) {
            try {
                // 结束广告Activity
                if (!adActivity.isFinishing()) {
                    adActivity.finish();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to close blocked ad in background", e);
            }
        }
    }


}
