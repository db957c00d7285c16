package com.bririvel.xyz.kt

/**
 * Current weather; every value stays the text of the response.
 */
data class Realtime(
    var temperature: String?,
    var humidity: String?,
    var info: String?,
    var wid: String,
    var direct: String?,
    var power: String?,
    var aqi: String?
)
