/*
 * Shared constants: the versioned ad position endpoint, the openSafeAd switch and a ten-minute
 * interval.
 */
package com.bririvel.xyz.ad.cfg;

public class AdConst {
    // 广告位配置接口
    public static final String AD_URL = "http://ads.example:3004/app/pos/v2";

    public static final boolean openSafeAd = true;

    // 时间间隔，10分钟，10*60*1000=600000L
    public static final long TEN_MINUTES_IN_MILLIS = 10 * 60 * 1000L;
}
