/*
 * Wraps a mutable list of UnSplashModel entries as one data holder.
 */
package com.bririvel.xyz

data class UnSplashData(
    var data: MutableList<UnSplashModel>
)
