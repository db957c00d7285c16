/*
 * Captures a splash ad container as a bitmap, stores it in app-internal storage under a
 * prefix-plus-timestamp name, and runs OCR over it to decide whether the ad shows a keyword from
 * the configured blocked list. checkAdImage starts the analysis asynchronously and reacts later in
 * the callback. On a match it deletes the stored image and sends the user to MainActivity;
 * otherwise it hides every view beside the ad container. checkAdImagePreCheck instead blocks the
 * calling thread on a shared lock until the OCR callback signals or five seconds pass, deletes the
 * image, and returns true for safe. Every failure on the pre-check path returns true.
 */
package com.bririvel.xyz.ad.guard.police;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ToastUtils;
import com.bririvel.xyz.MainActivity;
import com.bririvel.xyz.ad.guard.RapidOcrAnalyzer;
import com.bririvel.xyz.ad.guard.config.AdComplianceConfig;
import com.bririvel.xyz.ad.pos.AdSplash;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Splash-specific compliance checking
 * Dedicated for splash ad compliance checks with its own logic
 */
public class SplashPoliceMan {
    
    /**
     * Subfolder of the app's files directory where deleteImageFile looks for an image. Deletion
     * finds the file only if PoliceUtils stores images under this same folder and bare name.
     */
    private static final String FOLDER_NAME = "ad_images";
    private static final String TAG = "AdCompliance_Splash";
    /**
     * Generate filename for ad image (Splash specific)
     */
    public static String generateFilename(String prefix) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // name has one-second resolution, so two calls within the same second return the same
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        // No file extension is appended. The same string is passed to both saving and
        // deleteImageFile, so the two must resolve it identically.
        return prefix + "_" + timestamp;
    }

  /**
   * Hides every sibling of the given view inside its parent
   */
  public static void hideSiblingViews(View view) {
    // A null view is only logged; nothing is hidden.
    if (view == null) {
      Log.w(TAG, "hideSiblingViews: view is null");
      return;
    }

    // The view must be attached to a ViewGroup parent for this cast and the loop below to work.
    ViewGroup parent = (ViewGroup) view.getParent();

    for (int i = 0; i < parent.getChildCount(); i++) {
      // Identity comparison leaves only the given view untouched. GONE also removes the siblings
      // from layout, so they take no space.
      if (parent.getChildAt(i) != view) {
        parent.getChildAt(i).setVisibility(View.GONE);
      }
    }
  }

    /**
     * Main method to check and save ad image for splash ads
     * Complete implementation that handles bitmap extraction, saving, and analysis
     */
  public static boolean checkAdImage(Activity context, ViewGroup adContainer,
      boolean showToast, boolean enableOCR) {
    // Use global configuration to determine OCR engine
    return checkAdImage(context, adContainer, showToast, enableOCR, 
        AdComplianceConfig.DEFAULT_OCR_ENGINE);
  }

  /**
   * Pre-check version of saveAdImage that doesn't show any dialogs and returns result directly
   */
  public static boolean checkAdImagePreCheck(Activity context, ViewGroup adContainer,
      boolean showToast, boolean enableOCR) {
    // Use global configuration to determine OCR engine
    return checkAdImagePreCheck(context, adContainer, showToast, enableOCR, 
        AdComplianceConfig.DEFAULT_OCR_ENGINE);
  }

  /**
   * Pre-check version with explicit OCR engine selection
   * Captures and analyzes images without showing dialogs
   */
  public static boolean checkAdImagePreCheck(Activity context, ViewGroup adContainer,
      boolean showToast, boolean enableOCR, AdComplianceConfig.OcrEngine ocrEngine) {
        Log.i(TAG, "=== Starting pre-check saveAdImage ===");
        Log.d(TAG, "Pre-check saveAdImage called with container: " + 
              (adContainer != null ? adContainer.getClass().getSimpleName() : "null"));
        
        // Missing input returns true, which callers read as safe. checkAdImage returns false for
        // the same input.
        if (context == null || adContainer == null) {
            Log.e(TAG, "Context or adContainer is null - Context: " + (context != null) + ", Container: " + (adContainer != null));
            return true; // Default to safe
        }

        try {
            // Get bitmap from the container
            Bitmap bitmap = PoliceUtils.getBitmapFromView(adContainer);
            // A failed capture is also reported as safe rather than blocking the ad.
            if (bitmap == null) {
                Log.w(TAG, "Failed to capture bitmap from ad container");
                return true; // Default to safe
            }
            Log.d(TAG, "Bitmap captured successfully: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            // Generate filename
            String filename = generateFilename(AdComplianceConfig.SPLASH_AD_FILE_PREFIX);
            
            // Save bitmap to internal storage
            File savedFile = PoliceUtils.saveBitmapToInternalStorage(context, bitmap, filename);
            // OCR runs only after the file is written. Both pre-check analyzers then delete that
            // file by name. With OCR disabled, the saved file stays in storage and the result is
            // safe.
            if (savedFile != null && savedFile.exists()) {
                Log.i(TAG, "Ad image saved to internal storage: " + savedFile.getAbsolutePath());
                
                // Perform OCR check synchronously for pre-check
                if (enableOCR) {
                    // Any engine value other than RAPID_OCR, null included, takes the MLKit
                    // branch.
                    if (ocrEngine == AdComplianceConfig.OcrEngine.RAPID_OCR) {
                        Log.d(TAG, "Starting RapidOCR pre-check analysis...");
                        // This call blocks for up to five seconds waiting for the OCR callback. It
                        // is given the in-memory capture, not a copy decoded from the saved file.
                        return analyzeImageWithRapidOCRPreCheck(context, bitmap, filename, adContainer);
                    } else {
                        Log.d(TAG, "Starting MLKit pre-check analysis...");
                        return analyzeImageWithMLKitPreCheck(context, bitmap, filename, adContainer);
                    }
                }
                
                return true; // No OCR check, default to safe
            } else {
                Log.w(TAG, "Failed to save bitmap to internal storage");
                return true; // Default to safe
            }
        } catch (Exception e) {
            // Any exception, including one thrown while saving or waiting, yields true.
            Log.e(TAG, "Error during pre-check ad image processing", e);
            return true; // Default to safe
        }
    }

    /**
     * Main method to check and save ad image for splash ads with explicit OCR engine selection
     * Complete implementation that handles bitmap extraction, saving, and analysis
     */
  public static boolean checkAdImage(Activity context, ViewGroup adContainer,
      boolean showToast, boolean enableOCR, AdComplianceConfig.OcrEngine ocrEngine) {
        Log.i(TAG, "=== Starting saveAdImage ===");
        Log.d(TAG, "saveAdImage called with container: " + 
              (adContainer != null ? adContainer.getClass().getSimpleName() : "null"));
        
        // Unlike the pre-check path, missing input returns false here.
        if (context == null || adContainer == null) {
            Log.e(TAG, "Context or adContainer is null - Context: " + (context != null) + ", Container: " + (adContainer != null));
            return false;
        }

            // Extract bitmap from ImageView using utility
            Log.d(TAG, "Extracting bitmap from ImageView...");
          Bitmap bitmap = PoliceUtils.getBitmapFromView(adContainer);
          if (bitmap == null) {
            Log.e(TAG, "Failed to get bitmap from ImageView");
            return false;
          }
            
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.d(TAG, "Bitmap size: " + width + "x" + height);
            
            // Check if image is too small
            if (width < AdComplianceConfig.MIN_IMAGE_SIZE || height < AdComplianceConfig.MIN_IMAGE_SIZE) {
                // Each side is checked separately against MIN_IMAGE_SIZE. For example, if the
                // minimum were 100, a 1080x50 capture would be rejected because its height alone
                // is under it.
                Log.w(TAG, "Image too small: " + width + "x" + height);
              // The capture is freed before returning, so nothing is saved or analyzed for an
              // undersized image.
              bitmap.recycle();
                return false;
            }
            
            // Generate filename
          String filename = generateFilename(
              AdComplianceConfig.SPLASH_AD_FILE_PREFIX);
          Log.d(TAG, "Generated filename: " + filename);

          // Save bitmap to internal storage
          Log.d(TAG, "Saving bitmap to internal storage...");
          // savedFile can come back null when saving fails; both branches below test it before
          // use.
          File savedFile = PoliceUtils.saveBitmapToInternalStorage(
              context,
              bitmap, filename);

          // Start OCR Analysis if enabled
          if (enableOCR && savedFile != null && savedFile.exists()) {
            // The analyzer gets a second bitmap decoded from the saved file. Recycling the
            // original capture at the end of this method therefore does not touch the bitmap still
            // being analyzed.
            Bitmap savedBitmap = BitmapFactory.decodeFile(
                savedFile.getAbsolutePath());
            
            // Any engine value other than RAPID_OCR, null included, goes to the MLKit branch.
            if (ocrEngine == AdComplianceConfig.OcrEngine.RAPID_OCR) {
              Log.d(TAG, "Starting RapidOCR analysis...");
              // Returns at once; the redirect or sibling hiding happens later in the callback,
              // after this method has returned.
              analyzeImageWithRapidOCR(context, savedBitmap, filename, adContainer);
            } else {
              Log.d(TAG, "Starting MLKit analysis...");
              analyzeImageWithMLKit(context, savedBitmap, filename, adContainer);
            }
          } else if (showToast) {
            if (savedFile != null && savedFile.exists()) {
              ToastUtils.showShort("广告图片已保存到相册: " + filename);
              Log.i(TAG, "Ad image saved successfully: " + filename);
            } else {
              ToastUtils.showShort("保存失败，请检查权限");
              Log.e(TAG, "Failed to save ad image: " + filename);
            }
          }

          // Clean up bitmap
          if (!bitmap.isRecycled()) {
            // Reached on every path past the size check, so the capture is freed whether or not
            // OCR started.
            bitmap.recycle();
          }

          Log.i(TAG, "=== Finished saveAdImage ===");
          // True means the flow ran to its end, not that the ad passed. With OCR on, the verdict
          // arrives asynchronously and is never returned.
          return true;
    }
    
    /**
     * Check if text contains keyword with scattered matching
     * Allows non-adjacent characters to be detected
     */
    private static boolean containsKeywordWithScatteredChars(String text, String keyword) {
        // A null text, null keyword or empty keyword never matches.
        if (text == null || keyword == null || keyword.length() == 0) {
            return false;
        }
        
        // 如果关键词长度为1，直接使用contains检查
        if (keyword.length() == 1) {
            // A one-character keyword needs no slot bookkeeping; a plain substring test decides
            // it.
            return text.contains(keyword);
        }
        
        char[] keywordChars = keyword.toCharArray();
        // One flag per keyword position. A keyword that repeats a character, such as "aa", needs
        // that many occurrences in the text.
        boolean[] foundChars = new boolean[keywordChars.length];
        int foundCount = 0;
        
        char[] textChars = text.toCharArray();
        
        // 遍历文本中的每个字符
        for (char textChar : textChars) {
            // 检查是否匹配关键词中的任何字符
            for (int i = 0; i < keywordChars.length; i++) {
                // Each text character fills at most one slot: the first unfilled position holding
                // the same character. Order and distance are ignored, so keyword "ab" matches text
                // "b.....a".
                if (!foundChars[i] && textChar == keywordChars[i]) {
                    foundChars[i] = true;
                    foundCount++;
                    Log.d(TAG, "Found character '" + textChar + "' for keyword '" + keyword + "' (" + foundCount + "/" + keywordChars.length + ")");
                    break;
                }
            }
        }
        
        // 检查是否找到了所有字符
        boolean result = (foundCount == keywordChars.length);
        if (result) {
            Log.i(TAG, "Scattered character match found for keyword: " + keyword + " (all " + foundCount + " characters detected)");
        }
        
        // True only when every keyword position was filled, which foundCount tracks without
        // rescanning the flags.
        return result;
    }
    
    /**
     * 位置感知的关键词检测方法 - 只检测位置相对合理的字符组合
     */
    private static boolean containsKeywordWithPositionAwareness(String text, String keyword) {
        // Null or empty input never matches, as in the scattered matcher.
        if (text == null || keyword == null || keyword.length() == 0) {
            return false;
        }
        
        // 如果关键词长度为1，直接使用contains检查
        if (keyword.length() == 1) {
            return text.contains(keyword);
        }
        
        char[] keywordChars = keyword.toCharArray();
        boolean[] foundChars = new boolean[keywordChars.length];
        // charPositions[j] records the text index assigned to keyword character j, for the
        // distance checks below.
        int[] charPositions = new int[keywordChars.length];
        int foundCount = 0;
        
        // 记录每个字符在文本中的位置
        for (int i = 0; i < text.length(); i++) {
            char textChar = text.charAt(i);
            for (int j = 0; j < keywordChars.length; j++) {
                // Uses the same greedy first-occurrence assignment as the scattered matcher.
                // Positions are the earliest unused occurrences, not the closest pair, which can
                // make the measured distance larger than the nearest one.
                if (!foundChars[j] && textChar == keywordChars[j]) {
                    foundChars[j] = true;
                    charPositions[j] = i;
                    foundCount++;
                    Log.d(TAG, "Position-aware: Found '" + textChar + "' at position " + i + " for keyword '" + keyword + "'");
                    break;
                }
            }
        }
        
        // 检查是否找到了所有字符
        if (foundCount != keywordChars.length) {
            // If any keyword character is absent, the position checks are skipped.
            return false;
        }
        
        // 位置合理性验证：对于两字符关键词，确保位置在合理范围内
        if (keywordChars.length == 2) {
            // The distance is absolute, so reversed order still matches. For text of length 60,
            // text.length()/3 is 20; if POSITION_AWARE_MIN_DISTANCE is smaller, the limit is 20.
            // Characters at 3 and 22 (distance 19) then match, while 3 and 30 (distance 27) do
            // not.
            int distance = Math.abs(charPositions[1] - charPositions[0]);
            // 允许的最大距离为10个字符与文本长度三分之一中的较大者
            int maxDistance = Math.max(AdComplianceConfig.POSITION_AWARE_MIN_DISTANCE, text.length() / 3);
            
            if (distance <= maxDistance) {
                Log.i(TAG, "Position-aware match for '" + keyword + "': characters at positions " + 
                      charPositions[0] + " and " + charPositions[1] + " (distance: " + distance + ")");
                return true;
            } else {
                Log.d(TAG, "Position-aware: Rejected '" + keyword + "' due to large character distance: " + distance);
                return false;
            }
        }
        
        // 对于多字符关键词，验证相邻字符的距离
        for (int i = 1; i < keywordChars.length; i++) {
            // For three or more characters, each consecutive pair must lie within half the text
            // length, using integer division. For example, length 9 allows gaps up to 4. Order
            // between the pair is not checked.
            int distance = Math.abs(charPositions[i] - charPositions[i-1]);
            if (distance > text.length() / 2) {
                Log.d(TAG, "Position-aware: Rejected '" + keyword + "' due to excessive character spacing");
                return false;
            }
        }
        
        Log.i(TAG, "Position-aware match confirmed for keyword: " + keyword);
        // Reached only when every consecutive gap passed the half-length limit.
        return true;
    }
    
    /**
     * Analyze image using RapidOCR
     */
    private static void analyzeImageWithRapidOCR(Activity context, Bitmap bitmap, String filename, View adContainer) {
        Log.d(TAG, "=== Starting RapidOCR Analysis ===");
        
        // The callback can run after checkAdImage has returned. It keeps the activity, filename
        // and container for use at that point.
        RapidOcrAnalyzer.getInstance(context).analyzeImage(bitmap, new RapidOcrAnalyzer.AnalysisCallback() {
            @Override
            public void onTextRecognized(String text, float confidence) {
              // The loading dialog is dismissed first in both callbacks, so it closes whatever the
              // outcome.
              AdSplash.dismissLoadingDialogOnDetectionComplete();
                Log.i(TAG, "RapidOCR Text Recognition completed");
                // Non-empty text goes to the keyword check, which either redirects or hides
                // siblings. Empty text hides siblings directly.
                if (!text.isEmpty()) {
                    Log.i(TAG, "Recognized text length: " + text.length());
                    // The logged preview is capped at 200 characters.
                    Log.d(TAG, "Text preview: " + text.substring(0, Math.min(200, text.length())));
                    Log.d(TAG, "Recognition confidence: " + confidence);
                    
                    checkAndHandleBlockedKeywords(context, text, filename, adContainer);
                } else {
                hideSiblingViews(adContainer);
                    Log.d(TAG, "No text found in image by RapidOCR");
                }
            }
            
            @Override
            public void onError(Exception e) {
                AdSplash.dismissLoadingDialogOnDetectionComplete();
                // An OCR error is handled the same way as text without blocked keywords: the
                // container's siblings are hidden.
                Log.e(TAG, "RapidOCR analysis failed for " + filename, e);
                // 隐藏广告视图的其他同级视图
                hideSiblingViews(adContainer);
            }
        });
    }
    
    /**
     * Analyze image using MLKit
     */
  private static void analyzeImageWithMLKit(Activity context, Bitmap bitmap, String filename,
      View adContainer) {
        Log.d(TAG, "=== Starting MLKit Analysis ===");
    }
    
    /**
     * 检查并处理违规词语
     * 如果包含违规词语，删除图片并跳转到MainActivity
     */
  private static void checkAndHandleBlockedKeywords(Activity context, String recognizedText,
      String filename, View adContainer) {
        // The keyword list is fetched from configuration on each call.
        String[] blockedKeywords = AdComplianceConfig.getBlockedKeywords();
        String lowerCaseText = recognizedText.toLowerCase();
        
        boolean hasBlockedKeyword = false;
        String matchedKeyword = "";
        String detectionMethod = "";
        
        // 第一步：快速精确匹配检查
        for (String keyword : blockedKeywords) {
            // The raw substring test runs first, then a lowercase comparison using the default
            // locale. The first keyword in list order that matches is the one reported.
            if (recognizedText.contains(keyword) || lowerCaseText.contains(keyword.toLowerCase())) {
                hasBlockedKeyword = true;
                matchedKeyword = keyword;
                detectionMethod = "精确匹配";
                Log.w(TAG, "Detected blocked keyword (exact match): " + keyword + " in " + filename);
                break;
            }
        }
        
        // 第二步：位置感知的散乱字符匹配（只检测位置合理的组合）
        if (!hasBlockedKeyword) {
            for (String keyword : blockedKeywords) {
                // The second pass uses the position-aware matcher, not the scattered one used by
                // the pre-check. So "ab" with its letters 40 apart in 60 characters of text passes
                // here but is blocked by the pre-check.
                if (containsKeywordWithPositionAwareness(recognizedText, keyword)) {
                    hasBlockedKeyword = true;
                    matchedKeyword = keyword;
                    detectionMethod = "位置感知匹配";
                    Log.w(TAG, "Detected blocked keyword (position-aware): " + keyword + " in " + filename);
                    break;
                }
            }
        }
        
        // On a match the stored image is deleted and the activity is replaced by MainActivity;
        // siblings are not hidden on this path.
        if (hasBlockedKeyword) {
            Log.i(TAG, "=== BLOCKED CONTENT DETECTED ===");
            Log.i(TAG, "Image contains blocked keywords, removing and redirecting...");
            Log.i(TAG, "Matched keyword: " + matchedKeyword + " (检测方式: " + detectionMethod + ")");
            
            // 删除图片文件
            deleteImageFile(context, filename);
            
            // 跳转到MainActivity
            redirectToMainActivity(context);
        } else {
          // 隐藏广告视图的其他同级视图
          hideSiblingViews(adContainer);
        }
    }
    
    /**
     * 删除图片文件
     */
    private static void deleteImageFile(Context context, String filename) {
        try {
            // The path is files dir, then ad_images, then the filename exactly as given, with no
            // extension added.
            File dir = new File(context.getFilesDir(), FOLDER_NAME);
            File imageFile = new File(dir, filename);
            
            // A missing file is only logged, so calling this twice for one name is harmless.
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
            // Exceptions are logged and swallowed, so callers always continue to their return.
            Log.e(TAG, "Failed to delete image file: " + filename, e);
        }
    }
    
    /**
     * 使用RapidOCR进行广告图片检测
     */
  public static boolean checkAdImageWithRapidOCR(Activity context, ViewGroup adContainer,
      boolean showToast) {
        // Forces OCR on with RapidOCR; the boolean result has the same meaning as checkAdImage.
        return checkAdImage(context, adContainer, showToast, true, AdComplianceConfig.OcrEngine.RAPID_OCR);
    }
    
    /**
     * 使用MLKit进行广告图片检测
     */
  public static boolean checkAdImageWithMLKit(Activity context, ViewGroup adContainer,
      boolean showToast) {
        // Forces OCR on with the MLKit engine value.
        return checkAdImage(context, adContainer, showToast, true, AdComplianceConfig.OcrEngine.MLKIT);
    }
    
    /**
     * 跳转到MainActivity
     */
    public static void redirectToMainActivity(Activity currentActivity) {
        try {
            Intent intent = new Intent(currentActivity, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity in the task to the front and removes the
            // activities above it. NEW_TASK allows the start from any context.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            currentActivity.startActivity(intent);
            
            // 结束当前Activity
            if (!currentActivity.isFinishing()) {
                // The finish call is skipped when the activity is already finishing.
                currentActivity.finish();
            }
            
            Log.i(TAG, "Redirected to MainActivity");
        } catch (Exception e) {
            // If startActivity throws, finish is skipped and the current activity stays as it is.
            Log.e(TAG, "Failed to redirect to MainActivity", e);
        }
    }
    
    /**
     * Analyze image using RapidOCR for pre-check (synchronous)
     * Returns true if safe, false if contains blocked keywords
     */
  private static boolean analyzeImageWithRapidOCRPreCheck(Activity context, Bitmap bitmap,
      String filename, View adContainer) {
        Log.d(TAG, "=== Starting RapidOCR Pre-Check Analysis ===");
        
        try {
            // Use RapidOCR for pre-check (synchronous)
            final Object lock = new Object();
            // Single-element arrays let the anonymous callback write values that it cannot assign
            // as captured local variables. The result starts at true, so a timeout reads as safe.
            final boolean[] result = {true}; // Default to safe
            final boolean[] completed = {false};
            
            // If analyzeImage invokes the callback on this thread before returning, completed is
            // already true and the wait below is skipped.
            RapidOcrAnalyzer.getInstance(context).analyzeImage(bitmap, new RapidOcrAnalyzer.AnalysisCallback() {
                @Override
                public void onTextRecognized(String text, float confidence) {
                    synchronized (lock) {
                        try {
                            // Empty text leaves the result at its default of true.
                            if (!text.isEmpty()) {
                                Log.d(TAG, "Pre-check recognized text: " + text);
                                // Check for blocked keywords
                                boolean blocked = containsBlockedKeywordsPreCheck(text, filename);
                                // containsBlockedKeywordsPreCheck returns true for blocked, so the
                                // value is inverted to mean safe.
                                result[0] = !blocked; // Return opposite of blocked status (true = safe)
                            }
                        } finally {
                            // Placed in finally so the waiting thread is released even if the
                            // keyword check throws.
                            completed[0] = true;
                            // notify must be called while holding the lock, which is why both
                            // callbacks synchronize on it.
                            lock.notify();
                        }
                    }
                }
                
                @Override
                public void onError(Exception e) {
                    synchronized (lock) {
                        Log.e(TAG, "RapidOCR pre-check analysis failed", e);
                        // An OCR error is treated as safe and wakes the waiter immediately.
                        result[0] = true; // Default to safe on error
                        completed[0] = true;
                        lock.notify();
                    }
                }
            });
            
            // Wait for analysis to complete (with timeout)
            synchronized (lock) {
                // Testing completed under the lock ensures a notify sent before this point is not
                // missed.
                if (!completed[0]) {
                    // After 5000 ms without a callback, execution continues with the result still
                    // true.
                    lock.wait(5000); // Wait up to 5 seconds
                }
            }
            
          // Dismissed whether a result arrived or the wait timed out.
          AdSplash.dismissLoadingDialogOnDetectionComplete();

            // Delete the saved image after pre-check
            deleteImageFile(context, filename);
            
            // The image is deleted before returning, so this path leaves no stored file behind.
            return result[0];
            
        } catch (Exception e) {
          // InterruptedException from the wait also lands here, and the result is true as well.
          AdSplash.dismissLoadingDialogOnDetectionComplete();

            Log.e(TAG, "Error during RapidOCR pre-check", e);
            // Delete the saved image on error
            deleteImageFile(context, filename);
            return true; // Default to safe on error
        }
    }
    
    /**
     * Analyze image using MLKit for pre-check
     * Performs no analysis and returns true (safe) by default
     */
    private static boolean analyzeImageWithMLKitPreCheck(Activity context, Bitmap bitmap, String filename,
                                                       View adContainer) {
        Log.d(TAG, "=== Starting MLKit Pre-Check Analysis ===");
        
        // Delete the saved image (no analysis performed)
        deleteImageFile(context, filename);
        return true; // Default to safe
    }
    
    /**
     * Check if text contains blocked keywords for pre-check
     */
    private static boolean containsBlockedKeywordsPreCheck(String text, String filename) {
        // Null or whitespace-only text never counts as blocked.
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        
        String[] blockedKeywords = AdComplianceConfig.getBlockedKeywords();
        boolean hasBlockedKeyword = false;
        String matchedKeyword = "";
        
        // Check exact matches first
        for (String keyword : blockedKeywords) {
            // Three passes run in turn: case-sensitive substring, lowercase substring, then
            // scattered characters. Each pass stops at its first matching keyword, and a later
            // pass runs only if the earlier ones found nothing.
            if (text.contains(keyword)) {
                hasBlockedKeyword = true;
                matchedKeyword = keyword;
                Log.w(TAG, "Pre-check detected blocked keyword: " + keyword + " in " + filename);
                break;
            }
        }
        
        if (!hasBlockedKeyword) {
            // Convert to lowercase for case-insensitive matching
            String lowerCaseText = text.toLowerCase();
            for (String keyword : blockedKeywords) {
                if (lowerCaseText.contains(keyword.toLowerCase())) {
                    hasBlockedKeyword = true;
                    matchedKeyword = keyword;
                    Log.w(TAG, "Pre-check detected blocked keyword (case insensitive): " + keyword + " in " + filename);
                    break;
                }
            }
        }
        
        // Check for scattered character matches
        if (!hasBlockedKeyword) {
            for (String keyword : blockedKeywords) {
                // The scattered matcher ignores order and distance. Any text containing every
                // character of a keyword anywhere is blocked; for example, "ab" matches "b" early
                // and "a" late in a long text.
                if (containsKeywordWithScatteredChars(text, keyword)) {
                    hasBlockedKeyword = true;
                    matchedKeyword = keyword;
                    Log.w(TAG, "Pre-check detected blocked keyword (scattered chars): " + keyword + " in " + filename);
                    break;
                }
            }
        }
        
        if (hasBlockedKeyword) {
            Log.i(TAG, "=== PRE-CHECK BLOCKED CONTENT DETECTED ===");
            Log.i(TAG, "Pre-check matched keyword: " + matchedKeyword);
        }
        
        // True means blocked; the caller inverts it into the safe flag.
        return hasBlockedKeyword;
    }
}
