package com.bririvel.xyz.kt

/**
 * future lists the coming days, today first.
 */
data class WeatherResult(
    var city: String?,
    var realtime: Realtime?,
    var future: List<FutureWeather>?
)
