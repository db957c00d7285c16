/*
 * Turns an ad view into a file on disk in two steps. getBitmapFromView renders a view into an
 * ARGB_8888 bitmap, and saveBitmapToInternalStorage writes that bitmap as PNG under
 * AdComplianceConfig.AD_IMAGES_FOLDER in the app's files directory. Both return null instead of
 * throwing, and BannerPoliceMan checks for null to report a detection failure.
 */
package com.bririvel.xyz.ad.guard.police;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.bririvel.xyz.ad.guard.config.AdComplianceConfig;

import java.io.File;
import java.io.FileOutputStream;

public class PoliceUtils {
    private static final String TAG = "AdCompliance_PoliceUtils";
    
    /**
     * 从View获取位图
     */
    public static Bitmap getBitmapFromView(View viewGroup) {
        if (viewGroup == null) {
            Log.w(TAG, "ViewGroup is null");
            return null;
        }
        
        try {
            // 确保ViewGroup已经测量和布局
            if (viewGroup.getWidth() <= 0 || viewGroup.getHeight() <= 0) {
                Log.w(TAG, "ViewGroup has invalid dimensions: " + viewGroup.getWidth() + "x" + viewGroup.getHeight());
                // A view that has not been laid out is measured with UNSPECIFIED specs, meaning at
                // its own preferred size, and laid out at the origin. This changes the view's real
                // bounds, not a copy.
                viewGroup.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                viewGroup.layout(0, 0, viewGroup.getMeasuredWidth(), viewGroup.getMeasuredHeight());
            }
            
            int width = viewGroup.getWidth();
            int height = viewGroup.getHeight();
            
            // A view whose content has no intrinsic size can still measure to zero. That case
            // returns null, since createBitmap rejects a zero width or height.
            if (width <= 0 || height <= 0) {
                Log.w(TAG, "Still invalid dimensions after measure: " + width + "x" + height);
                return null;
            }
            
            // ARGB_8888 uses four bytes per pixel, so a 1080x300 view needs about 1.3 MB.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            viewGroup.draw(canvas);
            
            Log.d(TAG, "Created bitmap from ViewGroup: " + width + "x" + height);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get bitmap from ViewGroup", e);
            return null;
        }
    }
    
    /**
     * 保存位图到应用内部存储目录
     * 内部存储不会被其他应用访问
     */
    public static File saveBitmapToInternalStorage(Context context, Bitmap bitmap, String filename) {
        if (context == null || bitmap == null) {
            Log.w(TAG, "Context or bitmap is null");
            return null;
        }
        
        try {
            // 创建应用内部存储目录
            File directory = new File(context.getFilesDir(), AdComplianceConfig.AD_IMAGES_FOLDER);
            if (!directory.exists()) {
                boolean created = directory.mkdirs();
                Log.d(TAG, "Internal directory created: " + created);
            }
            
            File imageFile = new File(directory, filename);
            // FileOutputStream truncates an existing file of the same name. PNG is lossless, so
            // the quality argument of 100 has no effect.
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            
            Log.i(TAG, "Image saved to internal storage: " + imageFile.getAbsolutePath());
            return imageFile;
        } catch (Exception e) {
            Log.e(TAG, "Failed to save image to internal storage", e);
            return null;
        }
    }
}
