package com.bririvel.xyz

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.bririvel.xyz.ad.AdSdk

/**
 * Application named in the manifest. Sets up utilcode, whose ActivityUtils.getTopActivity needs
 * the activity tracking that Utils.init registers, and then the ad layer, once per process.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        AdSdk.getInstance().initAdSdk(this)
    }
}
