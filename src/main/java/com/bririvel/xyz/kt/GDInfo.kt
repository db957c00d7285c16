/*
 * Parsed IP geolocation result; Api reads city for weather and province for oil prices.
 */
package com.bririvel.xyz.kt

data class GDInfo(
    var city: String,
    var province: String
)
