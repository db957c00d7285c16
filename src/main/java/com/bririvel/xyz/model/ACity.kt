package com.bririvel.xyz.model

/**
 * One row of the bundled city list; district is the name the weather query takes.
 */
data class ACity(var province: String, var city: String, var district: String)
