package com.bririvel.xyz

/**
 * 图片链接
 * @property self String
 * @property html String
 * @property regular String
 * @property download String
 * @property download_location String
 */
data class UnLinkUrl(
    var self:String,//完整链接
     var html:String,//图片原图
     var regular:String,//图片常规尺寸
     var download:String,//下载链接
     var download_location:String
 )
