/*
 * Holds one forecast day; every field is a string except wid.
 */
package com.bririvel.xyz.kt

data class FutureWeather (
    var date: String,
    var temperature: String,
    var wid: Wid,
    var direct: String,
    var weather: String
    )
