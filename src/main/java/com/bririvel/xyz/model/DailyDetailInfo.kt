/*
 * Detail record whose text fields and PicUrl list are all nullable.
 */
package com.bririvel.xyz.model

data class DailyDetailInfo(var e_id: String?, var title: String?, var content: String?, var picNo: String?, var picUrl: List<PicUrl>?)
