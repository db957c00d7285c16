/*
 * Shows a full-screen, non-cancelable dialog that covers the screen with a translucent white
 * layer, a centered message and an optional spinner. The static showOverlay factories build and
 * show a dialog and remember it in currentDialog, first dismissing any earlier tracked one that is
 * still showing, so at most one tracked overlay is visible at a time. Message and spinner updates
 * are moved to the UI thread, and an optional timer dismisses the dialog. The overridden dismiss()
 * cancels pending callbacks and clears the static reference, and back presses are swallowed, so
 * only code can close it.
 */
package com.bririvel.xyz.ad.overlay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载遮罩Dialog
 */
public class AdOverlayDialog extends Dialog {
  private static final String TAG = "AdOverlayDialog";

  /** 透明度常量定义 */
  public static final int ALPHA_LIGHT = 180; // 轻度遮罩 (70%)

  public static final int ALPHA_MEDIUM = 220; // 中度遮罩 (86%)
  public static final int ALPHA_HEAVY = 240; // 重度遮罩 (94%)
  public static final int ALPHA_VERY_HEAVY = 250; // 超重度遮罩 (98%)

  private ProgressBar progressBar;
  private TextView messageText;
  private Context context;
  /**
   * Bound to the looper of the thread that builds the dialog, so construction needs a looper
   * thread such as the main one; it carries the auto-dismiss timer and the non-Activity UI
   * updates, and dismiss() empties its queue.
   */
  private Handler handler = new Handler();
  /**
   * Newest overlay shown through the static factories; dismiss() clears it only while it still
   * points at that dialog.
   */
  private static AdOverlayDialog currentDialog;

  /**
   * Builds only the window setup; messageText and progressBar stay null unless the four-argument
   * constructor adds the layout, which is why the update methods check for null.
   */
  public AdOverlayDialog(Context context) {
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.context = context;
    setupTransparentFullscreen();
    Log.d(TAG, "AdOverlayDialog created");
  }

  public AdOverlayDialog(Context context, String message, boolean showProgress, int backgroundAlpha) {
    // Window features must be requested before setContentView, so the window setup inside this()
    // has to run before createOverlayLayout sets the content.
    this(context);
    createOverlayLayout(message, showProgress, backgroundAlpha);
  }

  private void setupTransparentFullscreen() {
    // 设置无标题栏
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // 获取窗口并设置全屏和透明
    Window window = getWindow();
    if (window != null) {
      // 设置全屏及透明状态栏、导航栏标志
      int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
      // Passing the same value as both flags and mask turns these three flags on and leaves every
      // other window flag untouched.
      window.setFlags(flags, flags);

      // 设置状态栏和导航栏透明
      window.setStatusBarColor(Color.TRANSPARENT);
      window.setNavigationBarColor(Color.TRANSPARENT);

      // 布局延伸到系统栏下方
      window.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      );

      // 设置窗口参数为全屏
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
      params.gravity = Gravity.CENTER;
      window.setAttributes(params);
    }
  }

  private void createOverlayLayout(String message, boolean showProgress, int backgroundAlpha) {
    // 主容器
    FrameLayout container = new FrameLayout(context);
    // A white layer whose opacity is the given alpha; for example, ALPHA_HEAVY 240 gives 240/255,
    // about 94% opaque white.
    container.setBackgroundColor(Color.argb(backgroundAlpha, 255, 255, 255));

    // 加载文本
    messageText = new TextView(context);
    messageText.setText(message);
    messageText.setTextSize(16);
    messageText.setTextColor(Color.BLACK);
    messageText.setGravity(Gravity.CENTER);

    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    );
    textParams.gravity = Gravity.CENTER;
    // With centered gravity, FrameLayout shifts a child by topMargin minus bottomMargin, so the
    // text rises 100 px and the spinner below drops 50 px, which keeps them from overlapping.
    textParams.bottomMargin = 100;
    messageText.setLayoutParams(textParams);

    // 进度条
    progressBar = new ProgressBar(context);
    progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);

    FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    );
    progressParams.gravity = Gravity.CENTER;
    progressParams.topMargin = 50;
    progressBar.setLayoutParams(progressParams);

    container.addView(messageText);
    container.addView(progressBar);

    setContentView(container);
  }

  /**
   * 设置自动完成定时器
   */
  public void setAutoFinishDelay(long delayMs) {
    // A zero or negative delay schedules nothing, and the posted dismiss is dropped if dismiss()
    // runs first, because dismiss() clears the handler queue.
    if (delayMs > 0) {
      handler.postDelayed(this::dismiss, delayMs);
    }
  }

  /**
   * 更新消息
   */
  public void updateMessage(String message) {
    // runOnUiThread applies the change at once when already on the UI thread and posts it
    // otherwise; without an Activity, the handler's own looper is used instead.
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(() -> {
        if (messageText != null) {
          messageText.setText(message);
        }
      });
    } else {
      handler.post(() -> {
        if (messageText != null) {
          messageText.setText(message);
        }
      });
    }
  }

  /**
   * 设置进度条可见性
   */
  public void setProgressVisible(boolean visible) {
    // Uses the same thread routing as updateMessage, and a dialog built without the layout ignores
    // the call.
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(() -> {
        if (progressBar != null) {
          progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
      });
    } else {
      handler.post(() -> {
        if (progressBar != null) {
          progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
      });
    }
  }

  /**
   * 显示加载遮罩的静态方法 - 使用默认透明度（重度遮罩）
   */
  public static AdOverlayDialog showOverlay(Context context, String message, boolean showProgress) {
    return showOverlayWithAlpha(context, message, showProgress, ALPHA_HEAVY);
  }

  /**
   * 显示加载遮罩的静态方法 - 可自定义透明度
   * @param alpha 透明度值 (0-255, 0=完全透明, 255=完全不透明)
   */
  public static AdOverlayDialog showOverlayWithAlpha(Context context, String message, boolean showProgress, int alpha) {
    try {
      // Only a showing dialog is dismissed; one that is already hidden is simply replaced in
      // currentDialog.
      if (currentDialog != null && currentDialog.isShowing()) {
        currentDialog.dismiss();
      }

      currentDialog = new AdOverlayDialog(context, message, showProgress, alpha);
      // Together with the empty onBackPressed, this keeps the overlay up until code dismisses it.
      currentDialog.setCancelable(false);
      currentDialog.show();
      Log.d(TAG, "AdOverlayDialog shown with message: " + message);

      return currentDialog;
    } catch (Exception e) {
      Log.e(TAG, "Failed to show overlay dialog", e);
      // Any failure to build or show the dialog is logged and reported as null, so every caller
      // has to null-check the result.
      return null;
    }
  }

  /**
   * 显示带自动完成功能的加载遮罩
   */
  public static AdOverlayDialog showOverlayWithAutoFinish(Context context, String message, long autoFinishDelayMs) {
    // Always shows the spinner at ALPHA_HEAVY, and the timer is set only when showing succeeded.
    AdOverlayDialog dialog = showOverlay(context, message, true);
    if (dialog != null) {
      dialog.setAutoFinishDelay(autoFinishDelayMs);
    }
    return dialog;
  }

  /**
   * 隐藏遮罩
   */
  public static void dismissOverlay() {
    try {
      // When the tracked dialog is not showing, nothing happens and the reference stays as it is;
      // dismiss() also clears currentDialog on its own.
      if (currentDialog != null && currentDialog.isShowing()) {
        currentDialog.dismiss();
        currentDialog = null;
        Log.d(TAG, "AdOverlayDialog dismissed");
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to dismiss overlay dialog", e);
    }
  }

  /**
   * 获取当前显示的遮罩实例
   */
  public static AdOverlayDialog getCurrentDialog() {
    return currentDialog;
  }

  /**
   * 检查是否有活跃的遮罩
   */
  public static boolean hasActiveDialog() {
    return currentDialog != null && currentDialog.isShowing();
  }

  @Override
  public void dismiss() {
    try {
      super.dismiss();
      if (handler != null) {
        // Removing every callback also cancels a pending auto-dismiss and any queued text or
        // spinner updates posted to this handler, though not those sent through runOnUiThread.
        handler.removeCallbacksAndMessages(null);
      }
      // Leaves the static reference alone if a newer overlay has already replaced this dialog.
      if (currentDialog == this) {
        currentDialog = null;
      }
      Log.d(TAG, "AdOverlayDialog dismissed");
    } catch (Exception e) {
      Log.e(TAG, "Error dismissing dialog", e);
    }
  }

  @Override
  public void onBackPressed() {
    // 阻止Back按钮关闭
  }
}
