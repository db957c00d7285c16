/*
 * Adds a round close button on top of activities whose class belongs to one of the listed ad
 * packages. injectCloseButton is called for each newly created Activity. It checks the shared
 * Config and the class prefix, then posts addCloseButtonToActivity to the main looper after
 * Config.delayMs. createCloseButton builds the button, and tapping it finishes the Activity. The
 * button is tagged, so a second injection into the same view tree finds it and stops. Config sizes
 * are in dp and dpToPx converts them when the button is added.
 */
package com.bririvel.xyz.ad.guard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 广告界面关闭按钮注入器
 * 为广告 SDK 的界面添加自定义关闭按钮
 */
public class AdActivityCloseButtonInjector {
    
    private static final String TAG = "AdCloseButtonInjector";
    
    /**
     * Matched with startsWith against the fully qualified class name, so any subpackage also
     * matches.
     */
    private static final String[] BYTEDANCE_AD_ACTIVITY_PREFIXES = {
        "com.bytedance.sdk.openadsdk",
        "com.ss.android",
        "com.qq.e"
    };
    
    public static boolean isByteDanceAdActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        
        String className = activity.getClass().getName();
        for (String prefix : BYTEDANCE_AD_ACTIVITY_PREFIXES) {
            if (className.startsWith(prefix)) {
                Log.i(TAG, "Detected ByteDance ad activity: " + className);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns at once for a disabled config or a non-matching activity; otherwise the button is
     * added later on the main thread.
     */
    public static void injectCloseButton(Activity activity) {
        Config config = Config.getInstance();
        if (!config.enabled) {
            return;
        }
        
        if (!isByteDanceAdActivity(activity)) {
            return;
        }
        
        Log.i(TAG, "Injecting close button for: " + activity.getClass().getSimpleName());
        
        // The delay gives the Activity time to set its layout after onCreate; any exception from
        // the view work is logged instead of being thrown into the Activity.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                addCloseButtonToActivity(activity);
            } catch (Exception e) {
                Log.e(TAG, "Error injecting close button", e);
            }
        }, config.delayMs);
    }
    
    private static void addCloseButtonToActivity(Activity activity) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        if (rootView == null) {
            Log.w(TAG, "Cannot find root view for activity: " + activity.getClass().getSimpleName());
            return;
        }
        
        // The tag lookup makes injection idempotent: a repeated call for the same view tree
        // returns here.
        View existingButton = rootView.findViewWithTag("ad_close_button");
        if (existingButton != null) {
            Log.d(TAG, "Close button already exists");
            return;
        }
        
        View closeButton = createCloseButton(activity);
        closeButton.setTag("ad_close_button");
        
        Config config = Config.getInstance();
        // A FrameLayout root lets the button overlay the content at the top-right corner, offset
        // by the Config margins (48 dp from the top and 20 dp from the right by default).
        if (rootView instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) rootView;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dpToPx(activity, config.buttonSize),
                dpToPx(activity, config.buttonSize)
            );
            params.gravity = Gravity.TOP | Gravity.END;
            params.setMargins(0, dpToPx(activity, config.marginTop), dpToPx(activity, config.marginRight), 0);
            frameLayout.addView(closeButton, params);
        } else {
            // Otherwise only the first child is moved into a new FrameLayout wrapper that also
            // holds the button, and the wrapper is then added back to the root.
            FrameLayout container = new FrameLayout(activity);
            View originalContent = rootView.getChildAt(0);
            rootView.removeView(originalContent);
            container.addView(originalContent);
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dpToPx(activity, config.buttonSize),
                dpToPx(activity, config.buttonSize)
            );
            params.gravity = Gravity.TOP | Gravity.END;
            params.setMargins(0, dpToPx(activity, config.marginTop), dpToPx(activity, config.marginRight), 0);
            container.addView(closeButton, params);
            
            rootView.addView(container);
        }
        
        Log.i(TAG, "Close button successfully added to: " + activity.getClass().getSimpleName());
    }
    
    /**
     * Builds a dark translucent oval with a white 2 dp border and a bold white cross centred over
     * the whole button.
     */
    private static View createCloseButton(Activity activity) {
        Config config = Config.getInstance();
        FrameLayout button = new FrameLayout(activity);
        
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#CC000000"));
        background.setStroke(dpToPx(activity, 2), Color.WHITE);
        
        button.setBackground(background);
        button.setElevation(dpToPx(activity, 4));
        
        TextView closeIcon = new TextView(activity);
        closeIcon.setText("✕");
        closeIcon.setTextColor(Color.WHITE);
        closeIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeIcon.setGravity(Gravity.CENTER);
        closeIcon.setTypeface(null, Typeface.BOLD);
        
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        button.addView(closeIcon, textParams);
        
        // With animation enabled, finish waits for a shrink to 0.8 and back, about 200 ms in
        // total, before the Activity closes.
        button.setOnClickListener(v -> {
            Log.i(TAG, "Close button clicked, finishing activity: " + activity.getClass().getSimpleName());
            
            if (config.enableAnimation) {
                v.animate()
                    .scaleX(0.8f).scaleY(0.8f).setDuration(100)
                    .withEndAction(() -> 
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100)
                            .withEndAction(() -> activity.finish())
                            .start()
                    ).start();
            } else {
                activity.finish();
            }
        });
        
        // Press feedback scales to 0.9 on down and back on up or cancel; returning false leaves
        // the event to the normal click and long-click handling.
        button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    break;
            }
            return false;
        });
        
        if (config.showToastOnLongPress) {
            // Returning true consumes the long press, so releasing after it shows the hint without
            // also closing the Activity.
            button.setOnLongClickListener(v -> {
                Toast.makeText(activity, "点击关闭广告", Toast.LENGTH_SHORT).show();
                return true;
            });
        }
        
        return button;
    }
    
    /**
     * Scales by the display density and truncates; for example, 24 dp at density 2.0 gives 48 px,
     * and at 1.5 gives 36 px.
     */
    private static int dpToPx(android.content.Context context, int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.getResources().getDisplayMetrics()
        );
    }
    
    /**
     * One shared mutable instance, read at each injection and each click, so changes apply to
     * later injections and taps.
     */
    public static class Config {
        private static Config instance = new Config();
        public boolean enabled = true;
        public int buttonSize = 24;
        public int marginTop = 48;
        public int marginRight = 20;
        /**
         * Milliseconds between Activity creation and adding the button.
         */
        public int delayMs = 500;
        public boolean showToastOnLongPress = true;
        public boolean enableAnimation = true;
        
        public static Config getInstance() {
            return instance;
        }
    }
}
