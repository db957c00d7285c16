/*
 * Shows a single banner ad inside a caller-supplied container, taking it from one of two ad SDKs
 * chosen by the position config that AdNet returns. show() fetches a main and a fallback position,
 * loadAd dispatches on the platform code, and the platform loader hides the container and inserts
 * the ad view plus a drawn close button. A white loading overlay is then laid over the ad. After a
 * short delay checkAdContent hands the container to BannerPoliceMan: approval makes the container
 * visible and fades the overlay out, while a block or a detection error empties the container. The
 * first failure on either SDK path retries once with the fallback position, tracked by the shared
 * errCnt counter.
 */
package com.bririvel.xyz.ad.pos;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bririvel.xyz.ad.AdNet;
import com.bririvel.xyz.ad.cfg.AdNewConfig;
import com.bririvel.xyz.ad.cfg.AdPosConst;
import com.bririvel.xyz.ad.guard.police.BannerPoliceMan;
import com.bririvel.xyz.ad.tool.EnvChecker;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class AdBanner {

    /**
     * Host for every view this class adds; removeAllViews on it is how the ad, close button and
     * overlay are discarded together.
     */
    private final ViewGroup mBannerContainer;
    private final Activity activity;
    /**
     * Set in show() from the AdNet response; fallbackPosId may be null, in which case the single
     * retry through loadAd does nothing.
     */
    AdNewConfig.AdPosId mainPosId;
    AdNewConfig.AdPosId fallbackPosId;
    /**
     * Counts failures across both SDK paths; only the step from 0 to 1 triggers the fallback load,
     * so a failure of the fallback itself is not retried.
     */
    int errCnt = 0;
    /**
     * Points at the overlay currently covering the ad, or null; it is cleared by the fade end
     * action or directly when the container is emptied after a check.
     */
    private View complianceOverlay; // 合规性画面

    public AdBanner(Activity activity, FrameLayout viewGroup) {
        this.activity = activity;
        this.mBannerContainer = viewGroup;
    }

    public void show() {
        // Nothing is requested when EnvChecker.isLimit reports true for this activity.
        if (EnvChecker.isLimit(activity)) {
            return;
        }

        // A null response leaves the container untouched; otherwise the main position is tried
        // first.
        AdNet.getAdPos(AdPosConst.BANNER, (adPosInfo) -> {
            if (adPosInfo != null) {
                mainPosId = adPosInfo.mainPosId;
                fallbackPosId = adPosInfo.fallbackPosId;
                loadAd(mainPosId);
            }
        });
    }

    private void loadAd(AdNewConfig.AdPosId adPosId) {
        if (adPosId != null) {
            // Platform 1 goes to the TT SDK and 2 to the GDT SDK; any other code is ignored
            // without a fallback attempt.
            if (adPosId.platform == 1) {
                loadTTAd(adPosId.openAppId, adPosId.posId);
            }

            if (adPosId.platform == 2) {
                loadQQAd(adPosId.openAppId, adPosId.posId);
            }
        }
    }

    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        // 预先声明宽高
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        int width = screenSize.x;
        // Height is the screen width divided by 6.4 and rounded, e.g. a 1080 px wide screen gives
        // 1080 / 6.4 = 168.75, rounded to 169 px.
        int height = Math.round(screenSize.x / 6.4f);
        Log.d("AdBanner", "QQ Banner size: width=" + width + ", height=" + height);
        return new FrameLayout.LayoutParams(width, height);
    }

    /**
     * 创建原生的关闭按钮视图
     */
    private View createCloseButton() {
        // 创建原生关闭按钮容器布局 - 右上角
        FrameLayout closeButtonLayout = new FrameLayout(activity);
        // A 24 dp square, converted with dpToPx so the button has the same physical size on every
        // density.
        int buttonSize = dpToPx(24);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize,
                buttonSize);
        // Pinned to the container's top-right corner with 8 dp insets; these params travel with
        // the view because addView(closeButton) is later called without params of its own.
        layoutParams.gravity = Gravity.END | Gravity.TOP; // 右上角
        layoutParams.setMargins(0, dpToPx(8), dpToPx(8), 0);
        closeButtonLayout.setLayoutParams(layoutParams);

        // 创建圆形背景
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setColor(Color.parseColor("#CC000000")); // 80%透明度黑色
        circleDrawable.setStroke(dpToPx(2), Color.WHITE);
        closeButtonLayout.setBackground(circleDrawable);

        // 添加阴影效果
        closeButtonLayout.setElevation(dpToPx(4));

        // 创建关闭图标 (X符号)
        TextView closeIcon = new TextView(activity);
        closeIcon.setText("✕");
        closeIcon.setTextColor(Color.WHITE);
        closeIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeIcon.setGravity(Gravity.CENTER);
        closeIcon.setTypeface(null, android.graphics.Typeface.BOLD);
        // The glyph fills the whole circle and is centered, so the entire 24 dp area is the visual
        // target.
        closeButtonLayout.addView(closeIcon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 添加点击事件和触摸反馈
        closeButtonLayout.setOnClickListener(v -> {
            // 按钮点击动画
            v.animate()
             .scaleX(0.8f)
             .scaleY(0.8f)
             .setDuration(100)
             .withEndAction(() -> {
                 // Removal waits until the shrink-and-restore animation finishes, about 200 ms,
                 // and removeAllViews drops the ad and any overlay along with the button.
                 v.animate()
                  .scaleX(1.0f)
                  .scaleY(1.0f)
                  .setDuration(100)
                  .withEndAction(() -> {
                   // 移除广告容器
                   this.mBannerContainer.removeAllViews();
                  })
                  .start();
             })
             .start();
        });

        // 添加触摸反馈效果
        closeButtonLayout.setOnTouchListener((v, event) -> {
            // Press feedback scales to 0.9 on down and restores on up or cancel.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate()
                     .scaleX(0.9f)
                     .scaleY(0.9f)
                     .setDuration(100)
                     .start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate()
                     .scaleX(1.0f)
                     .scaleY(1.0f)
                     .setDuration(100)
                     .start();
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's normal handling still
            // delivers the click to the listener above.
            return false;
        });

        return closeButtonLayout;
    }

    /**
     * 将dp转换为px
     */
    private int dpToPx(int dp) {
        // applyDimension multiplies by the display density and the cast truncates, e.g. 24 dp at
        // density 2.75 is 66.0 and becomes 66 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                activity.getResources()
                        .getDisplayMetrics());
    }

    /**
     * 创建合规性画面
     */
    private View createComplianceOverlay() {
        // 创建简洁的合规性画面布局
        FrameLayout overlayLayout = new FrameLayout(activity);
        overlayLayout.setBackgroundColor(Color.parseColor("#FFFFFF")); // 纯白色背景

        // 确保覆盖层是可交互的，防止点击穿透
        overlayLayout.setClickable(true);
        overlayLayout.setFocusable(true);

        // 创建居中的加载文本
        TextView loadingText = new TextView(activity);
        loadingText.setText("加载中..");
        loadingText.setTextColor(Color.parseColor("#666666")); // 中等灰色文字
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); // 较小字号
        loadingText.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.CENTER;
        overlayLayout.addView(loadingText, textParams);

        return overlayLayout;
    }

    /**
     * 添加合规性画面覆盖到广告容器
     */
    private void addComplianceOverlay() {
        // The previous overlay starts fading out here, but the new one is only created in the
        // posted runnable, so the old fade and the new overlay can overlap briefly.
        if (complianceOverlay != null) {
            // 如果已经存在，先移除
            removeComplianceOverlay();
        }

        // 获取广告容器的实际尺寸并添加覆盖层
        mBannerContainer.post(new Runnable() {
            // Posted rather than run inline so child sizes are read on a later main-thread turn,
            // after the views just added have had a chance to be laid out.
            @Override
            public void run() {
                // 获取容器中广告View的实际尺寸
                int adWidth = 0;
                int adHeight = 0;

                // 遍历容器中的所有子View，找到广告View
                for (int i = 0; i < mBannerContainer.getChildCount(); i++) {
                    View child = mBannerContainer.getChildAt(i);
                    // Anything wider and taller than 50 dp counts as the ad, so the 24 dp close
                    // button never qualifies; e.g. at density 3 the threshold is 150 px and the
                    // button is 72 px.
                    if (child.getWidth() > dpToPx(50) && child.getHeight() > dpToPx(50)) {
                        adWidth = child.getWidth();
                        adHeight = child.getHeight();
                        Log.d("AdBanner", "Found ad view: " + child.getClass()
                                                                   .getSimpleName() + " size=" + adWidth + "x" + adHeight);
                        break;
                    }
                }

                // 如果没找到广告View，使用容器尺寸
                if (adWidth <= 0 || adHeight <= 0) {
                    // Falls back to the container's own size when no child passed the test, such
                    // as an ad not yet measured; both values can still be 0.
                    adWidth = mBannerContainer.getWidth();
                    adHeight = mBannerContainer.getHeight();
                    Log.d("AdBanner", "Using container size: " + adWidth + "x" + adHeight);
                }

                // 设置覆盖层的LayoutParams，完全匹配广告尺寸
                FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                        adWidth,
                        adHeight
                );
                // Centered so the overlay sits over an ad that is itself centered in the
                // container.
                overlayParams.gravity = Gravity.CENTER; // 居中对齐

                // 确保覆盖层在最顶层，可以拦截点击事件
                complianceOverlay = createComplianceOverlay();
                // An elevation of 10 dp draws above the close button's 4 dp, so the overlay also
                // hides the button until it is removed.
                complianceOverlay.setElevation(dpToPx(10)); // 设置高z轴值
                // The field is set before the view is added, so removeComplianceOverlay and the
                // check callbacks can reach it.
                mBannerContainer.addView(complianceOverlay, overlayParams);

                // 将覆盖层移到最前面
                complianceOverlay.bringToFront();

                // 添加淡入动画效果
                complianceOverlay.setAlpha(0f);
                // Starts fully transparent and fades in over 300 ms.
                complianceOverlay.animate().alpha(1f).setDuration(300).start();

                Log.d("AdBanner",
                        "Compliance overlay added with measured size: " + adWidth + "x" + adHeight);
            }
        });
    }

    /**
     * 移除合规性画面覆盖
     */
    private void removeComplianceOverlay() {
        // This only starts a 300 ms fade. complianceOverlay stays non-null until the end action
        // detaches it, unless a newer overlay has taken its place by then.
        if (complianceOverlay != null && mBannerContainer != null) {
            // Captured locally so the end action removes the view that was fading, even if the
            // field has been replaced meanwhile.
            View fadingOverlay = complianceOverlay;
            // 添加淡出动画效果
            complianceOverlay.animate()
                             .alpha(0f)
                             .setDuration(300)
                             .withEndAction(() -> {
                                 // 检查母体是否还存在
                                 if (mBannerContainer != null) {
                                     // removeView does nothing if the container was already
                                     // emptied by removeAllViews during the fade.
                                     mBannerContainer.removeView(fadingOverlay);
                                     if (complianceOverlay == fadingOverlay) {
                                         complianceOverlay = null;
                                     }
                                     Log.d("AdBanner",
                                             "Compliance overlay removed with fade-out animation");
                                 }
                             })
                             .start();
        }
    }

    /**
     * Initialises the GDT SDK with the position's app id and starts it; only after a successful
     * start is the banner view built and its load requested.
     */
    private void loadQQAd(String appId, String posId) {
        GDTAdSdk.initWithoutStart(activity, appId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                // View creation and container changes are moved onto the main thread instead of
                // running directly in the start callback.
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnifiedBannerView bv = new UnifiedBannerView(activity,
                                posId,
                                new UnifiedBannerADListener() {
                                    @Override
                                    public void onNoAD(AdError adError) {
                                        // The first no-fill triggers the fallback position; later
                                        // no-fills, including the fallback's own, are dropped.
                                        if (errCnt == 0) {
                                            errCnt++;
                                            loadAd(fallbackPosId);
                                        }
                                    }

                                    @Override
                                    public void onADReceive() {
                                        // The banner is already in the container, so the overlay
                                        // is laid over it here and the content check runs 300 ms
                                        // later; the overlay's post is queued first, so it is in
                                        // place before that check.
                                        Log.d("AdBanner", "onADExposure");
                                        // 在图片实际显示之前添加合规性画面
                                        addComplianceOverlay();

                                        // 延迟检测广告图片内容，确保图片已渲染
                                        mBannerContainer.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                checkAdContent();
                                            }
                                        }, 300);

                                        Log.d("AdBanner", "onADReceive");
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
                                        // Closing from the SDK clears the whole container, close
                                        // button and any overlay included.
                                        mBannerContainer.removeAllViews();
                                    }
                                });
                        // 大盘防屏弹，先隐藏
                        mBannerContainer.setVisibility(View.INVISIBLE);

                        // 需要将bv添加到container中，并调用loadAD
                        mBannerContainer.removeAllViews();
                        // The container stays invisible until checkAdContent approves the ad; the
                        // banner takes the screen-derived size from getUnifiedBannerLayoutParams.
                        mBannerContainer.addView(bv, getUnifiedBannerLayoutParams());
                        View closeButton = createCloseButton();
                        // Added after the banner so it draws on top of it; it is in place before
                        // any ad arrives.
                        mBannerContainer.addView(closeButton);
                        // Called only once the view is attached; the outcome comes back through
                        // onADReceive or onNoAD.
                        bv.loadAD();
                    }
                });
            }

            @Override
            public void onStartFailed(Exception e) {
                // A failed SDK start gets the same one-time fallback as a no-fill.
                if (errCnt == 0) {
                    errCnt++;
                    loadAd(fallbackPosId);
                }
                // 初始化失败的处理
            }
        });
    }

    /**
     * Unlike the GDT path, the ad view is only inserted into the container once the SDK reports a
     * successful render.
     */
    private void loadTTAd(String appId, String posId) {
        initTTSDK(appId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative mTTAdNative = TTAdSdk.getAdManager()
                                                .createAdNative(activity);
                // Requests one ad with a 375 x 180 accepted express size and deep links allowed.
                AdSlot adSlot = new AdSlot.Builder().setCodeId(posId)
                                                    .setSupportDeepLink(true)
                                                    .setAdCount(1)
                                                    .setExpressViewAcceptedSize(375, 180)
                                                    .build();
                mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        if (errCnt == 0) {
                            errCnt++;
                            loadAd(fallbackPosId);
                        }
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // A null or empty list returns without trying the fallback, leaving the
                        // container as it was.
                        if (ads == null || ads.size() == 0) {
                            return;
                        }
                        // Only the first ad in the list is used.
                        TTNativeExpressAd ttNativeExpressAd = ads.get(0);
                        ttNativeExpressAd.setSlideIntervalTime(50000);
                        // Choosing a dislike reason clears the whole container, as the close
                        // button does.
                        ttNativeExpressAd.setDislikeCallback(activity,
                                new TTAdDislike.DislikeInteractionCallback() {
                                    @Override
                                    public void onSelected(int i, String s, boolean b) {
                                        // 用户选择不喜欢原因后，移除广告展示
                                        mBannerContainer.removeAllViews();
                                    }

                                    @Override
                                    public void onShow() {
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                        ttNativeExpressAd.setExpressInteractionListener(
                                new TTNativeExpressAd.AdInteractionListener() {
                                    @Override
                                    public void onAdDismiss() {
                                    }

                                    @Override
                                    public void onAdShow(View view, int type) {
                                    }

                                    @Override
                                    public void onAdClicked(View view, int type) {
                                    }

                                    @Override
                                    public void onRenderSuccess(View view, float width,
                                                                float height) {
                                        // 大盘防屏弹，先隐藏
                                        mBannerContainer.setVisibility(View.INVISIBLE);

                                        // Add AD view to the container
                                        mBannerContainer.removeAllViews();
                                        // Full width and wrap-content height, centered; the width
                                        // and height reported by the render callback are not used.
                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        layoutParams.gravity = Gravity.CENTER;
                                        mBannerContainer.addView(view, layoutParams);
                                        View closeButton = createCloseButton();
                                        // Added after the ad so it draws above it; the overlay and
                                        // a 1000 ms delayed check follow, the same sequence as the
                                        // GDT path but with a longer wait.
                                        mBannerContainer.addView(closeButton);

                                        // 在图片实际显示之前添加合规性画面
                                        addComplianceOverlay();

                                        // 延迟检测广告图片内容，确保图片已渲染
                                        mBannerContainer.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                checkAdContent();
                                            }
                                        }, 1000);

                                    }

                                    @Override
                                    public void onRenderFail(View view, String msg, int code) {
                                        // A render failure is treated like a load error and gets
                                        // the one-time fallback.
                                        if (errCnt == 0) {
                                            errCnt++;
                                            loadAd(fallbackPosId);
                                        }
                                    }
                                });

                        // Nothing reaches the container until onRenderSuccess runs; a failure goes
                        // to onRenderFail instead.
                        ttNativeExpressAd.render();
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
     * Lets callers handle an already-ready SDK and a fresh start through the same callback.
     */
    private void initTTSDK(String appId, TTAdSdk.InitCallback cb) {
        // When the SDK is already ready, the callback runs synchronously and the appId argument
        // goes unused.
        if (TTAdSdk.isSdkReady()) {
            cb.success();
        } else {
            // Mediation is off and multi-process support on; the app name is fixed here rather
            // than taken from the position.
            TTAdSdk.init(activity,
                    new TTAdConfig.Builder()
                            .appId(appId)
                            .useMediation(false)
                            .supportMultiProcess(true)
                            .appName("万能电视遥控器")
                            .build());
            // The start result is forwarded as is, so a start failure reaches the caller's fail()
            // and its fallback logic.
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
     * 检测广告内容，判断是否允许显示
     */
    private void checkAdContent() {
        // Guards the delayed run; both fields are final and set in the constructor, so this only
        // trips if null was passed in.
        if (mBannerContainer == null || activity == null) {
            Log.w("AdBanner", "Cannot check ad content: container or activity is null");
            return;
        }

        // Detection inspects the container as it is now, with the overlay still on top; each
        // outcome is moved to the main thread before it touches views.
        Log.d("AdBanner", "Starting ad content detection...");

        // 异步执行广告内容检测
        BannerPoliceMan.preCheckAdContent(activity, mBannerContainer, new BannerPoliceMan.AdDetectionCallback() {
            @Override
            public void onAdApproved() {
                // 允许广告显示 - 执行fade-out动画和显示广告
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility is restored before the fade starts, so the 300 ms fade-out is
                        // what reveals the ad.
                        mBannerContainer.setVisibility(View.VISIBLE);
                        // 播放fade-out动画，完成后显示广告
                        removeComplianceOverlay();
                    }
                });
            }

            @Override
            public void onAdBlocked(String reason) {
                // 阻止广告显示 - 清除容器并移除画面
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 移除被阻止的广告
                        mBannerContainer.removeAllViews();
                        // removeAllViews above already detached the overlay, so only the reference
                        // is dropped; the container remains invisible.
                        complianceOverlay = null;
                        Log.i("AdBanner", "Blocked ad and overlay removed from container");
                    }
                });
            }

            @Override
            public void onDetectionFailed(Exception error) {
                // 检测失败 - 移除广告和画面以保证安全
                Log.e("AdBanner", "Ad detection failed: " + error.getMessage(), error);
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 移除广告和画面
                        mBannerContainer.removeAllViews();
                        // Same cleanup as a blocked ad, so a failed check never shows the ad.
                        complianceOverlay = null;
                        Log.i("AdBanner", "Ad and overlay removed due to detection failure");
                    }
                });
            }
        });
    }
}
