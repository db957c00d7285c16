/*
 * Stands in for the Pangle ad SDK's ad manager (com.bytedance.sdk.openadsdk), which no registry
 * serves: createAdNative only.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
