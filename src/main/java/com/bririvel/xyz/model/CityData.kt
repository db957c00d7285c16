/*
 * Wraps a non-null list of ACity entries in one mutable result field.
 */
package com.bririvel.xyz.model

data class CityData(var result:List<ACity>)
