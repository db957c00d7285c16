package com.bririvel.xyz.abc

import com.bytedance.sdk.openadsdk.TTAdNative

/**
 * This file-level field holds one TTAdNative shared by every NewsCellFragment instance.
 */
internal var mTTAdNative: TTAdNative? = null
