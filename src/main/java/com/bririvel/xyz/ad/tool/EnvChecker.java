package com.bririvel.xyz.ad.tool;

import android.app.Activity;

import com.bririvel.xyz.ad.AdNet;

/**
 * Tells the ad positions whether ads may be requested at all.
 */
public class EnvChecker {

    /**
     * True while the ad server's last answer set its limit flag.
     */
    public static boolean isLimit(Activity activity) {
        return AdNet.adLimit;
    }
}
