/*
 * Reads text from bitmaps with one shared OcrEngine. Work runs either as a queued job on a single
 * background thread, with results posted to the main thread, or as a blocking call on the caller's
 * thread. getInstance(Context) must run first to capture the application context. initialize()
 * then builds and tunes the engine, and release() drops it and resets the flags so the next call
 * rebuilds it. Before detection each input passes through compressImageForOCR, which shrinks
 * oversize images to the static bounds, tries to convert them to RGB_565 and keeps the result in a
 * roughly 10 MB LRU cache that is cleared when those settings change.
 */
package com.bririvel.xyz.ad.guard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.benjaminwan.ocrlibrary.OcrEngine;
import com.benjaminwan.ocrlibrary.OcrResult;
import com.benjaminwan.ocrlibrary.TextBlock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * RapidOCR文字识别分析器
 * <p>
 * 基于OcrEngine实现的图片文字识别器，具有以下特性：
 * 1. 单例模式，确保全局只有一个实例
 * 2. 异步处理，避免阻塞UI线程
 * 3. 内存优化，及时释放Bitmap资源
 * 4. 错误恢复，支持降级处理
 * </p>
 */
public class RapidOcrAnalyzer {

    private static final String TAG = "AdCompliance_RapidOCR";

    /** 单例实例 */
    private static volatile RapidOcrAnalyzer instance;

    /** OCR引擎实例 */
    private static volatile OcrEngine ocrEngine;

    /** 应用上下文 */
    private static Context applicationContext;

    /** 后台执行器 */
    private static volatile ExecutorService executorService = Executors.newSingleThreadExecutor();

    /** 主线程Handler */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 是否已尝试初始化 */
    private static volatile boolean isInitialized = false;

    /** 是否可用 */
    private static volatile boolean isAvailable = false;

    // 图片压缩配置
    /** 默认最大宽度 */
    private static int sMaxImageWidth = 1024;
    /** 默认最大高度 */
    private static int sMaxImageHeight = 1024;
    /** 默认最小尺寸 */
    private static int sMinImageSize = 200;
    /** 默认压缩质量 */
    private static float sCompressionQuality = 0.85f;
    /** 是否启用压缩 */
    private static boolean sEnableCompression = true;

    /** 压缩图片缓存，容量按KB计算 */
    private static final LruCache<String, Bitmap> compressedImageCache = new LruCache<String, Bitmap>(10 * 1024) {
        // sizeOf reports kilobytes to match the 10 * 1024 capacity, about 10 MB. A 1024x768
        // RGB_565 image takes 1024*768*2 = 1,572,864 bytes, counted as 1536, so six such images
        // fit before the least recently used one is evicted.
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * OCR分析回调接口
     */
    public interface AnalysisCallback {
        /**
         * 文字识别成功回调
         * @param text 识别到的文字内容
         * @param confidence 各文本框的平均置信度
         */
        void onTextRecognized(String text, float confidence);

        /**
         * 识别失败回调
         * @param exception 异常信息
         */
        void onError(Exception exception);
    }

    /**
     * 文字存在性检查回调接口
     */
    public interface HasTextCallback {
        /**
         * 回调结果
         * @param hasText 是否包含文字
         */
        void onResult(boolean hasText);
    }

    /**
     * 获取单例实例
     * @param context 应用上下文，传入后会自动转换为ApplicationContext防止内存泄漏
     * @return RapidOcrAnalyzer单例实例
     */
    public static RapidOcrAnalyzer getInstance(Context context) {
        // Double-checked locking: the volatile instance lets the fast path skip the lock. The
        // second check inside stops two threads that both passed the first check from each
        // building an instance. The context is captured only on first creation, and contexts
        // passed later are ignored.
        if (instance == null) {
            synchronized (RapidOcrAnalyzer.class) {
                if (instance == null) {
                    applicationContext = context.getApplicationContext();
                    instance = new RapidOcrAnalyzer();
                }
            }
        }
        return instance;
    }

    /**
     * 获取单例实例（无参数版本）
     * 必须先调用getInstance(Context)初始化
     * @return RapidOcrAnalyzer单例实例
     */
    public static RapidOcrAnalyzer getInstance() {
        // This overload has no context to capture, so it fails fast instead of returning null when
        // the context-taking overload has not run yet.
        if (instance == null) {
            throw new IllegalStateException("Must call getInstance(Context) first");
        }
        return instance;
    }

    /**
     * 初始化OCR引擎
     * 应在应用启动时调用，或在首次使用前调用
     */
    public synchronized void initialize() {
        // isInitialized records that an attempt was made, not that it worked. It is set before the
        // engine is built so a failed attempt is not retried on every analyze call; only release()
        // clears it to allow another try. Because the method is synchronized, concurrent first
        // calls build a single engine.
        if (isInitialized) {
            return;
        }
        isInitialized = true;

        if (applicationContext == null) {
            Log.e(TAG, "Application context is null, cannot initialize RapidOCR");
            isAvailable = false;
            return;
        }

        try {
            Log.d(TAG, "Initializing RapidOCR engine...");

            // 创建OcrEngine实例
            ocrEngine = new OcrEngine(applicationContext);

            // 设置参数
            ocrEngine.setPadding(50);           // 设置填充值
            ocrEngine.setBoxScoreThresh(0.5f);  // 设置文本框的分数阈值
            ocrEngine.setBoxThresh(0.3f);       // 设置使用边框框住文本的阈值
            ocrEngine.setUnClipRatio(1.6f);     // 设置文本框扩张比例
            ocrEngine.setDoAngle(true);         // 是否执行文字方向预测
            ocrEngine.setMostAngle(true);       // 是否执行角度预测

            // isAvailable is raised only after the constructor and every setter returned. If any
            // of them throws, the catch clears the engine and the analyze methods report it as
            // unavailable.
            isAvailable = true;
            Log.i(TAG, "RapidOCR engine initialized successfully");

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize RapidOCR engine", e);
            ocrEngine = null;
            isAvailable = false;
        }
    }

    /**
     * 异步分析图片，识别图片中的文字
     * @param bitmap 待识别的图片Bitmap
     * @param callback 识别结果回调
     */
    public void analyzeImage(Bitmap bitmap, final AnalysisCallback callback) {
        // These early failures call the callback directly on the caller's thread. Outcomes after
        // the job is queued are posted to the main thread, so callbacks can arrive on either
        // thread.
        if (bitmap == null) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("Bitmap is null"));
            }
            return;
        }

        // 确保引擎已初始化
        if (!isInitialized) {
            initialize();
        }

        if (!isAvailable) {
            if (callback != null) {
                callback.onError(new RuntimeException("RapidOCR engine is not available"));
            }
            return;
        }

        // Jobs run one at a time, in submission order, on the single-thread executor. The lambda
        // reads the caller's bitmap only when it runs, so recycling that bitmap before then makes
        // both validity checks fail and ends in onError.
        executorService.execute(() -> {
            Bitmap processedBitmap = bitmap;
            try {
                Log.d(TAG, "Starting RapidOCR text recognition...");
                long startTime = System.currentTimeMillis();

                // 图片压缩优化
                Bitmap compressed = compressImageForOCR(processedBitmap);
                // compressImageForOCR can return the input itself, a cached or newly scaled copy,
                // or null. Only a non-null, unrecycled bitmap with positive size is used;
                // otherwise the original is checked again before falling back to it.
                if (isBitmapValid(compressed)) {
                    // 压缩后的图片有效
                    processedBitmap = compressed;
                } else {
                    // 压缩后的图片无效，使用原图
                    Log.e(TAG, "Processed bitmap is invalid, using original bitmap");
                    if (!isBitmapValid(bitmap)) {
                        // 原图也无效，无法继续处理
                        Log.e(TAG, "Original bitmap is also invalid, cannot proceed with OCR");
                        if (callback != null) {
                            mainHandler.post(() -> callback.onError(new IllegalArgumentException("Invalid bitmap for OCR processing")));
                        }
                        return;
                    }
                    processedBitmap = bitmap;
                }

                // 为输出图片创建可修改的副本
                Bitmap outputBitmap = safeCopyBitmap(processedBitmap, processedBitmap.getConfig(), true);

                // 如果无法复制，尝试创建新的输出Bitmap作为备用方案
                if (outputBitmap == null) {
                    Log.w(TAG, "Failed to create output bitmap, trying to create new bitmap");
                    try {
                        // The fallback is a blank bitmap of the same size and config. If even that
                        // allocation fails, detect is given null as the output image.
                        outputBitmap = Bitmap.createBitmap(processedBitmap.getWidth(), processedBitmap.getHeight(), processedBitmap.getConfig());
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to create output bitmap, using null", e);
                        outputBitmap = null;
                    }
                }

                // 执行OCR识别
                OcrResult result = ocrEngine.detect(
                        /* 输入的位图 */      processedBitmap,
                        /* 输出的位图 */      outputBitmap,
                        1024);

                long endTime = System.currentTimeMillis();
                Log.d(TAG, "RapidOCR recognition completed in " + (endTime - startTime) + "ms");

                // Text counts only if its trimmed string is non-empty. Whitespace-only output
                // takes the else branch and is reported as empty text with confidence 0, not as an
                // error.
                if (result != null && result.getStrRes() != null && !result.getStrRes().trim().isEmpty()) {
                    String recognizedText = result.getStrRes().trim();

                    // 计算平均置信度
                    float avgConfidence = 0.0f;
                    // The confidence is the mean of getBoxScore over all text blocks; for example,
                    // scores 0.9, 0.8 and 0.4 give 2.1 / 3 = 0.7. Checking for an empty list
                    // avoids a 0 / 0 that would give NaN, so text with no blocks reports 0.
                    if (result.getTextBlocks() != null && !result.getTextBlocks().isEmpty()) {
                        for (TextBlock textBlock : result.getTextBlocks()) {
                            avgConfidence += textBlock.getBoxScore();
                        }
                        avgConfidence = avgConfidence / result.getTextBlocks().size();
                    }

                    Log.i(TAG, "RapidOCR recognized text: " + recognizedText.length() + " characters");
                    // Only the first 200 characters are logged, and Math.min keeps substring in
                    // range for shorter text.
                    Log.d(TAG, "Text preview: " + recognizedText.substring(0, Math.min(200, recognizedText.length())));
                    Log.d(TAG, "Average confidence: " + avgConfidence);
                    Log.d(TAG, "Detection time: " + result.getDetectTime() + "ms");

                    // 回调传递结果
                    if (callback != null) {
                        // avgConfidence is reassigned in the loop, so the posted lambda needs this
                        // effectively final copy.
                        float finalAvgConfidence = avgConfidence;
                        mainHandler.post(() -> callback.onTextRecognized(recognizedText, finalAvgConfidence));
                    }
                } else {
                    Log.d(TAG, "No text recognized by RapidOCR");
                    if (callback != null) {
                        mainHandler.post(() -> callback.onTextRecognized("", 0.0f));
                    }
                }

            } catch (Exception e) {
                // Any exception from scaling, copying or detection ends here and reaches the
                // caller through onError on the main thread.
                Log.e(TAG, "RapidOCR recognition failed", e);
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(e));
                }
            }
        });
    }

    /**
     * 同步识别图片中的文字（仅在后台线程调用）
     * 不使用异步回调，直接阻塞等待结果
     * @param bitmap 待识别的图片Bitmap
     * @return 识别到的文字内容，失败返回空字符串
     */
    public String recognizeTextSync(Bitmap bitmap) {
        // Runs the same steps as analyzeImage, but on the calling thread and outside the executor.
        // It returns an empty string for null input, an unavailable engine, invalid bitmaps, no
        // text and exceptions alike, so callers cannot tell these cases apart.
        if (bitmap == null) {
            Log.w(TAG, "recognizeTextSync: bitmap is null");
            return "";
        }

        // 确保引擎已初始化
        if (!isInitialized) {
            initialize();
        }

        if (!isAvailable) {
            Log.e(TAG, "recognizeTextSync: RapidOCR engine not available");
            return "";
        }

        try {
            Log.d(TAG, "Starting synchronous RapidOCR recognition...");
            long startTime = System.currentTimeMillis();

            // 图片压缩优化
            Bitmap bitmapToProcess = bitmap;
            Bitmap compressed = compressImageForOCR(bitmap);
            if (isBitmapValid(compressed)) {
                // 压缩后的图片有效
                bitmapToProcess = compressed;
            } else {
                // 压缩后的图片无效，使用原图
                Log.e(TAG, "Processed bitmap is invalid, using original bitmap");
                if (!isBitmapValid(bitmap)) {
                    // 原图也无效，无法继续处理
                    Log.e(TAG, "Original bitmap is also invalid, cannot proceed with sync OCR");
                    return "";
                }
                bitmapToProcess = bitmap;
            }

            // 为输出图片创建可修改的副本
            Bitmap outputBitmap = safeCopyBitmap(bitmapToProcess, bitmapToProcess.getConfig(), true);

            // 如果无法复制，尝试创建新的输出Bitmap作为备用方案
            if (outputBitmap == null) {
                Log.w(TAG, "Failed to create output bitmap in sync mode, trying to create new bitmap");
                try {
                    outputBitmap = Bitmap.createBitmap(bitmapToProcess.getWidth(), bitmapToProcess.getHeight(), bitmapToProcess.getConfig());
                } catch (Exception e) {
                    Log.w(TAG, "Failed to create output bitmap in sync mode, using null", e);
                    outputBitmap = null;
                }
            }

            // 执行OCR识别（同步阻塞）
            OcrResult result = ocrEngine.detect(
                    /* 输入的位图 */      bitmapToProcess,
                    /* 输出的位图 */      outputBitmap,
                    1024);

            long endTime = System.currentTimeMillis();
            Log.d(TAG, "Synchronous RapidOCR completed in " + (endTime - startTime) + "ms");

            if (result != null && result.getStrRes() != null && !result.getStrRes().trim().isEmpty()) {
                String recognizedText = result.getStrRes().trim();
                Log.i(TAG, "Sync recognition result: " + recognizedText.length() + " characters");
                return recognizedText;
            } else {
                Log.d(TAG, "No text recognized in sync mode");
                return "";
            }

        } catch (Exception e) {
            Log.e(TAG, "Synchronous RapidOCR recognition failed", e);
            return "";
        }
    }

    /**
     * 快速检查图片中是否包含文字
     * @param bitmap 待检查的图片Bitmap
     * @param callback 回调结果
     */
    public void hasText(Bitmap bitmap, final HasTextCallback callback) {
        // The answer normally arrives on the main thread, but arrives on the caller's thread when
        // analyzeImage fails early. Errors map to false, so false means either no text or a failed
        // check.
        analyzeImage(bitmap, new AnalysisCallback() {
            @Override
            public void onTextRecognized(String text, float confidence) {
                // Whitespace-only text counts as no text.
                boolean hasText = text != null && !text.trim().isEmpty();
                Log.d(TAG, "hasText result: " + hasText + " (text length: " + (text != null ? text.length() : 0) + ")");

                if (callback != null) {
                    callback.onResult(hasText);
                }
            }

            @Override
            public void onError(Exception exception) {
                Log.e(TAG, "hasText check failed", exception);
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * 释放OCR引擎资源
     * 应在不再使用OCR功能时调用，避免内存泄漏
     */
    public synchronized void release() {
        Log.d(TAG, "Releasing RapidOCR resources...");

        if (ocrEngine != null) {
            try {
                ocrEngine = null;
                Log.i(TAG, "RapidOCR engine released");
            } catch (Exception e) {
                Log.e(TAG, "Error releasing RapidOCR engine", e);
            }
        }

        // 清理压缩图片缓存
        clearImageCache();

        // Resetting both flags after dropping the engine makes the next analyze call run
        // initialize() again and build a fresh engine.
        isAvailable = false;
        isInitialized = false;

        // shutdown() stops the old executor from taking new work while jobs already queued on it
        // still run to completion.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            // A fresh executor (it starts no thread until used) lets a later analyzeImage run.
            executorService = Executors.newSingleThreadExecutor();
            Log.d(TAG, "ExecutorService shutdown");
        }
    }

    /**
     * 检查引擎是否已初始化
     * @return 是否已完成初始化且可用
     */
    public boolean isInitialized() {
        // True only when an attempt was made and it succeeded. After a failed attempt this returns
        // false while the isInitialized field stays true.
        return isInitialized && isAvailable;
    }

    /**
     * 获取引擎可用性状态
     * @return 引擎是否可用
     */
    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * 优化图片大小以提高OCR处理性能
     * @param originalBitmap 原始图片
     * @return 压缩后的图片
     */
    private static Bitmap compressImageForOCR(Bitmap originalBitmap) {
        // 检查原始图片是否有效
        if (!isBitmapValid(originalBitmap)) {
            // Invalid input, including null, is handed back unchanged, leaving the decision to the
            // caller's own validity check.
            Log.w(TAG, "Original bitmap is invalid (null, recycled, or has invalid dimensions)");
            return originalBitmap;
        }

        // 如果禁用压缩，直接返回原图
        if (!sEnableCompression) {
            Log.d(TAG, "Image compression is disabled, using original image");
            return originalBitmap;
        }

        long startTime = System.currentTimeMillis();

        try {
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            Log.d(TAG, "Original image size: " + originalWidth + "x" + originalHeight);

            // 检查缓存
            String cacheKey = originalWidth + "x" + originalHeight + "_" +
                            sMaxImageWidth + "x" + sMaxImageHeight + "_" +
                            sCompressionQuality + "_" + originalBitmap.hashCode();

            // The key combines the source size, the current bounds, the quality setting and the
            // source's hashCode, e.g. "2048x1536_1024x1024_0.85_<hash>", so new bounds produce new
            // keys. A cached entry that has since been recycled is ignored and rebuilt.
            Bitmap cachedBitmap = compressedImageCache.get(cacheKey);
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                Log.d(TAG, "Using cached compressed image");
                return cachedBitmap;
            }

            // 检查是否需要压缩
            if (originalWidth <= sMaxImageWidth && originalHeight <= sMaxImageHeight) {
                // Images within both bounds are used as they are, so a 1024x1024 input is never
                // converted to RGB_565 or cached.
                Log.d(TAG, "Image size is already optimal, no compression needed");
                return originalBitmap;
            }

            // 计算目标尺寸
            float scale = calculateOptimalScale(originalWidth, originalHeight);

            if (scale >= 1.0f) {
                Log.d(TAG, "No scaling needed, scale ratio: " + scale);
                return originalBitmap;
            }

            // Example: 2048x1536 gives scale min(1024/2048, 1024/1536) = min(0.5, 0.667) = 0.5, so
            // the target is 1024x768 with the aspect ratio kept.
            int targetWidth = Math.round(originalWidth * scale);
            int targetHeight = Math.round(originalHeight * scale);

            // 确保目标尺寸不小于最小值
            if (targetWidth < sMinImageSize || targetHeight < sMinImageSize) {
                Log.w(TAG, "Calculated size too small, using minimum size");
                // The minimum takes priority over the maximum. 4000x300 scales by 0.256 to
                // 1024x77; because 77 < 200, the scale becomes max(0.05, 0.667) = 0.667 and the
                // result is 2667x200. The scale never exceeds 1, so no image is enlarged.
                float minScale = Math.min(1.0f, Math.max(sMinImageSize / (float) originalWidth,
                               sMinImageSize / (float) originalHeight));
                targetWidth = Math.round(originalWidth * minScale);
                targetHeight = Math.round(originalHeight * minScale);
            }

            Log.d(TAG, "Compressing image to: " + targetWidth + "x" + targetHeight +
                      " (scale: " + scale + ")");

            // 创建压缩后的图片，添加异常处理
            Bitmap compressedBitmap = null;
            try {
                // createScaledBitmap returns null for most failures, and this catch covers the
                // rest. Both lead to the original being returned below.
                compressedBitmap = createScaledBitmap(originalBitmap, targetWidth, targetHeight);
            } catch (Exception e) {
                Log.e(TAG, "Error during bitmap scaling", e);
                compressedBitmap = null;
            }

            // 验证压缩后的图片是否有效
            if (isBitmapValid(compressedBitmap)) {
                // 缓存压缩后的图片，添加异常处理
                try {
                    // The cache holds the returned bitmap, so the same object can be handed to
                    // later calls and to several jobs. No caller in this class recycles it.
                    compressedImageCache.put(cacheKey, compressedBitmap);

                    long endTime = System.currentTimeMillis();
                    Log.i(TAG, "Image compression completed in " + (endTime - startTime) + "ms, " +
                              "size reduced from " + originalWidth + "x" + originalHeight +
                              " to " + targetWidth + "x" + targetHeight);

                    return compressedBitmap;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to cache compressed bitmap, but returning it anyway", e);
                    return compressedBitmap;
                }
            } else {
                // 压缩失败或图片无效，返回原图
                Log.w(TAG, "Failed to create valid scaled bitmap, using original");
                return originalBitmap;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during image compression", e);
            // 尽量返回未回收的原始bitmap
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                return originalBitmap;
            } else {
                Log.e(TAG, "Original bitmap is also null or recycled!");
                return null;
            }
        }
    }

    /**
     * 计算最优缩放比例
     */
    private static float calculateOptimalScale(int width, int height) {
        // The smaller ratio makes the tighter bound win: 3000x1000 gives min(0.341, 1.024) =
        // 0.341, about 1024x341. The final cap at 1 keeps this from ever enlarging an image.
        float widthScale = (float) sMaxImageWidth / width;
        float heightScale = (float) sMaxImageHeight / height;

        // 选择较小的缩放比例以确保图片完整显示
        float scale = Math.min(widthScale, heightScale);

        // 确保缩放比例不会让图片变得过大
        return Math.min(scale, 1.0f);
    }

    /**
     * 创建缩放后的Bitmap，带有错误检查
     */
    private static Bitmap createScaledBitmap(Bitmap source, int targetWidth, int targetHeight) {
        // 检查源bitmap是否有效
        if (!isBitmapValid(source)) {
            Log.w(TAG, "Source bitmap is invalid in createScaledBitmap");
            return null;
        }

        try {
            // 再次检查，因为在异步情况下bitmap可能被回收
            if (!isBitmapValid(source)) {
                Log.w(TAG, "Source bitmap became invalid during scaling process");
                return null;
            }

            // 使用Matrix进行平滑缩放
            Matrix matrix = new Matrix();
            // The per-axis factors come from the already rounded target size, so the result
            // matches targetWidth x targetHeight up to rounding inside createBitmap.
            matrix.setScale((float) targetWidth / source.getWidth(),
                           (float) targetHeight / source.getHeight());

            // 创建缩放后的图片
            Bitmap scaledBitmap = null;
            try {
                scaledBitmap = Bitmap.createBitmap(source, 0, 0,
                                                  source.getWidth(), source.getHeight(),
                                                  matrix, true);
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException gets this second attempt. Any other exception goes
                // to the outer catch and returns null.
                Log.w(TAG, "Failed to create scaled bitmap with matrix, trying alternative method", e);
                // 尝试使用createScaledBitmap作为备用方案
                try {
                    scaledBitmap = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
                } catch (Exception fallbackError) {
                    Log.e(TAG, "Fallback scaling method also failed", fallbackError);
                    return null;
                }
            }

            // 无效、与源相同或已是RGB_565时，直接返回缩放结果
            if (!isBitmapValid(scaledBitmap) || scaledBitmap == source
                    || scaledBitmap.getConfig() == Bitmap.Config.RGB_565) {
                // When createBitmap hands back the source itself, it must leave untouched, because
                // the recycle step below would otherwise destroy the caller's bitmap.
                return scaledBitmap;
            }

            // 优化bitmap的像素格式，安全地复制
            Bitmap optimizedBitmap;
            try {
                // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha. A
                // 1024x768 result shrinks from 3 MB to 1.5 MB, both in memory and in the cache's
                // size count.
                optimizedBitmap = safeCopyBitmap(scaledBitmap, Bitmap.Config.RGB_565, false);
            } catch (Exception e) {
                Log.w(TAG, "Failed to optimize bitmap config, using original scaled bitmap", e);
                return scaledBitmap;
            }
            if (!isBitmapValid(optimizedBitmap)) {
                return scaledBitmap;
            }

            // The intermediate is recycled only after the copy proved valid. The check above rules
            // out it being the source, so the caller's bitmap is never freed here.
            try {
                if (!scaledBitmap.isRecycled()) {
                    scaledBitmap.recycle();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error recycling scaled bitmap", e);
            }
            return optimizedBitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error creating scaled bitmap", e);
            return null;
        }
    }

    /**
     * 清理图片缓存
     */
    public static void clearImageCache() {
        Log.d(TAG, "Clearing compressed image cache");
        // Entries are only dropped, not recycled: a job may still be using one.
        compressedImageCache.evictAll();
    }

    /**
     * 获取缓存统计信息
     */
    public static String getCacheStats() {
        // size() returns the summed sizeOf values, so this figure is in kilobytes, not an entry
        // count.
        return "Cache size: " + compressedImageCache.size() +
               ", hits: " + compressedImageCache.hitCount() +
               ", misses: " + compressedImageCache.missCount();
    }

    /**
     * 配置图片压缩参数
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param minSize 最小尺寸
     * @param quality 压缩质量 (0.1-1.0)
     * @param enableCompression 是否启用压缩
     */
    public static void configureCompression(int maxWidth, int maxHeight, int minSize,
                                          float quality, boolean enableCompression) {
        // Values are clamped: configureCompression(100, 5000, 50, 2f, true) stores 200x5000,
        // minimum 100 and quality 1.0. The cache is cleared afterwards because minSize and the
        // enable flag are not part of the cache key, so an entry built under the old minimum would
        // otherwise still be found.
        sMaxImageWidth = Math.max(200, maxWidth);
        sMaxImageHeight = Math.max(200, maxHeight);
        sMinImageSize = Math.max(100, minSize);
        sCompressionQuality = Math.max(0.1f, Math.min(1.0f, quality));
        sEnableCompression = enableCompression;

        Log.i(TAG, "Compression configured - Max: " + sMaxImageWidth + "x" + sMaxImageHeight +
                  ", Min: " + sMinImageSize + ", Quality: " + sCompressionQuality +
                  ", Enabled: " + sEnableCompression);

        // 清除缓存以应用新配置
        clearImageCache();
    }

    /**
     * 使用低配置压缩（快速处理）
     */
    public static void useHighPerformanceConfig() {
        // Lower bounds make more images scale down and send fewer pixels to detect, at the cost of
        // detail.
        configureCompression(800, 800, 150, 0.8f, true);
        Log.i(TAG, "Applied high performance compression config");
    }

    /**
     * 使用高配置压缩（高质量）
     */
    public static void useHighQualityConfig() {
        configureCompression(1200, 1200, 250, 0.9f, true);
        Log.i(TAG, "Applied high quality compression config");
    }

    /**
     * 禁用图片压缩
     */
    public static void disableCompression() {
        // While compression is off the cache is never looked up, so its entries would only hold
        // memory.
        sEnableCompression = false;
        clearImageCache();
        Log.i(TAG, "Image compression disabled");
    }

    /**
     * 启用图片压缩
     */
    public static void enableCompression() {
        // The cache is left as it is, and new entries build up from the next oversized image.
        sEnableCompression = true;
        Log.i(TAG, "Image compression enabled");
    }

    /**
     * 检查Bitmap是否有效（未被回收且尺寸有效）
     * @param bitmap 要检查的Bitmap
     * @return 如果Bitmap有效返回true，否则返回false
     */
    private static boolean isBitmapValid(Bitmap bitmap) {
        // Each step of the pipeline runs this test before touching a bitmap, so a recycled or
        // zero-sized bitmap is skipped rather than read.
        return bitmap != null && !bitmap.isRecycled() &&
               bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * 安全地复制Bitmap
     * @param source 源Bitmap
     * @param config Bitmap配置
     * @param isMutable 是否可修改
     * @return 复制的Bitmap，失败时返回null
     */
    private static Bitmap safeCopyBitmap(Bitmap source, Bitmap.Config config, boolean isMutable) {
        if (!isBitmapValid(source)) {
            Log.w(TAG, "Cannot copy invalid bitmap");
            return null;
        }

        try {
            // Bitmap.copy can itself return null when it cannot produce the requested config, so
            // callers treat null from either path as a failed copy.
            return source.copy(config, isMutable);
        } catch (Exception e) {
            Log.w(TAG, "Failed to copy bitmap safely", e);
            return null;
        }
    }
}
