package com.bririvel.xyz.model

/**
 * One entry of the bundled skill list: link opens in WebPage, cover is an image url.
 */
data class Skill(var title: String, var link: String, var time: String, var cover: String)
