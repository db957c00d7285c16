/*
 * Holds one image's URL set, link set and alternative description text.
 */
package com.bririvel.xyz

data class UnSplashModel(
    var urls:UnImageUrl,
    var links:UnLinkUrl,
    var alt_description:String
)
