/*
 * Stands in for Umeng's UMConfigure (com.umeng.commonsdk), which no registry serves: init only.
 * The stand-in collects and sends no statistics, so init has nothing to set up.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void init(Context context, String appKey, String channel, int deviceType,
                            String pushSecret) {
    }
}
