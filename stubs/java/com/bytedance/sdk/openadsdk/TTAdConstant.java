/*
 * Stands in for the Pangle ad SDK's TTAdConstant (com.bytedance.sdk.openadsdk), which no registry
 * serves: the constants the project names.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {

    /** Portrait, the value the project also passes as a literal 1. */
    int VERTICAL = 1;

    /** Scene names passed when a full-screen video is shown. */
    enum RitScenes {
        GAME_GIFT_BONUS
    }
}
