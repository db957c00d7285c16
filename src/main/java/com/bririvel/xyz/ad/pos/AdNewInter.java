/*
 * Shows at most one interstitial ad per ten minutes from one of two ad networks, then screens the
 * rendered ad's text before leaving it on screen. show() checks the environment and the last-shown
 * timestamp in SharedPreferences, asks AdNet for a main and fallback position, and loadAd
 * dispatches to the Pangle or GDT loader. A failure in either loader retries the fallback position
 * once, gated by the shared errCnt counter. When an ad renders, hideAdContent makes it invisible,
 * performAdScreenshotAndComplianceCheck captures and saves a bitmap, and the OCR result, matched
 * against configured keywords, leads either to showAdContent or to handleBlockedAd, which removes
 * the ad window or finishes the ad activity.
 */
package com.bririvel.xyz.ad.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bririvel.xyz.ad.AdNet;
import com.bririvel.xyz.ad.cfg.AdNewConfig;
import com.bririvel.xyz.ad.cfg.AdPosConst;
import com.bririvel.xyz.ad.guard.RapidOcrAnalyzer;
import com.bririvel.xyz.ad.guard.config.AdComplianceConfig;
import com.bririvel.xyz.ad.guard.police.BannerPoliceMan;
import com.bririvel.xyz.ad.guard.police.PoliceUtils;
import com.bririvel.xyz.ad.tool.EnvChecker;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class AdNewInter {
    private static final String TAG = "AdNewInter";
    /**
     * SharedPreferences file and key that hold the epoch-millisecond time of the last shown
     * interstitial; recordAdShown writes it and wasShownInLastTenMinutes reads it.
     */
    private static final String PREF_NAME = "ad_display_prefs";
    private static final String KEY_LAST_INTER_AD_SHOWN = "last_inter_ad_shown_time";

    /**
     * Used for preferences, SDK initialisation, ad creation and posting work to the UI thread, so
     * it must stay alive for the whole load and check cycle.
     */
    private final Activity activity;
    /**
     * Chooses the OCR path in performSecurityDetectionOnBitmap; the one-argument constructor
     * leaves this default in place.
     */
    private AdComplianceConfig.OcrEngine ocrEngine = AdComplianceConfig.DEFAULT_OCR_ENGINE;

    /**
     * Kept as a field so the listener's onADReceive can call show on the same instance it was
     * created with.
     */
    UnifiedInterstitialAD iad;

    /**
     * Shared by every failure callback of both networks: the first failure raises it to 1 and
     * loads the fallback, and since it is never reset, later failures on this instance, including
     * after another show() call, load nothing more.
     */
    int errCnt = 0;

    /**
     * Filled from the AdNet response in show(); fallbackPosId may stay null, in which case the
     * retry in loadAd does nothing.
     */
    AdNewConfig.AdPosId mainPosId;

    AdNewConfig.AdPosId fallbackPosId;


    /**
     * Lets the caller pick the OCR engine used for the compliance check.
     */
    public AdNewInter(Activity activity, AdComplianceConfig.OcrEngine ocrEngine) {
        this.activity = activity;
        this.ocrEngine = ocrEngine;
    }

    /**
     * 便捷方法：创建支持RapidOCR的广告实例
     */
    public static AdNewInter createWithRapidOCR(Activity activity) {
        return new AdNewInter(activity, AdComplianceConfig.OcrEngine.RAPID_OCR);
    }

    /**
     * 便捷方法：创建支持MLKit的广告实例
     */
    public static AdNewInter createWithMLKit(Activity activity) {
        return new AdNewInter(activity, AdComplianceConfig.OcrEngine.MLKIT);
    }

    /**
     * 构造函数
     *
     * @param activity 当前 Activity
     */
    public AdNewInter(Activity activity) {
        // Leaves ocrEngine at its field default.
        this.activity = activity;
    }

    /**
     * 显示新的插屏广告
     */
    public void show() {

        // Stops before any preference or network work when EnvChecker reports a limited
        // environment.
        if (EnvChecker.isLimit(activity)) {
            return; // 环境检测不通过，直接返回
        }

        // 检查10分钟内是否已经显示过广告
        if (wasShownInLastTenMinutes()) {
            return;
        }



        // 获取广告位ID
        AdNet.getAdPos(AdPosConst.TT_NEW_INTER, res -> {

            if (res == null || res.mainPosId == null) {
                return;
            }
            mainPosId = res.mainPosId;
            fallbackPosId = res.fallbackPosId;
            loadAd(mainPosId);
        });
    }

    /**
     * 检查10分钟内是否已经显示过广告
     */
    private boolean wasShownInLastTenMinutes() {
        // Default 0 means no ad was ever recorded, so the difference is the full current time and
        // the check returns false.
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastShownTime = prefs.getLong(KEY_LAST_INTER_AD_SHOWN, 0);
        long currentTime = System.currentTimeMillis();
        // 10分钟 = 10 * 60 * 1000 毫秒
        long tenMinutesInMillis = 10 * 60 * 1000;
        // Example: a stored time of 1,000,000 and a current time of 1,599,999 give 599,999 <
        // 600,000, so true; at 1,600,000 the result is false. A stored time later than the current
        // time gives a negative difference and also counts as recent.
        return (currentTime - lastShownTime) < tenMinutesInMillis;
    }

    /**
     * 记录广告显示时间
     */
    private void recordAdShown() {
        // Called only after an ad is actually shown or reported shown, so a failed load does not
        // start the ten-minute window.
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_INTER_AD_SHOWN, System.currentTimeMillis());
        // apply() writes asynchronously; a show() called immediately afterwards still reads the
        // new value from the in-memory preferences.
        editor.apply();
    }

    private void loadAd(AdNewConfig.AdPosId adPosId) {
        // A null position, such as a missing fallback, ends the chain silently; platform values
        // other than 1 and 2 also load nothing.
        if (adPosId != null) {

            if (adPosId.platform == 1) {
                // 字节跳动广告 (Pangle)
                loadTTAd(adPosId.openAppId, adPosId.posId);
            }

            if (adPosId.platform == 2) {
                // QQ广告 (GDT)
                loadQQAd(adPosId.openAppId, adPosId.posId);
            }
        }
    }

    /**
     * 遍历 WindowManager，返回最上层含有子视图的窗口根视图（通常是 SDK 的弹窗）
     *
     * @return 找到的 View 对象，如果未找到则返回 null
     */
    private View findSdkDialogView() {
        // Reads the process-wide window list through reflection on WindowManagerGlobal's static
        // instance and its mViews field, so it sees windows the SDK added itself, such as dialogs,
        // not only the activity's own views.
        try {
            Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
            Field wmgsField = wmgClass.getDeclaredField("sDefaultWindowManager");
            wmgsField.setAccessible(true);
            Object wmgsInstance = wmgsField.get(null);

            Field mViewsField = wmgClass.getDeclaredField("mViews");
            mViewsField.setAccessible(true);
            // 此时的 mViews 是所有活动 Window 的 DecorView 列表
            ArrayList<View> mViews = (ArrayList<View>) mViewsField.get(wmgsInstance);

            // Scans from the last entry down, so the most recently added window wins; the first
            // ViewGroup root with at least one child is returned, and empty roots are skipped.
            for (int i = mViews.size() - 1; i >= 0; i--) {
                View decorView = mViews.get(i);

                if (decorView instanceof ViewGroup) {
                    ViewGroup rootView = (ViewGroup) decorView;
                    if (rootView.getChildCount() > 0) {
                        return rootView;
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing field, is logged and turns into a null
            // result that callers check before use.
            Log.e("SDK_DIALOG_FINDER", "遍历 WindowManager 失败", e);
        }
        return null;
    }


    /**
     * Initialises the GDT SDK with the given app id, starts it, and only on successful start
     * builds and loads the interstitial on the UI thread.
     */
    private void loadQQAd(String openAppId, String posId) {

        // 注意：QQ广告使用activity参数
        GDTAdSdk.initWithoutStart(activity, openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener refers back to iad, which is assigned before loadAD is
                        // called below, so callbacks can use it.
                        iad = new UnifiedInterstitialAD(activity, posId, new UnifiedInterstitialADListener() {
                            @Override
                            public void onADReceive() {
                                // Shown as soon as it arrives, and the time is recorded at this
                                // point rather than on exposure.
                                iad.show(activity);
                                // 记录广告显示时间
                                recordAdShown();
                            }

                            @Override
                            public void onVideoCached() {

                            }

                            @Override
                            public void onNoAD(AdError adError) {
                                // Each failure path checks errCnt == 0 first, so only the first
                                // failure across both networks triggers the fallback load.
                                if (errCnt == 0) {
                                    errCnt++;
                                    loadAd(fallbackPosId);
                                }
                            }

                            @Override
                            public void onADOpened() {

                            }

                            @Override
                            public void onADExposure() {

                            }

                            @Override
                            public void onADClicked() {

                            }

                            @Override
                            public void onADLeftApplication() {

                            }

                            @Override
                            public void onADClosed() {
                            }

                            // Hides first so the ad is not visible while the screenshot and OCR
                            // run; the check later either restores or removes it.
                            @Override
                            public void onRenderSuccess() {
                                // 首先隐藏广告内容
                                hideAdContent();
                                // 进行截屏和安全检测
                                performAdScreenshotAndComplianceCheck();
                            }

                            @Override
                            public void onRenderFail() {
                                if (errCnt == 0) {
                                    errCnt++;
                                    loadAd(fallbackPosId);
                                }
                            }
                        });

                        iad.loadAD();
                    }
                });
            }

            @Override
            public void onStartFailed(Exception e) {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });
    }

    /**
     * Ensures the Pangle SDK is ready, then loads a full-screen video ad in portrait and shows it
     * immediately on load.
     */
    private void loadTTAd(String openAppId, String posId) {
        initTTSDK(openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
                // 加载全屏视频广告（插屏广告）
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(posId)
                        .setSupportDeepLink(true)
                        .setOrientation(TTAdConstant.VERTICAL)
                        .setExpressViewAcceptedSize(500, 500)
                        .build();

                mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int i, String s) {
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                        // The interaction listener must be set before showFullScreenVideoAd so
                        // that onAdShow is delivered for this display.
                        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                // 记录广告显示时间
                                recordAdShown();
                                Log.d(TAG, "TT Full Screen Video Ad shown - hiding for compliance check");
                                // 首先隐藏广告内容
                                hideAdContent();
                                // The check is posted 500 ms after onAdShow through the host
                                // activity's decor view, giving the ad window time to lay out
                                // before it is captured.
                                activity.runOnUiThread(() -> {
                                    // 使用延迟确保视图已完全渲染
                                    activity.getWindow().getDecorView().postDelayed(() -> {
                                        // 进行截屏和安全检测
                                        performAdScreenshotAndComplianceCheck();
                                    }, 500);
                                });
                            }

                            @Override
                            public void onAdClose() {

                            }

                            @Override
                            public void onAdVideoBarClick() {

                            }

                            @Override
                            public void onVideoComplete() {

                            }

                            @Override
                            public void onSkippedVideo() {

                            }
                        });
                        // 显示广告
                        ttFullScreenVideoAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                    }

                    @Override
                    public void onFullScreenVideoCached() {

                    }

                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                    }
                });
            }

            @Override
            public void fail(int i, String s) {
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
            }
        });
    }

    private void initTTSDK(String openAppId, TTAdSdk.InitCallback initCallback) {
        // When the SDK is already ready, success() runs at once on the caller's thread and the
        // config below is not applied again. An openAppId from a later position therefore does not
        // re-initialize the SDK.
        if (TTAdSdk.isSdkReady()) {
            initCallback.success();
        } else {
            TTAdSdk.init(activity, new TTAdConfig
                    .Builder()
                    .appId(openAppId)
                    .useMediation(false)
                    .supportMultiProcess(true)
                    .appName("万能电视遥控器")
                    .build());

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
     * 查找广告容器
     *
     * @param rootView 根视图
     * @return 广告容器视图
     */
    private ViewGroup findAdContainer(ViewGroup rootView) {
        // Depth-first, pre-order search that returns the first ViewGroup, this one or a
        // descendant, that isLikelyAdContainer accepts.
        if (rootView == null) {
            return null;
        }

        // 检查当前视图是否为广告容器
        if (isLikelyAdContainer(rootView)) {
            return rootView;
        }

        // 遍历子视图
        for (int i = 0; i < rootView.getChildCount(); i++) {

            View childView = rootView.getChildAt(i);
            if (childView instanceof ViewGroup) {
                ViewGroup adContainer = findAdContainer((ViewGroup) childView);
                if (adContainer != null) {
                    return adContainer;
                }
            }
        }

        return null;
    }

    /**
     * 判断视图是否可能是广告容器
     *
     * @param view 要检查的视图
     * @return 是否可能是广告容器
     */
    private boolean isLikelyAdContainer(ViewGroup view) {
        if (view == null) {
            return false;
        }

        // 根据类名判断
        String className = view.getClass().getSimpleName().toLowerCase();
        // Matches substrings of the lower-cased simple class name, so a class such as HeaderView
        // also passes because it contains "ad".
        if (className.contains("ad") ||
                className.contains("banner") ||
                className.contains("interstitial") ||
                className.contains("fullscreen")) {
            return true;
        }

        // 根据尺寸判断（通常广告容器有一定尺寸）
        return view.getWidth() > 100 && view.getHeight() > 100 && view.getChildCount() > 0;
    }

    /**
     * 在指定Activity中查找广告容器
     *
     * @param targetActivity 目标Activity
     * @return 广告容器视图
     */
    private ViewGroup findAdContainerInActivity(Activity targetActivity) {
        // Tries four searches in order, known class names, known resource ids, the recursive
        // likely-container search, and the largest visible container, and returns the first
        // non-null result.
        try {
            // 方法1: 查找已知的广告容器类名
            ViewGroup adContainer = findAdContainerByKnownClasses(targetActivity);
            if (adContainer != null) {
                Log.d(TAG, "Found ad container by known classes: " + adContainer.getClass().getSimpleName());
                return adContainer;
            }

            // 方法2: 查找常见的广告容器资源ID
            adContainer = findAdContainerByResourceId(targetActivity);
            if (adContainer != null) {
                Log.d(TAG, "Found ad container by resource ID: " + adContainer.getClass().getSimpleName());
                return adContainer;
            }

            // 方法3: 递归查找第一个可能的广告容器
            View contentView = targetActivity.findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                adContainer = findAdContainer((ViewGroup) contentView);
                if (adContainer != null) {
                    Log.d(TAG, "Found ad container by recursive search: " + adContainer.getClass().getSimpleName());
                    return adContainer;
                }
            }

            // 方法4: 查找最大的可见容器（启发式方法）
            adContainer = findLargestVisibleContainer(targetActivity);
            if (adContainer != null) {
                Log.d(TAG, "Found ad container by size heuristic: " + adContainer.getClass().getSimpleName());
                return adContainer;
            }

            Log.w(TAG, "No ad container found in activity: " + targetActivity.getClass().getSimpleName());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error finding ad container in activity", e);
            return null;
        }
    }

    /**
     * 执行广告截屏和合规检测
     */
    private void performAdScreenshotAndComplianceCheck() {
        Log.d(TAG, "Starting ad screenshot and security check...");

        // 在主线程中执行截屏操作
        activity.runOnUiThread(() -> {
            try {
                // 获取当前最上层的Activity
                Activity topActivity = ActivityUtils.getTopActivity();
                if (topActivity == null) {
                    Log.w(TAG, "Top activity is null, skipping security check");
                    return;
                }

                // 如果顶层是应用自己的Activity，广告显示在 SDK 弹窗中，对弹窗截屏
                if (topActivity.getClass().getName().contains("com.bririvel.xyz")) {
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View csjView = findSdkDialogView();
                            Bitmap screenshot = PoliceUtils.getBitmapFromView(csjView);
                            performSecurityDetectionOnBitmap(screenshot);
                        }
                    }, 500);
                } else {
                    Log.d(TAG, "Using top activity for screenshot: " + topActivity.getClass().getSimpleName());

                    // 查找广告容器
                    ViewGroup adContainer = findAdContainerInActivity(topActivity);
                    Bitmap screenshot = null;
                    if (adContainer != null) {
                        Log.i(TAG, "Found specific ad container: " + adContainer.getClass().getSimpleName() + " (" + adContainer.getWidth() + "x" + adContainer.getHeight() + ")");
                        screenshot = PoliceUtils.getBitmapFromView(adContainer);
                    } else {
                        // 如果找不到特定广告容器，使用整个Activity内容
                        Log.w(TAG, "No specific ad container found, trying content view");
                        // 尝试使用 android.R.id.content 作为后备方案
                        View contentView = topActivity.findViewById(android.R.id.content);
                        if (contentView != null) {
                            screenshot = PoliceUtils.getBitmapFromView(contentView);
                            Log.d(TAG, "Using content view for screenshot");
                        } else {
                            // 最后的后备方案：使用decor view
                            Log.w(TAG, "Content view is null, using decor view as fallback");
                            View decorView = topActivity.getWindow().getDecorView();
                            if (decorView != null) {
                                screenshot = PoliceUtils.getBitmapFromView(decorView);
                            }
                        }
                    }

                    // With no bitmap the check stops here; the ad stays in whatever visibility
                    // hideAdContent left it.
                    if (screenshot == null) {
                        Log.w(TAG, "Failed to capture screenshot, skipping security check");
                        return;
                    }

                    Log.d(TAG, "Successfully captured screenshot: " + screenshot.getWidth() + "x" + screenshot.getHeight());
                    performSecurityDetectionOnBitmap(screenshot);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error during ad screenshot and security check", e);
            }
        });
    }

    /**
     * 对Bitmap进行安全检测
     *
     * @param bitmap 要检测的Bitmap
     */
    private void performSecurityDetectionOnBitmap(Bitmap bitmap) {
        // Saves the bitmap under a generated name before OCR; if saving fails or throws, the ad is
        // made visible again rather than left hidden.
        try {
            // 使用BannerPoliceMan生成唯一文件名并保存截屏
            String filename = BannerPoliceMan.generateFilename("inter_ad_screenshot");
            File savedImage = PoliceUtils.saveBitmapToInternalStorage(activity, bitmap, filename);
            if (savedImage == null || !savedImage.exists()) {
                Log.w(TAG, "Failed to save screenshot, skipping MLKit analysis");
                showAdContent();
                return;
            }

            Log.d(TAG, "Screenshot saved, starting OCR analysis with " + ocrEngine + "...");

            // 根据配置选择OCR引擎
            if (ocrEngine == AdComplianceConfig.OcrEngine.RAPID_OCR) {
                // 使用RapidOCR分析截屏
                analyzeWithRapidOCR(bitmap, savedImage);
            } else {
                // 使用MLKit分析截屏
                analyzeWithMLKit(bitmap, savedImage);
            }
        } catch (Exception e) {
            showAdContent();
            Log.e(TAG, "Error during security detection on bitmap", e);
        }
    }

    /**
     * 使用MLKit分析Bitmap中的文本内容
     *
     * @param bitmap 要分析的Bitmap
     * @param savedFile 保存的图片文件
     */
    private void analyzeWithMLKit(Bitmap bitmap, File savedFile) {
    }

    /**
     * 使用RapidOCR分析Bitmap中的文本内容
     *
     * @param bitmap 要分析的Bitmap
     * @param savedFile 保存的图片文件
     */
    private void analyzeWithRapidOCR(Bitmap bitmap, File savedFile) {
        // The callback decides the ad's fate: blocked keywords remove it, while clean text, no
        // text or an OCR error all restore visibility; the saved file is deleted in both
        // callbacks.
        RapidOcrAnalyzer.getInstance(activity).analyzeImage(
                bitmap,
                new RapidOcrAnalyzer.AnalysisCallback() {
                    @Override
                    public void onTextRecognized(String recognizedText, float confidence) {
                        if (!recognizedText.isEmpty()) {
                            // 检查是否包含限制的关键词
                            if (containsBlockedKeywords(recognizedText)) {
                                Log.w(TAG, "Blocked keywords detected in ad content by RapidOCR");
                                // 处理屏蔽内容
                                handleBlockedAd("检测到违规内容 (RapidOCR)");
                            } else {
                                Log.i(TAG, "Ad compliance check passed by RapidOCR - showing ad content");
                                // 显示广告内容
                                activity.runOnUiThread(() -> {
                                    showAdContent();
                                });

                            }
                        } else {
                            Log.d(TAG, "No text found in ad content by RapidOCR - showing ad by default");
                            // 未识别到文本也显示广告内容
                            activity.runOnUiThread(() -> {
                                showAdContent();
                            });
                        }
                        // 删除临时图像文件
                        deleteImageFile(savedFile.getName());
                        Log.d(TAG, "RapidOCR analysis completed and temporary file cleaned up");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "RapidOCR analysis failed", e);
                        // 删除临时图像文件
                        deleteImageFile(savedFile.getName());
                        Log.w(TAG, "RapidOCR analysis failed - showing ad content by default");
                        // RapidOCR 分析失败也显示广告内容（避免误判）
                        activity.runOnUiThread(() -> {
                            showAdContent();
                        });
                    }
                }
        );
    }

    /**
     * 检查文本是否包含限制的关键词
     *
     * @param text 要检查的文本
     * @return 是否包含限制关键词
     */
    private boolean containsBlockedKeywords(String text) {
        // Null or empty text never counts as blocked.
        if (text == null || text.isEmpty()) {
            return false;
        }

        // 获取配置中的关键词
        String[] keywords = AdComplianceConfig.getBlockedKeywords();

        String lowerText = text.toLowerCase();
        // Returns on the first keyword found, in the order of the configured array. Example:
        // keyword "ABC" and text "xxabc" fail the raw check but pass the lower-cased one, since
        // "xxabc" contains "abc".
        for (String keyword : keywords) {
            // 同时检查原始大小写和小写形式
            if (text.contains(keyword) || lowerText.contains(keyword.toLowerCase())) {
                Log.w(TAG, "Detected blocked keyword: " + keyword);
                return true;
            }
        }

        return false;
    }

    /**
     * 显示广告内容（安全检测通过后调用）
     */
    private void showAdContent() {
        // Mirrors hideAdContent branch by branch, so the view made visible is found by the same
        // searches that hid it; any exception is logged and the ad is left as it was.
        try {
            // 获取当前最上层的Activity
            Activity topActivity = ActivityUtils.getTopActivity();
            if (topActivity != null) {
                // 如果顶层是应用自己的Activity，广告在 SDK 弹窗中
                if (topActivity.getClass().getName().contains("com.bririvel.xyz")) {
                    // The cast holds because findSdkDialogView only ever returns ViewGroups
                    // or null.
                    ViewGroup csjView = (ViewGroup) findSdkDialogView();
                    if (csjView != null) {
                        csjView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.d(TAG, "Showing ad content after compliance check passed in activity: " + topActivity.getClass().getSimpleName());

                    // 查找特定的广告容器
                    ViewGroup adContainer = findAdContainerInActivity(topActivity);
                    if (adContainer != null) {
                        adContainer.setVisibility(View.VISIBLE);
                        Log.d(TAG, "Specific ad container shown: " + adContainer.getClass().getSimpleName());
                    } else {
                        // 只显示广告相关的视图，而不是恢复整个Activity
                        boolean shownAdViews = showAdRelatedViews(topActivity);
                        if (shownAdViews) {
                            Log.d(TAG, "Ad-related views shown successfully");
                        } else {
                            // 如果找不到广告相关视图，尝试恢复内容视图作为后备方案
                            View contentView = topActivity.findViewById(android.R.id.content);
                            if (contentView != null) {
                                // Restores alpha as well as visibility, undoing the alpha 0
                                // fallback used in hideAdContent.
                                contentView.setAlpha(1.0f);
                                contentView.setVisibility(View.VISIBLE);
                                Log.d(TAG, "Content view shown using alpha restoration as fallback");
                            } else {
                                Log.w(TAG, "No suitable view found to show ad content");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing ad content", e);
        }
    }

    /**
     * 隐藏广告内容（用于安全检测）
     */
    private void hideAdContent() {
        // Hides the ad for the duration of the check, choosing the target the same way
        // showAdContent does: the top SDK window for this app's own activity, otherwise a
        // container, then matching views, then the content view's alpha.
        try {
            // 获取当前最上层的Activity
            Activity topActivity = ActivityUtils.getTopActivity();
            if (topActivity != null) {
                // 如果顶层是应用自己的Activity，广告在 SDK 弹窗中
                if (topActivity.getClass().getName().contains("com.bririvel.xyz")) {
                    // This branch posts the change to the UI thread, because onRenderSuccess and
                    // onAdShow may call this method from another thread.
                    ViewUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup csjView = (ViewGroup) findSdkDialogView();
                            if (csjView != null) {
                                csjView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "Hiding ad content for compliance check in activity: " + topActivity.getClass().getSimpleName());

                    // 查找特定的广告容器
                    ViewGroup adContainer = findAdContainerInActivity(topActivity);
                    if (adContainer != null) {
                        adContainer.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "Specific ad container hidden: " + adContainer.getClass().getSimpleName());
                    } else {
                        // 只隐藏广告相关的视图，而不是整个Activity
                        boolean hiddenAdViews = hideAdRelatedViews(topActivity);
                        if (hiddenAdViews) {
                            Log.d(TAG, "Ad-related views hidden successfully");
                        } else {
                            // 如果找不到广告相关视图，尝试隐藏内容视图作为后备方案
                            View contentView = topActivity.findViewById(android.R.id.content);
                            if (contentView != null) {
                                // Alpha keeps the content view laid out and measurable while
                                // making it invisible, so later container searches still see its
                                // size.
                                contentView.setAlpha(0.0f);
                                Log.d(TAG, "Content view hidden using alpha as fallback");
                            } else {
                                Log.w(TAG, "No suitable view found to hide ad content");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error hiding ad content", e);
        }
    }

    /**
     * 处理被屏蔽的广告内容
     *
     * @param reason 屏蔽原因
     */
    private void handleBlockedAd(String reason) {
        Log.w(TAG, "Ad blocked: " + reason);
        // Runs on the UI thread because it removes windows and finishes activities.
        activity.runOnUiThread(() -> {
            // 添加启动器判断逻辑
            Activity topActivity = ActivityUtils.getTopActivity();

            if (topActivity != null) {
                String className = topActivity.getClass().getName();
                String appPackageName = "com.bririvel.xyz";

                // 如果顶层是应用自己的Activity，直接移除 SDK 弹窗
                if (topActivity.getClass().getName().contains("com.bririvel.xyz")) {
                    View view = findSdkDialogView();
                    if (view != null) {
                        WindowManager wm  = (WindowManager) (topActivity.getSystemService(Context.WINDOW_SERVICE));
                        wm.removeViewImmediate(view);
                    }
                } else {
                    Log.d(TAG, "Top activity: " + topActivity.getClass().getSimpleName() + ", package: " + className + ", app package: " + appPackageName);

                    // 检查是否是外部启动器（非本应用包名）
                    if (!className.contains(appPackageName)) {
                        Log.i(TAG, "Closing external activity: " + topActivity.getClass().getSimpleName());
                        topActivity.finish();
                    } else {
                        Log.i(TAG, "Keeping app's own activity: " + topActivity.getClass().getSimpleName());
                    }
                }
            }
        });
    }

    /**
     * 通过已知的广告容器类名查找广告容器
     *
     * @param targetActivity 目标Activity
     * @return 广告容器视图
     */
    private ViewGroup findAdContainerByKnownClasses(Activity targetActivity) {
        // Searches under android.R.id.content only; errors are logged and return null so the next
        // search in findAdContainerInActivity runs.
        try {
            // 获取Activity的根视图
            View rootView = targetActivity.findViewById(android.R.id.content);
            if (rootView instanceof ViewGroup) {
                return findViewByKnownAdClasses((ViewGroup) rootView);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding ad container by known classes", e);
        }
        return null;
    }

    /**
     * 递归查找已知的广告容器类名
     *
     * @param rootView 根视图
     * @return 广告容器视图
     */
    private ViewGroup findViewByKnownAdClasses(ViewGroup rootView) {
        if (rootView == null) {
            return null;
        }

        // Uses the lower-cased fully qualified name, so package segments can match as well; the
        // first match in pre-order wins.
        String className = rootView.getClass().getName().toLowerCase();

        // 检查是否是已知的广告相关类
        if (className.contains("ttfullscreenvideoactivity") ||
                className.contains("unifiedinterstitialad") ||
                className.contains("expressadview") ||
                className.contains("nativeexpressadview") ||
                className.contains("fullscreenvideoview") ||
                className.contains("interstitialview") ||
                className.contains("adcontainer") ||
                className.contains("adlayout")) {
            return rootView;
        }

        // 递归查找子视图
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            if (childView instanceof ViewGroup) {
                ViewGroup adView = findViewByKnownAdClasses((ViewGroup) childView);
                if (adView != null) {
                    return adView;
                }
            }
        }

        return null;
    }

    /**
     * 通过资源ID查找广告容器
     *
     * @param targetActivity 目标Activity
     * @return 广告容器视图
     */
    private ViewGroup findAdContainerByResourceId(Activity targetActivity) {
        try {
            // 常见的广告容器资源ID
            String[] possibleAdIds = {
                    "ad_container",
                    "ad_layout",
                    "ad_view",
                    "ad_frame",
                    "interstitial_container",
                    "fullscreen_container",
                    "express_container",
                    "native_ad_container"
            };

            for (String idName : possibleAdIds) {
                // getIdentifier resolves the name only in the top activity's own package and
                // returns 0 when no such id exists; the first id whose view is a ViewGroup wins,
                // in array order.
                int resId = targetActivity.getResources().getIdentifier(
                        idName, "id", targetActivity.getPackageName());
                if (resId != 0) {
                    View adView = targetActivity.findViewById(resId);
                    if (adView instanceof ViewGroup) {
                        Log.d(TAG, "Found ad container by resource ID: " + idName);
                        return (ViewGroup) adView;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding ad container by resource ID", e);
        }
        return null;
    }

    /**
     * 查找最大的可见容器（启发式方法）
     *
     * @param targetActivity 目标Activity
     * @return 广告容器视图
     */
    private ViewGroup findLargestVisibleContainer(Activity targetActivity) {
        try {
            View contentView = targetActivity.findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                // Starts with no candidate, so the result is null when no visible, laid-out
                // ViewGroup qualifies.
                return findLargestContainer((ViewGroup) contentView, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding largest visible container", e);
        }
        return null;
    }

    /**
     * 递归查找最大的容器
     *
     * @param rootView 根视图
     * @param currentLargest 当前最大的容器
     * @return 最大的容器
     */
    private ViewGroup findLargestContainer(ViewGroup rootView, ViewGroup currentLargest) {
        // Walks the whole tree in pre-order, carrying the best candidate so far through the
        // recursion.
        if (rootView == null) {
            return currentLargest;
        }

        // 检查当前容器是否比之前找到的更大
        if (rootView.getVisibility() == View.VISIBLE &&
                rootView.getWidth() > 0 && rootView.getHeight() > 0) {

            int currentArea = rootView.getWidth() * rootView.getHeight();
            int largestArea = currentLargest != null ?
                    currentLargest.getWidth() * currentLargest.getHeight() : 0;

            // 如果当前容器更大，并且不是活动的根视图
            if (currentArea > largestArea &&
                    currentArea < rootView.getRootView().getWidth() * rootView.getRootView().getHeight()) {
                currentLargest = rootView;
            }
        }

        // 递归检查子视图
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            if (childView instanceof ViewGroup) {
                currentLargest = findLargestContainer((ViewGroup) childView, currentLargest);
            }
        }

        return currentLargest;
    }

    /**
     * 隐藏广告相关的视图
     *
     * @param targetActivity 目标Activity
     * @return 是否找到并隐藏了广告视图
     */
    private boolean hideAdRelatedViews(Activity targetActivity) {
        // Used only when no container was found; returns whether at least one view was hidden.
        try {
            View contentView = targetActivity.findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                return hideAdViewsRecursively((ViewGroup) contentView);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error hiding ad-related views", e);
        }
        return false;
    }

    /**
     * 显示广告相关的视图
     *
     * @param targetActivity 目标Activity
     * @return 是否找到并显示了广告视图
     */
    private boolean showAdRelatedViews(Activity targetActivity) {
        try {
            View contentView = targetActivity.findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                return showAdViewsRecursively((ViewGroup) contentView);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing ad-related views", e);
        }
        return false;
    }

    /**
     * 递归隐藏广告相关的视图
     *
     * @param rootView 根视图
     * @return 是否找到并隐藏了广告视图
     */
    private boolean hideAdViewsRecursively(ViewGroup rootView) {
        // Hides every matching view in the tree, not just the first, and keeps descending into a
        // hidden ViewGroup's children.
        if (rootView == null) {
            return false;
        }

        boolean foundAdView = false;

        // 检查当前视图是否是广告相关的视图
        if (isAdRelatedView(rootView)) {
            rootView.setVisibility(View.INVISIBLE);
            foundAdView = true;
            Log.d(TAG, "Hidden ad-related view: " + rootView.getClass().getSimpleName());
        }

        // 递归检查子视图
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            if (childView instanceof ViewGroup) {
                if (hideAdViewsRecursively((ViewGroup) childView)) {
                    foundAdView = true;
                }
            } else if (isAdRelatedView(childView)) {
                childView.setVisibility(View.INVISIBLE);
                foundAdView = true;
                Log.d(TAG, "Hidden ad-related child view: " + childView.getClass().getSimpleName());
            }
        }

        return foundAdView;
    }

    /**
     * 递归显示广告相关的视图
     *
     * @param rootView 根视图
     * @return 是否找到并显示了广告视图
     */
    private boolean showAdViewsRecursively(ViewGroup rootView) {
        // Restores only matching views that are currently INVISIBLE, so views that were VISIBLE or
        // GONE before are left untouched and not counted.
        if (rootView == null) {
            return false;
        }

        boolean foundAdView = false;

        // 检查当前视图是否是广告相关的视图
        if (isAdRelatedView(rootView) && rootView.getVisibility() == View.INVISIBLE) {
            rootView.setVisibility(View.VISIBLE);
            foundAdView = true;
            Log.d(TAG, "Shown ad-related view: " + rootView.getClass().getSimpleName());
        }

        // 递归检查子视图
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            if (childView instanceof ViewGroup) {
                if (showAdViewsRecursively((ViewGroup) childView)) {
                    foundAdView = true;
                }
            } else if (isAdRelatedView(childView) && childView.getVisibility() == View.INVISIBLE) {
                childView.setVisibility(View.VISIBLE);
                foundAdView = true;
                Log.d(TAG, "Shown ad-related child view: " + childView.getClass().getSimpleName());
            }
        }

        return foundAdView;
    }

    /**
     * 判断视图是否是广告相关的视图
     *
     * @param view 要检查的视图
     * @return 是否是广告相关的视图
     */
    private boolean isAdRelatedView(View view) {
        // Substring tests on the lower-cased full and simple class names, so matches are broad;
        // for example a simple name containing "video" or "fullscreen" matches whatever its
        // package.
        if (view == null) {
            return false;
        }

        String className = view.getClass().getName().toLowerCase();
        String simpleName = view.getClass().getSimpleName().toLowerCase();

        // 检查是否是广告相关的类名
        return className.contains("gdt") ||
                className.contains("qq") ||
                className.contains("unifiedinterstitial") ||
                className.contains("gdtad") ||
                simpleName.contains("interstitial") ||
                simpleName.contains("unified") ||
                // 字节跳动广告相关类
                className.contains("bytedance") ||
                className.contains("pangle") ||
                className.contains("ttfullscreen") ||
                className.contains("ttad") ||
                className.contains("fullscreenvideo") ||
                simpleName.contains("fullscreen") ||
                simpleName.contains("video") ||
                // 通用广告类
                (simpleName.contains("ad") && (simpleName.contains("view") || simpleName.contains("container") || simpleName.contains("layout") || simpleName.contains("frame")));
    }

    /**
     * 删除图像文件
     * @param filename 要删除的文件名
     */
    private void deleteImageFile(String filename) {
        try {
            // 删除临时保存的图像文件
            File imageDir = new File(activity.getFilesDir(), "ad_images");
            File imageFile = new File(imageDir, filename);
            if (imageFile.exists()) {
                // The result of delete is only logged; a failed delete leaves the file in place.
                boolean deleted = imageFile.delete();
                Log.d(TAG, "Temporary image file deleted: " + deleted +
                        " - " + imageFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete image file: " + filename, e);
        }
    }
}
