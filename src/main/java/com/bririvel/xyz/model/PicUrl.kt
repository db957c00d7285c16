package com.bririvel.xyz.model

/**
 * One picture of a today-in-history event.
 */
data class PicUrl(var pic_title: String?, var id: Int, var url: String?)
