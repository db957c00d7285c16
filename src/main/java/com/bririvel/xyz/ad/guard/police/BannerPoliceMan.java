/*
 * Screens a banner ad before it is shown by capturing the first child of its container as a
 * bitmap, saving it to internal storage, running OCR on it and checking the recognized text
 * against AdComplianceConfig's keyword list. The public preCheck variants all forward to the
 * five-argument preCheckAdContent, which reports through AdDetectionCallback as approved, blocked
 * with a reason, or failed. Text matching runs in two passes: first a case-insensitive substring
 * test over all keywords, then a position-aware test that accepts keywords whose characters appear
 * separated by other characters within a distance limit. On the RapidOCR path the saved image is
 * deleted after the result is handled, and with OCR disabled it is deleted at once.
 */
package com.bririvel.xyz.ad.guard.police;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;

import com.bririvel.xyz.ad.guard.RapidOcrAnalyzer;
import com.bririvel.xyz.ad.guard.config.AdComplianceConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BannerPoliceMan {
    private static final String TAG = "AdCompliance_Banner";
    /**
     * Must match AdComplianceConfig.AD_IMAGES_FOLDER, which PoliceUtils saves into, because
     * deleteImageFile looks only in this folder.
     */
    private static final String FOLDER_NAME = "ad_images";

    public static String generateFilename(String filePrefix) {
        // The timestamp has one-second resolution, so prefix precheck_ad gives precheck_ad_
        // followed by yyyyMMdd_HHmmss digits. Two calls within the same second produce the same
        // name, and the second save replaces the first file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        return filePrefix + "_" + timestamp;
    }

    /**
     * 广告检测回调接口
     */
    public interface AdDetectionCallback {
        /**
         * On the validation, no-OCR and RapidOCR paths, one of these three methods is called for
         * each check.
         */
        void onAdApproved();  // 广告通过审核，可以正常显示
        void onAdBlocked(String reason);  // 广告被阻止，需要关闭并显示提示
        void onDetectionFailed(Exception error);  // 检测失败
    }
    
    /**
     * 预检测广告内容 (使用默认OCR引擎)
     * 在广告显示前先截图检测是否包含敏感词汇
     */
    public static void preCheckAdContent(Context context, ViewGroup adContainer, AdDetectionCallback callback) {
        preCheckAdContent(context, adContainer, callback, true, AdComplianceConfig.DEFAULT_OCR_ENGINE);
    }

    /**
     * 预检测广告内容 (使用默认OCR引擎)
     * 在广告显示前先截图检测是否包含敏感词汇
     *
     * @param context 上下文
     * @param adContainer 广告容器视图
     * @param callback 检测回调
     * @param enableOCR 是否启用文字识别
     */
    public static void preCheckAdContent(Context context, ViewGroup adContainer, AdDetectionCallback callback, boolean enableOCR) {
        preCheckAdContent(context, adContainer, callback, enableOCR, AdComplianceConfig.DEFAULT_OCR_ENGINE);
    }

    /**
     * 预检测广告内容 (支持指定OCR引擎)
     * 在广告显示前先截图检测是否包含敏感词汇
     *
     * @param context 上下文
     * @param adContainer 广告容器视图
     * @param callback 检测回调
     * @param enableOCR 是否启用文字识别
     * @param ocrEngine 指定使用的OCR引擎
     */
    public static void preCheckAdContent(Context context, ViewGroup adContainer, AdDetectionCallback callback, boolean enableOCR, AdComplianceConfig.OcrEngine ocrEngine) {
        // A null callback cannot be told anything, so the method just logs and returns. A missing
        // context or container is reported through onDetectionFailed.
        if (context == null || adContainer == null || callback == null) {
            Log.w(TAG, "Invalid parameters for preCheckAdContent");
            if (callback != null) callback.onDetectionFailed(new IllegalArgumentException("Invalid parameters"));
            return;
        }

        // 从容器中获取图片
        Bitmap bitmap = PoliceUtils.getBitmapFromView(adContainer.getChildAt(0));

        // getChildAt(0) is null for an empty container, and getBitmapFromView returns null for a
        // null or unmeasurable view, so both cases end here.
        if (bitmap == null) {
            callback.onDetectionFailed(new RuntimeException("Failed to extract bitmap"));
            return;
        }

        // 保存图片用于审核
        File imageFile = PoliceUtils.saveBitmapToInternalStorage(context, bitmap,
            generateFilename(AdComplianceConfig.PRECHECK_FILE_PREFIX));

        // The image is saved before the OCR decision, so even the no-OCR path writes a file and
        // then deletes it. A save failure aborts before any approval.
        if (imageFile == null || !imageFile.exists()) {
            callback.onDetectionFailed(new RuntimeException("Failed to save image"));
            return;
        }

        // 根据是否启用OCR进行不同的检测策略
        if (!enableOCR) {
            // 不启用OCR，直接放行广告
            deleteImageFile(context, imageFile.getName());
            callback.onAdApproved();
            return;
        }

        // 启用OCR，根据指定的引擎选择分析方式
        if (ocrEngine == AdComplianceConfig.OcrEngine.RAPID_OCR) {
            // Any engine value other than RAPID_OCR, including null, takes the ML Kit branch.
            Log.d(TAG, "Using RapidOCR for banner ad detection");
            preAnalyzeWithRapidOCR(context, bitmap, imageFile, callback);
        } else {
            Log.d(TAG, "Using MLKit for banner ad detection");
            preAnalyzeWithMLKit(context, bitmap, imageFile, callback);
        }
    }
    
    /**
     * 使用RapidOCR预分析图片内容
     */
    private static void preAnalyzeWithRapidOCR(Context context, Bitmap bitmap, File imageFile, AdDetectionCallback callback) {
        // Results come back only through the AnalysisCallback below, which relays them to
        // AdDetectionCallback rather than returning anything from this method.
        RapidOcrAnalyzer analyzer = RapidOcrAnalyzer.getInstance(context);
        analyzer.analyzeImage(bitmap, new RapidOcrAnalyzer.AnalysisCallback() {
            @Override
            public void onTextRecognized(String fullText, float confidence) {
                Log.i(TAG, "RapidOCR Banner analysis completed");

                // Empty recognized text counts as approval, so an ad with no readable text is let
                // through.
                if (!fullText.isEmpty()) {
                    Log.i(TAG, "Recognized text length: " + fullText.length());
                    Log.d(TAG, "Text preview: " + fullText.substring(0, Math.min(200, fullText.length())));
                    Log.d(TAG, "Recognition confidence: " + confidence);

                    // 检查文本中是否包含屏蔽词汇
                    if (containsBlockedKeywords(fullText)) {
                        // 包含屏蔽词，可能是运营商广告或诱导用户点击的内容
                        callback.onAdBlocked("违规广告 (RapidOCR检测)");
                    } else {
                        callback.onAdApproved();
                    }
                } else {
                    // 没有检测到文字，选择放行
                    Log.d(TAG, "No text found in banner by RapidOCR");
                    callback.onAdApproved();
                }

                // Deletion runs after the verdict has been delivered, so the caller is notified
                // before disk cleanup; a delete failure is only logged.
                deleteImageFile(context, imageFile.getName());
            }

            @Override
            public void onError(Exception error) {
                // Unlike the success path, the file is removed before the caller is told of the
                // failure.
                Log.e(TAG, "RapidOCR banner analysis failed", error);
                // 分析失败，删除临时图片
                deleteImageFile(context, imageFile.getName());
                // 直接回调失败
                callback.onDetectionFailed(error);
            }
        });
    }

    /**
     * 使用ML Kit预分析图片内容
     */
    private static void preAnalyzeWithMLKit(Context context, Bitmap bitmap, File imageFile, AdDetectionCallback callback) {
    }
    
    /**
     * 检查文本中是否包含屏蔽词
     */
    private static boolean containsBlockedKeywords(String text) {
        // The list is re-read on every call, so keyword updates in AdComplianceConfig apply to the
        // next check.
        String[] keywords = AdComplianceConfig.getBlockedKeywords();
        // 首先尝试精确匹配（原始文本或小写文本）
        String lowerText = text.toLowerCase();
        // The first pass covers all keywords with plain substring matching before any scattered
        // matching is tried. So an exact hit on a later keyword wins over a scattered hit on an
        // earlier one, and the log names the exact match.
        for (String keyword : keywords) {
            if (text.contains(keyword) || lowerText.contains(keyword.toLowerCase())) {
                Log.w(TAG, "Detected blocked keyword (exact match): " + keyword);
                if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                    Log.i(TAG, "Matched keyword: " + keyword + " (检测方式: 精确匹配)");
                }
                return true;
            }
        }

        // 如果精确匹配失败，尝试位置感知检测（处理使用*等特殊字符将敏感词分散在不同位置）
        for (String keyword : keywords) {
            // The second pass catches keywords split by filler characters. For example, "手*机*内*存"
            // contains no keyword directly but matches 手机内存 here.
            if (containsKeywordWithPositionAwareness(text, keyword)) {
                Log.w(TAG, "Detected blocked keyword (position-aware): " + keyword);
                if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                    Log.i(TAG, "Matched keyword: " + keyword + " (检测方式: 位置感知匹配)");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * 检测文本是否包含关键词的全部字符（不要求连续或按顺序，处理被*等特殊字符分割的字符）
     * @param text 要检测的文本
     * @param keyword 目标关键词
     * @return 是否包含匹配的关键词
     */
    private static boolean containsKeywordWithScatteredChars(String text, String keyword) {
        if (text == null || keyword == null || keyword.length() == 0) {
            return false;
        }

        // 如果关键词只有1个字符，直接使用contains
        if (keyword.length() == 1) {
            return text.contains(keyword);
        }

        // 记录关键词中每个字符是否已找到
        char[] keywordChars = keyword.toCharArray();
        boolean[] found = new boolean[keywordChars.length];
        int foundCount = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (int j = 0; j < keywordChars.length; j++) {
                if (!found[j] && c == keywordChars[j]) {
                    found[j] = true;
                    foundCount++;
                    if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                        Log.d(TAG, "Found character '" + c + "' for keyword '" + keyword + "' (" + foundCount + "/" + keywordChars.length + ")");
                    }
                    break;
                }
            }
        }

        // 检查所有字符是否都找到了
        boolean allFound = foundCount == keywordChars.length;
        if (allFound && AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
            Log.i(TAG, "Scattered character match found for keyword: " + keyword + " (all " + foundCount + " characters detected)");
        }

        return allFound;
    }

    /**
     * 位置感知的关键词匹配 - 要求关键词各字符在文本中的位置相近（处理*等特殊字符分割的情况）
     * @param text 要检测的文本
     * @param keyword 目标关键词
     * @return 是否包含匹配的关键词
     */
    private static boolean containsKeywordWithPositionAwareness(String text, String keyword) {
        if (text == null || keyword == null || keyword.length() == 0) {
            return false;
        }

        // 如果关键词只有1个字符，直接使用contains
        if (keyword.length() == 1) {
            // A one-character keyword has no spacing to check, so this reduces to a substring test
            // that the first pass has already performed.
            return text.contains(keyword);
        }

        char[] keywordChars = keyword.toCharArray();
        int keywordLength = keywordChars.length;

        // 记录每个关键词字符在文本中的位置
        int[] charPositions = new int[keywordLength];
        boolean[] found = new boolean[keywordChars.length];
        int foundCount = 0;

        // 查找每个字符的位置
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            for (int j = 0; j < keywordChars.length; j++) {
                // Each text character fills the first still-unfound keyword slot it equals, so
                // only the first occurrence of each character is recorded. Repeated characters in
                // a keyword take successive occurrences, and the characters need not appear in
                // keyword order.
                if (!found[j] && currentChar == keywordChars[j]) {
                    found[j] = true;
                    charPositions[j] = i;
                    foundCount++;
                    if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                        Log.d(TAG, "Position-aware: Found '" + currentChar + "' at position " + i + " for keyword '" + keyword + "'");
                    }
                    break;
                }
            }
        }

        // 如果关键词的所有字符都找到了
        if (foundCount == keywordChars.length) {
            // Two-character keywords allow a gap of max(10, length / 3). In "登*******录", length 9,
            // the limit is 10 and the distance 8 passes. In a 90-character text with 登 at 5 and 录
            // at 50, the limit is 30 and the distance 45 is rejected.
            if (keywordChars.length == 2) {
                // 对于2字符关键词，检查位置相邻性
                int distance = Math.abs(charPositions[1] - charPositions[0]);
                int maxDistance = Math.max(
                    AdComplianceConfig.POSITION_AWARE_MIN_DISTANCE,
                    text.length() / (int)(1.0 / AdComplianceConfig.POSITION_AWARE_MAX_DISTANCE_RATIO)
                );

                if (distance <= maxDistance) {
                    if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                        Log.i(TAG, "Position-aware match for '" + keyword + "': characters at positions " +
                              charPositions[0] + " and " + charPositions[1] + " (distance: " + distance + ")");
                    }
                    return true;
                } else {
                    if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                        Log.d(TAG, "Position-aware: Rejected '" + keyword + "' due to large character distance: " + distance);
                    }
                    return false;
                }
            } else {
                // 对于3字符及以上关键词，检查位置是否相对连续
                for (int i = 1; i < keywordLength; i++) {
                    int distance = Math.abs(charPositions[i] - charPositions[i-1]);
                    // Longer keywords compare each consecutive pair, in keyword order, against
                    // half the text length using integer division. In the 7-character "手*机*内*存"
                    // the limit is 3, so gaps of 2 pass.
                    if (distance > text.length() / 2) {
                        if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                            Log.d(TAG, "Position-aware: Rejected '" + keyword + "' due to excessive character spacing");
                        }
                        return false;
                    }
                }

                if (AdComplianceConfig.ENABLE_VERBOSE_LOGGING) {
                    Log.i(TAG, "Position-aware match confirmed for keyword: " + keyword);
                }
                return true;
            }
        }

        // Reached when some keyword character never appears in the text.
        return false;
    }
    
    /**
     * 获取匹配到的关键词（用于日志）
     */
    private static String getMatchedKeywords(String text) {
        return AdComplianceConfig.getMatchedKeywords(text);
    }

    /**
     * 使用RapidOCR进行广告检测
     */
    public static void preCheckAdContentWithRapidOCR(Context context, ViewGroup adContainer,
                                                      AdDetectionCallback callback) {
        preCheckAdContent(context, adContainer, callback, true, AdComplianceConfig.OcrEngine.RAPID_OCR);
    }

    /**
     * 使用MLKit进行广告检测
     */
    public static void preCheckAdContentWithMLKit(Context context, ViewGroup adContainer,
                                                   AdDetectionCallback callback) {
        preCheckAdContent(context, adContainer, callback, true, AdComplianceConfig.OcrEngine.MLKIT);
    }

    /**
     * 删除图片文件
     */
    private static void deleteImageFile(Context context, String filename) {
        try {
            // Looks the file up by name in the folder it was saved to. Any exception is logged and
            // swallowed, so the detection callback still runs.
            File directory = new File(context.getFilesDir(), FOLDER_NAME);
            File imageFile = new File(directory, filename);
            if (imageFile.exists()) {
                boolean deleted = imageFile.delete();
                Log.i(TAG, "Blocked ad image deleted: " + deleted + " - " + imageFile.getAbsolutePath());
                if (deleted) {
                    Log.i(TAG, "✓ Compliance action: Blocked content removed from storage");
                } else {
                    Log.w(TAG, "✗ Failed to delete blocked content file");
                }
            } else {
                Log.w(TAG, "Image file not found for deletion: " + imageFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete image file: " + filename, e);
        }
    }
    
}
