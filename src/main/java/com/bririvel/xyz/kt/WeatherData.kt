package com.bririvel.xyz.kt

/**
 * Only the result field of the weather response is mapped; it is null when the city is unknown.
 */
data class WeatherData(
    var result: WeatherResult?
)
