/*
 * Holds a nullable list of DailyItem entries in a mutable result field.
 */
package com.bririvel.xyz.model

data class DailyData(var result: List<DailyItem>?)
