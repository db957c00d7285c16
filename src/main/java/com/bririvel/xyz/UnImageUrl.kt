package com.bririvel.xyz

/**
 * @property raw String
 * @property full String
 * @property regular String
 * @property small String
 * @property thumb String
 */
data class UnImageUrl(
    var raw:String,//原始大小
    var full:String,//素材原始尺寸大小
    var regular:String,//常规尺寸大小
    var small:String,//中等大小
    var thumb:String//缩略图
)
