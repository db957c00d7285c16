/*
 * Matches the JSON reply of the ad position lookup; AdSdk treats code 0 with a non-null mainPosId
 * as ads enabled.
 */
package com.bririvel.xyz.ad.cfg;

public class AdNewConfig {

    public int code;
    public AdID data;
    public int limit;

    public static class AdID {
        public AdPosId mainPosId;
        public AdPosId fallbackPosId;
    }

    public static class AdPosId {
        public int platform;
        public String posId;
        public String openAppId;
    }
}
