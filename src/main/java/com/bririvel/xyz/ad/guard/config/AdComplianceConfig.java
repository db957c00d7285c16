/*
 * Holds the keyword list and the fixed settings used to judge ad screenshots. There is a built-in
 * keyword array, plus a mutable list that loadKeywordsFromServer fills from a JSON reply; any
 * failure in that load falls back to the built-in array. Readers such as getBlockedKeywords and
 * the matching helpers use the mutable list only when keywordsLoaded is true and the list is
 * non-empty; otherwise they use the defaults. So they see the defaults before the first load and
 * while refreshKeywords is waiting for its reply. Words appended through addBlockedKeywords are
 * wiped by the next load, and matching is a case-insensitive substring search over whichever list
 * applies.
 */
package com.bririvel.xyz.ad.guard.config;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rxhttp.wrapper.param.RxHttp;

/**
 * 广告合规检测配置类
 * 管理检测参数和配置选项
 */
public class AdComplianceConfig {
    
    private static final String TAG = "AdComplianceConfig";

    /**
     * OCR引擎类型
     */
    public enum OcrEngine {
        /** Google ML Kit OCR */
        MLKIT,
        /** RapidOCR */
        RAPID_OCR
    }
    
    // 日志标签前缀，便于过滤和查找合规相关日志
    public static final String LOG_TAG_PREFIX = "AdCompliance";
    
    // 默认违规关键词列表，服务器关键词未加载时使用
    private static final String[] DEFAULT_BLOCKED_KEYWORDS = {
            "中国移动", "中国联通", "中国电信",  "登录","请登录", "用户登录", "账号登录", "手机登录",  "验证码", "短信验证",  "身份验证","验证",
    "删除","病毒","垃圾","关闭","清理","清除","已满", "空间已满",
    
    "手机内存",
    "手机存储",
    "存储", "解锁","上滑解锁","立即获取","取消","启用","他趣"
    };
    
    // 广告图片路径配置
    public static final String AD_IMAGES_FOLDER = "ad_images";
    public static final String AD_IMAGE_FILE_PREFIX = "ad_image";
    /**
     * Passed to BannerPoliceMan.generateFilename, which appends a timestamp with one-second
     * resolution. The resulting name has no extension even though PNG bytes are written to it.
     */
    public static final String PRECHECK_FILE_PREFIX = "precheck_ad";
    public static final String SPLASH_AD_FILE_PREFIX = "splash_ad";
    
    // 检测参数配置
    public static final int MIN_IMAGE_SIZE = 100; // 最小图片尺寸（像素）
    /**
     * Read by BannerPoliceMan to add per-character and per-match log lines. Because it is a
     * compile-time true constant, those logging branches always run.
     */
    public static final boolean ENABLE_VERBOSE_LOGGING = true; // 启用详细日志
    public static final boolean ENABLE_MLKIT_DETECTION = true; // 启用ML Kit开屏广告检测
    public static final boolean ENABLE_RAPID_OCR_DETECTION = true; // 启用RapidOCR开屏广告检测

    /** 默认OCR引擎类型 */
    public static final OcrEngine DEFAULT_OCR_ENGINE = OcrEngine.RAPID_OCR;

    // 检测延迟配置
    public static final long DETECTION_DELAY_MS = 1000; // 检测延迟时间（毫秒）
    public static final long DETECTION_TIMEOUT_MS = 10000; // 检测超时时间
    
    // 覆盖弹窗配置
    public static final String OVERLAY_TEXT_COLOR = "#666666";
    /**
     * Android color string in #AARRGGBB form, so the leading E6 is the alpha of an otherwise white
     * background.
     */
    public static final String OVERLAY_BACKGROUND_COLOR = "#E6FFFFFF";
    public static final float OVERLAY_TEXT_SIZE = 14f;
    public static final String OVERLAY_DETECTION_TEXT = "内容检测中...";
    public static final long OVERLAY_ANIMATION_DURATION = 300; // 动画持续时间（毫秒）

    // 远程配置相关
    private static final String FILTER_WORDS_URL = "http://ad.example:3004/app/config/fiter_words";
    /**
     * The reference is never reassigned in this class; the list is cleared and refilled in place.
     * CopyOnWriteArrayList makes each toArray call a snapshot, so a reader holding an array is not
     * disturbed by a later refill.
     */
    private static volatile CopyOnWriteArrayList<String> dynamicBlockedKeywords = new CopyOnWriteArrayList<>();
    /**
     * True once either the server words or the defaults have been put into dynamicBlockedKeywords.
     * refreshKeywords resets it, which makes readers return the defaults until the new reply is
     * handled.
     */
    private static volatile boolean keywordsLoaded = false;

    // 位置感知检测配置
    public static final int POSITION_AWARE_MIN_DISTANCE = 10; // 位置感知检测的最小字符距离
    /**
     * Used as (int)(1.0 / ratio), which truncates 3.03 to 3, so the two-character limit becomes
     * the text length divided by 3. For example, 60 characters give 20, while 12 characters give 4
     * and the minimum of 10 wins.
     */
    public static final double POSITION_AWARE_MAX_DISTANCE_RATIO = 0.33; // 位置感知检测的最大字符距离比率（相对于文本长度）


    /**
     * 从服务器加载过滤关键词
     * @param callback 加载完成回调，参数为是否成功
     */
    public static void loadKeywordsFromServer(final Consumer<Boolean> callback) {
        Log.d(TAG, "开始从服务器加载过滤关键词");

        // observeOn moves the reply handling, the list update and every callback invocation onto
        // the Android main thread.
        RxHttp.get(FILTER_WORDS_URL)
                .asString()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    responseBody -> {
                        try {
                            Log.d(TAG, "服务器响应: " + responseBody);

                            // 解析JSON响应
                            JsonObject response = JsonParser.parseString(responseBody).getAsJsonObject();

                            // The expected reply is an object with integer code 200 and a string
                            // field data holding comma-separated words. A non-numeric code or
                            // non-string data throws and lands in the catch below, which also
                            // falls back to the defaults.
                            if (response.has("code") && response.get("code").getAsInt() == 200) {
                                if (response.has("data")) {
                                    String kwdata = response.get("data").getAsString();

                                    // A blank data string is treated like a malformed reply and
                                    // falls through to the defaults rather than leaving an empty
                                    // list.
                                    if (kwdata != null && !kwdata.trim().isEmpty()) {
                                        // 按逗号分割关键词
                                        String[] keywords = kwdata.split(",");

                                        // Clearing before refilling means server words replace
                                        // both the defaults and anything added through
                                        // addBlockedKeywords. For example, data " 验证 , ,删除" splits
                                        // into three pieces and yields exactly [验证, 删除], because
                                        // the blank piece is dropped.
                                        dynamicBlockedKeywords.clear();

                                        for (String keyword : keywords) {
                                            String trimmedKeyword = keyword.trim();
                                            if (!trimmedKeyword.isEmpty()) {
                                                dynamicBlockedKeywords.add(trimmedKeyword);
                                            }
                                        }

                                        keywordsLoaded = true;
                                        Log.d(TAG, "成功加载 " + dynamicBlockedKeywords.size() + " 个关键词: " + dynamicBlockedKeywords);
                                        if (callback != null) {
                                            callback.accept(true);
                                        }
                                        // Returning here skips the fallback below, so reaching the
                                        // fallback means one of the checks above failed.
                                        return;
                                    }
                                }
                            }

                            Log.w(TAG, "服务器响应格式错误，使用默认关键词");
                            loadDefaultKeywords();
                            if (callback != null) {
                                callback.accept(false);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "解析服务器响应失败: " + e.getMessage(), e);
                            loadDefaultKeywords();
                            if (callback != null) {
                                callback.accept(false);
                            }
                        }
                    },
                    throwable -> {
                        // Network or HTTP errors end here. The callback receives false, but the
                        // defaults are still loaded so matching keeps working.
                        Log.e(TAG, "从服务器加载关键词失败: " + throwable.getMessage(), throwable);
                        loadDefaultKeywords();
                        if (callback != null) {
                            callback.accept(false);
                        }
                    }
                );
    }

    /**
     * 加载默认关键词
     */
    private static void loadDefaultKeywords() {
        // Overwrites whatever the list held, including server words and added words. It then marks
        // keywords as loaded so getBlockedKeywords starts returning this list.
        dynamicBlockedKeywords.clear();
        dynamicBlockedKeywords.addAll(Arrays.asList(DEFAULT_BLOCKED_KEYWORDS));
        keywordsLoaded = true;
        Log.d(TAG, "已加载默认关键词，共 " + dynamicBlockedKeywords.size() + " 个");
    }

    /**
     * 获取当前使用的关键词数组
     * 优先使用服务器加载的关键词，如果未加载则使用默认关键词
     */
    public static String[] getBlockedKeywords() {
        // Both conditions are needed: the flag alone would let an empty list disable all matching,
        // so an empty list falls back to the defaults. The defaults are returned as a clone so
        // callers cannot alter the shared array.
        if (keywordsLoaded && !dynamicBlockedKeywords.isEmpty()) {
            return dynamicBlockedKeywords.toArray(new String[0]);
        }
        return DEFAULT_BLOCKED_KEYWORDS.clone();
    }

    /**
     * 获取当前使用的关键词列表
     */
    public static List<String> getBlockedKeywordsList() {
        if (keywordsLoaded && !dynamicBlockedKeywords.isEmpty()) {
            // The server path returns a snapshot. The default path returns Arrays.asList over the
            // shared array itself, which is fixed-size and writes through to
            // DEFAULT_BLOCKED_KEYWORDS on set.
            return Arrays.asList(dynamicBlockedKeywords.toArray(new String[0]));
        }
        return Arrays.asList(DEFAULT_BLOCKED_KEYWORDS);
    }

    /**
     * 检查关键词是否在敏感词列表中
     */
    public static boolean isBlockedKeyword(String keyword) {
        // This is a whole-word test, not a substring test: the trimmed input must equal a keyword
        // ignoring case. For example, " 验证 " is blocked, but "验证码登录" is not unless it is listed
        // itself.
        if (keyword == null || keyword.trim().isEmpty()) {
            return false;
        }

        String trimmedKeyword = keyword.trim();
        String[] currentKeywords = getBlockedKeywords();
        for (String blockedKeyword : currentKeywords) {
            if (blockedKeyword.equals(trimmedKeyword) || blockedKeyword.equalsIgnoreCase(trimmedKeyword)) {
                return true;
            }
        }
        return false;
    }

    public static String[] addBlockedKeywords(String... newKeywords) {
        // Null or empty input changes nothing and returns the current keywords, which is a copy of
        // the defaults if nothing is loaded.
        if (newKeywords == null || newKeywords.length == 0) {
            return getBlockedKeywords();
        }

        // Seeds the defaults first so that added words extend the built-in list. Without this,
        // getBlockedKeywords would switch from the defaults to only the new words.
        if (!keywordsLoaded) {
            loadDefaultKeywords();
        }

        for (String keyword : newKeywords) {
            if (keyword != null && !keyword.trim().isEmpty()) {
                String trimmedKeyword = keyword.trim();
                // The duplicate check is case-sensitive, so "ABC" and "abc" can both be stored.
                if (!dynamicBlockedKeywords.contains(trimmedKeyword)) {
                    dynamicBlockedKeywords.add(trimmedKeyword);
                }
            }
        }

        return dynamicBlockedKeywords.toArray(new String[0]);
    }

    public static void refreshKeywords(Consumer<Boolean> callback) {
        // Clearing the flag first makes readers use the defaults while the request is in flight.
        // The old list stays in memory until the reply handler clears it.
        keywordsLoaded = false;
        loadKeywordsFromServer(callback);
    }

    public static boolean isKeywordsLoaded() {
        return keywordsLoaded;
    }

    public static int getKeywordsCount() {
        // Counts whatever getBlockedKeywords would return, so it reports the default count until a
        // load completes.
        return getBlockedKeywords().length;
    }

    public static String getMatchedKeywords(String text) {
        // Collects every keyword found as a case-insensitive substring, in list order, joined with
        // ", ". For example, with the defaults, "请登录获取验证码" gives "登录, 请登录, 验证码, 验证". No
        // scattered-character matching is done here.
        if (text == null || text.trim().isEmpty()) {
            return "";
        }

        StringBuilder matchedKeywords = new StringBuilder();
        String[] currentKeywords = getBlockedKeywords();
        String lowerText = text.toLowerCase();

        for (String blockedKeyword : currentKeywords) {
            if (text.contains(blockedKeyword) || lowerText.contains(blockedKeyword.toLowerCase())) {
                if (matchedKeywords.length() > 0) {
                    matchedKeywords.append(", ");
                }
                matchedKeywords.append(blockedKeyword);
            }
        }
        return matchedKeywords.toString();
    }

    public static boolean containsBlockedKeywords(String text) {
        // Uses the same substring rule as getMatchedKeywords but stops at the first hit.
        // Whitespace-only text is never blocked.
        if (text == null || text.trim().isEmpty()) {
            return false;
        }

        String lowerText = text.toLowerCase();
        String[] currentKeywords = getBlockedKeywords();

        for (String blockedKeyword : currentKeywords) {
            if (text.contains(blockedKeyword) || lowerText.contains(blockedKeyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

}
