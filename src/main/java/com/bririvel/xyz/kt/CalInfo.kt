/*
 * Holds one day's calendar entry as plain strings, parsed from JSON and passed to getCalInfo
 * callbacks.
 */
package com.bririvel.xyz.kt

data class CalInfo(
    var yangli: String,
    var yinli: String,
    var wuxing: String,
    var chongsha: String,
    var baiji: String,
    var jishen: String,
    var yi: String,
    var xiongshen: String,
    var ji: String,
)
