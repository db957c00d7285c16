package com.bririvel.xyz.ad;

import com.bririvel.xyz.ad.cfg.AdConst;
import com.bririvel.xyz.ad.cfg.AdNewConfig;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import rxhttp.wrapper.param.RxHttp;

/**
 * Asks the ad server for the positions of one ad type. Every answer also updates adLimit.
 */
public class AdNet {

    /**
     * Set from the limit flag of the last answer; a failed request leaves it as it was.
     */
    public static boolean adLimit = false;

    // 获取广告位
    public static void getAdPos(int adType, OnAdPosBack back) {
        // Same parameters as AdSdk's position requests.
        RxHttp.get(AdConst.AD_URL)
                .add("adType", adType)
                .add("ch", "huawei")
                .add("version", 6001)
                .add("openFlag", 1)
                .add("appId", "com.bririvel.xyz")
                .asClass(AdNewConfig.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adNewConfig -> {
                    adLimit = adNewConfig.limit != 0;
                    back.onBack(adNewConfig.code == 0 ? adNewConfig.data : null);
                }, throwable -> back.onBack(null));
    }

    public interface OnAdPosBack {
        /**
         * Runs on the main thread; null when the answer's code is not 0 or the request failed.
         */
        void onBack(AdNewConfig.AdID adPosInfo);
    }
}
