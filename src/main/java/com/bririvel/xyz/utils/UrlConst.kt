package com.bririvel.xyz.utils

/**
 * Addresses of the privacy policy and the user agreement, bundled as pages in assets.
 */
object UrlConst {
    fun getAppPrivacy(): String = "file:///android_asset/privacy.html"

    fun getAppAgreement(): String = "file:///android_asset/agreement.html"
}
