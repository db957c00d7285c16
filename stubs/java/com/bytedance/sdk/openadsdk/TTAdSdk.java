/*
 * Stands in for the Pangle ad SDK's TTAdSdk (com.bytedance.sdk.openadsdk), which no registry
 * serves. A plain stand-in that lets the project's ad code run: init keeps the config, start
 * succeeds on the main thread once init has run.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import stub.ads.AdStage;

public final class TTAdSdk {

    private static TTAdConfig config;
    private static boolean ready;
    private static final TTAdManager AD_MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(Callback callback) {
        AdStage.post(() -> {
            if (config == null) {
                callback.fail(4000, "init was not called");
                return;
            }
            ready = true;
            callback.success();
        });
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }
}
