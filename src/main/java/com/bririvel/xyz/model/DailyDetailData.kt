/*
 * Holds a nullable, replaceable result list of DailyDetailInfo records.
 */
package com.bririvel.xyz.model

data class DailyDetailData(var result: List<DailyDetailInfo>?)
