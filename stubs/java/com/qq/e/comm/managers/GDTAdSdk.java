/*
 * Stands in for the GDT ad SDK's GDTAdSdk (com.qq.e.comm.managers), which no registry serves.
 * A plain stand-in that lets the project's ad code run: start succeeds on the main thread once
 * initWithoutStart has run.
 */
package com.qq.e.comm.managers;

import android.content.Context;

import stub.ads.AdStage;

public final class GDTAdSdk {

    private static boolean initialised;

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String appId) {
        initialised = true;
    }

    public static void start(OnStartListener listener) {
        AdStage.post(() -> {
            if (initialised) {
                listener.onStartSuccess();
            } else {
                listener.onStartFailed(new IllegalStateException("initWithoutStart was not called"));
            }
        });
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }
}
