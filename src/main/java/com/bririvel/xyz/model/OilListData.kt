package com.bririvel.xyz.model

/**
 * province is not in the reply; Api writes the located province onto it.
 */
data class OilListData(var result: List<OilData>?, var province: String)
