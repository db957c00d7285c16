package com.bririvel.xyz.ad.cfg;

/**
 * Fields are not final, so any assignment changes the values every request sends.
 */
public class AdPosConst {

    // 广告位置类型
    public static int SPLASH = 1;// 开屏
    public static int REWARD = 2;// 激励视频
    public static int INTER = 3; // 插屏
    public static int BANNER = 4; // banner
    public static int FEED = 5; // feed流
    public static int DRAW = 6; // 沉浸视频

    // QQ - 2
    public static int QQ_NATIVE = 2001;

    // 穿山甲 - 1
    public static int TT_FULL_SCREEN = 1001; // 全屏
    public static int TT_NEW_INTER = 1002; // 新模板插屏
}
