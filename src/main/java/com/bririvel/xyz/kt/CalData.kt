/*
 * Response envelope for the calendar query; Api.getCalInfo reads only its result field.
 */
package com.bririvel.xyz.kt

data class CalData(
    var result: CalInfo
)
