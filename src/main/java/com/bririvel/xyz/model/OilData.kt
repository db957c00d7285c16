package com.bririvel.xyz.model

import com.google.gson.annotations.SerializedName

/**
 * Prices of one province; the reply names them 92h, 95h, 98h and 0h.
 */
data class OilData(
    var city: String,
    @SerializedName("92h") var o92: String,
    @SerializedName("95h") var o95: String,
    @SerializedName("98h") var o98: String,
    @SerializedName("0h") var o0: String
)
