package com.bririvel.xyz.kt

/**
 * Weather codes of the day and the night.
 */
data class Wid(
    var day: String?,
    var night: String?
)
