/*
 * Stands in for the Pangle ad SDK's TTAdDislike (com.bytedance.sdk.openadsdk), which no registry
 * serves: only the callback type the project implements.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
