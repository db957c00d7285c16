/*
 * Gives a 50 ms one-shot vibration through the system vibrator, and picks the call that fits the
 * device's API level.
 */
package com.bririvel.xyz.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short vibration used as key feedback. A null activity does nothing.
 */
object VbUtils {
    private const val VIB_MS = 50L

    fun vib(activity: Activity?) {
        // The Elvis also returns when the system hands back no vibrator service.
        val vibrator = activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        // VibrationEffect exists only from API 26, so older devices use the deprecated overload
        // that takes milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIB_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIB_MS)
        }
    }
}
