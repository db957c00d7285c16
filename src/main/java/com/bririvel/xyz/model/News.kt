package com.bririvel.xyz.model

import com.bytedance.sdk.openadsdk.TTNativeExpressAd

/**
 * One news item of the toutiao reply. itemType and adInfo are not in the reply: NewsCellFragment
 * builds ad entries with itemType 3 and the loaded ad. adInfo is transient, so Gson skips it.
 */
data class News(
    var title: String?,
    var date: String?,
    var category: String?,
    var author_name: String?,
    var url: String?,
    var thumbnail_pic_s: String?,
    var thumbnail_pic_s02: String?,
    var thumbnail_pic_s03: String?,
    var uniquekey: String?,
    var itemType: Int,
    @Transient var adInfo: TTNativeExpressAd?
)
