/*
 * Shows a full-screen splash ad before the app's main screen, or skips straight to
 * SplashLister.enterMain when the environment check says so, no position is configured, or loading
 * fails. showSplash fetches the splash ad positions asynchronously, then loadAd shows a loading
 * dialog and sends the main position to the TT SDK path (platform 1) or the QQ SDK path (platform
 * 2). Each path initializes its SDK, moves to the UI thread, checks again that the Activity and
 * container are still usable, and renders the ad into adContainer. A failure on the main position
 * starts one attempt on the fallback position, guarded by the shared errCnt, and a failure on the
 * fallback ends in enterMain. destroy clears the Activity, container and listener, and every
 * listener call in the SDK callbacks is guarded by a null check on splashLister.
 */
package com.bririvel.xyz.ad.pos;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ViewUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bririvel.xyz.ad.AdNet;
import com.bririvel.xyz.ad.cfg.AdNewConfig;
import com.bririvel.xyz.ad.cfg.AdPosConst;
import com.bririvel.xyz.ad.guard.police.SplashPoliceMan;
import com.bririvel.xyz.ad.tool.EnvChecker;
import com.bririvel.xyz.ad.tool.UIUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.concurrent.atomic.AtomicInteger;

public class AdSplash {

    private static final String TAG = "AdSplash";

    /**
     * Passed to the TT loadSplashAd call as its load timeout in milliseconds; the QQ path does not
     * use it.
     */
    private static final int SPLASH_AD_TIMEOUT_MS = 3000;

    /**
     * Created by showLoadingDialog and set back to null once dismissed, so a second
     * dismissLoadingDialog call finds nothing to dismiss.
     */
    private QMUITipDialog loadingDialog;
    /**
     * Static handle to the most recently constructed instance, used by
     * dismissLoadingDialogOnDetectionComplete; destroy clears it only while it still points to
     * this instance, so destroying an older splash does not detach a newer one.
     */
    private static AdSplash currentInstance;

    private SplashLister splashLister;
    private Activity context;
    private ViewGroup adContainer;

    /**
     * Counts main-position failures across both SDK paths. The first failure reads 0 and starts
     * the fallback; any later main-path failure reads 1 or more and goes to enterMain, so
     * loadAdFailBack is reached from here at most once.
     */
    private AtomicInteger errCnt = new AtomicInteger(0);

    /**
     * Filled by showSplash from the AdNet response; mainPosId is loaded first, and fallbackPosId
     * is used only after a main-path failure.
     */
    private AdNewConfig.AdPosId mainPosId;
    private AdNewConfig.AdPosId fallbackPosId;

    /**
     * Callbacks to the host screen: enterMain moves on past the splash, while onADDismissed is
     * raised only by the QQ ad's dismissal; the TT ad reports its close through enterMain instead.
     */
    public interface SplashLister {
        void onADDismissed();
        void enterMain();
    }

    public AdSplash(Activity context, SplashLister splashLister, ViewGroup adContainer) {
        this.context = context;
        this.splashLister = splashLister;
        this.adContainer = adContainer;
        // Registering this as currentInstance lets the static
        // dismissLoadingDialogOnDetectionComplete reach the dialog of the newest splash.
        currentInstance = this;
    }

    public void showSplash() {
        // When EnvChecker.isLimit reports a limited environment, no position is requested and the
        // host goes straight on.
        if (EnvChecker.isLimit(context)) {
            splashLister.enterMain();
            return;
        }

        // The position lookup is asynchronous. A null response, a missing main position or a main
        // position without posId all skip the ad; fallbackPosId may be null, in which case
        // loadAdFailBack later sends the host to enterMain.
        AdNet.getAdPos(AdPosConst.SPLASH, id -> {
            if (id == null || id.mainPosId == null || id.mainPosId.posId == null) {
                if (splashLister != null) {
                    splashLister.enterMain();
                }
                return;
            }
            mainPosId = id.mainPosId;
            fallbackPosId = id.fallbackPosId;
            loadAd();
        });
    }

    private void loadAd() {
        // The dialog goes up before any SDK work. No success callback here dismisses it; it comes
        // down in the SDK failure callbacks, in destroy, or through
        // dismissLoadingDialogOnDetectionComplete.
        showLoadingDialog();
        if (mainPosId != null) {
            // Platform 1 selects the TT SDK and 2 the QQ SDK; isFallback false marks this as the
            // main attempt, so its failures are routed through errCnt.
            if (mainPosId.platform == 1) {
                loadTTAd(mainPosId.openAppId, mainPosId.posId, false);
            }
            if (mainPosId.platform == 2) {
                loadQQAd(mainPosId.openAppId, mainPosId.posId, false);
            }
        } else {
            dismissLoadingDialog();
            splashLister.enterMain();
        }
    }

    /**
     * Runs the same platform dispatch on the fallback position with isFallback true, so any
     * failure there ends in enterMain rather than another retry.
     */
    private void loadAdFailBack() {
        if (fallbackPosId != null) {
            if (fallbackPosId.platform == 1) {
                loadTTAd(fallbackPosId.openAppId, fallbackPosId.posId, true);
            }
            if (fallbackPosId.platform == 2) {
                loadQQAd(fallbackPosId.openAppId, fallbackPosId.posId, true);
            }
        } else if (splashLister != null) {
            splashLister.enterMain();
        }
    }

    /**
     * Initializes the QQ SDK with the position's app id, then builds the splash ad on the UI
     * thread and shows it full screen in adContainer.
     */
    private void loadQQAd(String openAppId, String posId, boolean isFallback) {
        // Check if context is still valid
        if (context == null || context.isFinishing()) {
            Log.e(TAG, "Context is null or finishing");
            if (splashLister != null) {
                splashLister.enterMain();
            }
            return;
        }

        // initWithoutStart registers the app id, and start performs the asynchronous startup whose
        // result arrives in the listener below.
        GDTAdSdk.initWithoutStart(context, openAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                // Ensure UI operations run on main thread
                ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Check if context is still valid before creating SplashAD
                        if (context == null || context.isFinishing() || adContainer == null) {
                            // The Activity may have finished, or destroy may have run, while the
                            // SDK was starting, so the ad is abandoned and the host moves on.
                            Log.e(TAG, "Context or adContainer is null in QQ ad callback");
                            if (splashLister != null) {
                                splashLister.enterMain();
                            }
                            return;
                        }

                        // showFullScreenAd loads and displays into adContainer; the outcome comes
                        // back through this listener rather than as a return value.
                        new SplashAD(context, posId, new SplashADListener() {

                            @Override
                            public void onADDismissed() {
                                if (splashLister != null) {
                                    splashLister.onADDismissed();
                                }
                            }

                            @Override
                            public void onNoAD(AdError adError) {
                                dismissLoadingDialog();

                                String errorMsg = adError != null ? adError.toString() : "unknown error";
                                Log.e(TAG, "QQ ad failed to load: " + errorMsg);

                                if (isFallback) {
                                    if (splashLister != null) {
                                        splashLister.enterMain();
                                    }
                                } else {
                                    // A fallback failure ends the splash. A main failure starts
                                    // the fallback only if errCnt was still 0, for example a first
                                    // onNoAD; a second main failure from any callback goes to
                                    // enterMain.
                                    if (errCnt.getAndIncrement() == 0) {
                                        loadAdFailBack();
                                    } else {
                                        if (splashLister != null) {
                                            splashLister.enterMain();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onADPresent() {
                            }

                            @Override
                            public void onADClicked() {
                                Log.d(TAG, "QQ ad clicked");
                            }

                            @Override
                            public void onADTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onADExposure() {
                                // checkAdImage runs 800 ms after exposure, posted on the container
                                // so it executes on the UI thread; the TT path uses the same delay
                                // on show.
                                adContainer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SplashPoliceMan.checkAdImage(context, adContainer, true, true);
                                    }
                                }, 800);
                            }

                            @Override
                            public void onADLoaded(long expireTimestamp) {
                                Log.d(TAG, "QQ ad loaded");
                            }
                        }).showFullScreenAd(adContainer);
                    }
                });
            }

            @Override
            public void onStartFailed(Exception e) {
                // A failed SDK start is treated like a load failure: the dialog is taken down,
                // then the same fallback routing as onNoAD is applied.
                dismissLoadingDialog();

                Log.e(TAG, "QQ SDK initialization failed", e);

                if (isFallback) {
                    if (splashLister != null) {
                        splashLister.enterMain();
                    }
                } else {
                    if (errCnt.getAndIncrement() == 0) {
                        loadAdFailBack();
                    } else {
                        if (splashLister != null) {
                            splashLister.enterMain();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the screen size, initializes the TT SDK, loads the splash on the UI thread and
     * attaches its view to adContainer once it has rendered.
     */
    private void loadTTAd(String openAppId, String posId, boolean isFallback) {
        // Check if context is still valid
        if (context == null || context.isFinishing()) {
            Log.e(TAG, "Context is null or finishing");
            if (splashLister != null) {
                splashLister.enterMain();
            }
            return;
        }

        int adWidth = UIUtils.getScreenWidthInPx(context);
        int adHeight = UIUtils.getScreenHeight(context);

        initTTSDK(openAppId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // Ensure UI operations run on main thread
                ViewUtils.runOnUiThread(() -> {
                    // Check if context is still valid before creating ad
                    if (context == null || context.isFinishing() || adContainer == null) {
                        Log.e(TAG, "Context or adContainer is null in TT ad callback");
                        if (splashLister != null) {
                            splashLister.enterMain();
                        }
                        return;
                    }

                    // An AdNative bound to this Activity performs the load; the AdSlot carries the
                    // position id and the screen width and height read before init.
                    TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(posId)
                            .setExpressViewAcceptedSize(adWidth, adHeight)
                            .build();
                    // Load and render failures arrive through separate callbacks, and each does
                    // its own errCnt routing; the shared counter keeps the fallback from starting
                    // twice if more than one of them fires.
                    adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                        @Override
                        public void onSplashLoadSuccess(CSJSplashAd ad) {
                            Log.d(TAG, "TT splash ad load success");
                        }

                        @Override
                        public void onSplashLoadFail(CSJAdError error) {
                            dismissLoadingDialog();

                            String errorMsg = error != null ? error.toString() : "unknown error";
                            Log.e(TAG, "TT splash ad load fail: " + errorMsg);

                            if (isFallback) {
                                if (splashLister != null) {
                                    splashLister.enterMain();
                                }
                            } else {
                                if (errCnt.getAndIncrement() == 0) {
                                    loadAdFailBack();
                                } else {
                                    if (splashLister != null) {
                                        splashLister.enterMain();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onSplashRenderSuccess(CSJSplashAd ad) {
                            // Check if context is still valid
                            if (context == null || context.isFinishing() || adContainer == null) {
                                // Nothing is attached when the Activity has gone or destroy has
                                // cleared the container.
                                return;
                            }

                            if (ad != null) {
                                // onSplashAdShow schedules the same 800 ms checkAdImage as the QQ
                                // exposure callback, and onSplashAdClose sends the host to
                                // enterMain.
                                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                                    @Override
                                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                                        adContainer.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                SplashPoliceMan.checkAdImage(context, adContainer, true, true);
                                            }
                                        }, 800);
                                        Log.d(TAG, "TT splash ad show");
                                    }

                                    @Override
                                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                                        Log.d(TAG, "TT splash ad click");
                                    }

                                    @Override
                                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                                        if (splashLister != null) {
                                            splashLister.enterMain();
                                        }
                                    }
                                });
                                View view = ad.getSplashView();
                                if (view != null) {
                                    // The container is cleared and the view is detached from any
                                    // current parent before addView, since Android throws when a
                                    // child that already has a parent is added to another.
                                    adContainer.removeAllViews();
                                    UIUtils.removeFromParent(view);
                                    adContainer.addView(view);
                                } else {
                                    Log.e(TAG, "TT splash view is null");
                                    if (splashLister != null) {
                                        splashLister.enterMain();
                                    }
                                }
                            } else {
                                Log.e(TAG, "TT splash ad is null");
                                if (splashLister != null) {
                                    splashLister.enterMain();
                                }
                            }
                        }

                        @Override
                        public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError error) {
                            dismissLoadingDialog();

                            String errorMsg = error != null ? error.toString() : "unknown error";
                            Log.e(TAG, "TT splash render fail: " + errorMsg);

                            if (isFallback) {
                                if (splashLister != null) {
                                    splashLister.enterMain();
                                }
                            } else {
                                if (errCnt.getAndIncrement() == 0) {
                                    loadAdFailBack();
                                } else {
                                    if (splashLister != null) {
                                        splashLister.enterMain();
                                    }
                                }
                            }
                        }
                    }, SPLASH_AD_TIMEOUT_MS);
                });
            }

            // A failed SDK init gets the same dialog dismissal and fallback routing as a load
            // failure.
            @Override
            public void fail(int code, String msg) {
                dismissLoadingDialog();

                Log.e(TAG, "TT SDK initialization failed: " + msg + " (code: " + code + ")");

                if (isFallback) {
                    if (splashLister != null) {
                        splashLister.enterMain();
                    }
                } else {
                    if (errCnt.getAndIncrement() == 0) {
                        loadAdFailBack();
                    } else {
                        if (splashLister != null) {
                            splashLister.enterMain();
                        }
                    }
                }
            }
        });
    }

    /**
     * Calls initCallback.success directly on the calling thread when the SDK is already ready;
     * otherwise init registers the config and start delivers success or fail asynchronously.
     */
    private void initTTSDK(String openAppId, TTAdSdk.InitCallback initCallback) {
        // When the SDK already reports ready, the openAppId passed here is not applied, so a
        // fallback with a different app id reuses the earlier init.
        if (TTAdSdk.isSdkReady()) {
            initCallback.success();
        } else {
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(openAppId)
                    .useMediation(false)
                    .supportMultiProcess(true)
                    .appName("万能电视遥控器")
                    .build();
            TTAdSdk.init(context, config);
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    initCallback.success();
                }

                @Override
                public void fail(int code, String message) {
                    Log.e(TAG, "TT SDK init failed: " + message + " (code: " + code + ")");
                    initCallback.fail(code, message);
                }
            });
        }
    }

    private void showLoadingDialog() {
        try {
            // Showing a dialog on a finishing or destroyed Activity can fail with a window token
            // error, so the dialog is skipped then; any other exception is logged, and the ad load
            // goes on without a dialog.
            if (context == null || context.isFinishing() || context.isDestroyed()) {
                return;
            }

            QMUITipDialog.Builder builder = new QMUITipDialog.Builder(context);
            builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
            builder.setTipWord("初始化中...");
            loadingDialog = builder.create();
            loadingDialog.show();
            Log.d(TAG, "Loading dialog shown for ad loading");
        } catch (Exception e) {
            Log.w(TAG, "Failed to show loading dialog", e);
        }
    }

    private void dismissLoadingDialog() {
        try {
            // Only a showing dialog is dismissed and the field cleared, so repeated calls from the
            // failure paths, destroy and the static hook do nothing after the first dismissal.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
                Log.d(TAG, "Loading dialog dismissed");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to dismiss loading dialog", e);
        }
    }

    /**
     * 检测完成后关闭加载弹窗
     */
    public static void dismissLoadingDialogOnDetectionComplete() {
        // Acts on the most recently constructed instance unless destroy has cleared it; with no
        // instance it does nothing.
        try {
            if (currentInstance != null) {
                currentInstance.dismissLoadingDialog();
                Log.d(TAG, "Loading dialog dismissed after detection complete");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to dismiss loading dialog on detection complete", e);
        }
    }

    /**
     * Takes down the dialog and drops the references; SDK callbacks that still arrive afterwards
     * find splashLister null and skip their listener calls.
     */
    public void destroy() {
        dismissLoadingDialog();
        if (currentInstance == this) {
            currentInstance = null;
        }
        // With context null, the validity checks in later UI-thread callbacks take their
        // early-return branch before any ad is built.
        context = null;
        adContainer = null;
        splashLister = null;
    }
}
