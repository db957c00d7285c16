/*
 * Wraps AdOverlayDialog in a process-wide singleton that remembers the overlay it opened and
 * offers preset loading messages. Every show path first finishes the previous overlay, registers
 * the finish receiver on the given activity, and then asks the dialog's static factory for a new
 * one. The overlay closes through finishCurrentOverlay, through the finish broadcast sent by
 * finishOverlayByBroadcast to that receiver, or through the dialog's own auto-dismiss timer.
 * currentOverlayDialog is kept apart from the dialog's static reference and is not cleared when
 * the dialog closes itself, so the active checks also test isShowing.
 */
package com.bririvel.xyz.ad.overlay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

/**
 * 广告加载遮罩管理器
 */
public class AdOverlayManager {
  private static final String TAG = "AdOverlayManager";
  /**
   * One action string is shared by the sent broadcast and the receiver's filter, and both must
   * match for a broadcast close to work.
   */
  private static final String ACTION_FINISH_OVERLAY = "com.bririvel.xyz.ad.FINISH_OVERLAY";

  /**
   * Created lazily by getInstance, whose synchronization stops two threads from each building one.
   */
  private static AdOverlayManager instance;
  private AdOverlayDialog currentOverlayDialog;
  /**
   * Takes the looper of the thread that first calls getInstance, and is used only for the delayed
   * reference reset, which cleanup() cancels.
   */
  private Handler handler = new Handler();
  private BroadcastReceiver overlayReceiver;

  /**
   * Creates the receiver but does not register it; registration happens on each show, with the
   * activity passed in.
   */
  private AdOverlayManager() {
    setupBroadcastReceiver();
  }

  public static synchronized AdOverlayManager getInstance() {
    if (instance == null) {
      instance = new AdOverlayManager();
    }
    return instance;
  }

  private void setupBroadcastReceiver() {
    overlayReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (ACTION_FINISH_OVERLAY.equals(intent.getAction())) {
          finishCurrentOverlay();
        }
      }
    };
  }

  /**
   * 显示广告检测加载遮罩
   */
  public void showAdDetectionOverlay(Activity activity) {
    showOverlay(activity, "正在检测广告内容，请稍候...", true);
  }

  /**
   * 显示广告检测加载遮罩 - 可自定义透明度
   * @param alpha 透明度值 (0-255, 0=完全透明, 255=完全不透明)
   */
  public void showAdDetectionOverlay(Activity activity, int alpha) {
    // Unlike the one-argument form, this one shows a shorter loading text along with the chosen
    // alpha.
    showOverlayWithAlpha(activity, "加载中...", true, alpha);
  }

  /**
   * 显示广告加载遮罩
   */
  public void showAdLoadingOverlay(Activity activity) {
    showOverlay(activity, "广告加载中...", true);
  }

  /**
   * 显示通用加载遮罩 - 使用默认透明度（重度遮罩）
   */
  public void showOverlay(Activity activity, String message, boolean showProgress) {
    showOverlayWithAlpha(activity, message, showProgress, AdOverlayDialog.ALPHA_HEAVY);
  }

  /**
   * 显示通用加载遮罩 - 可自定义透明度
   * @param alpha 透明度值 (0-255, 0=完全透明, 255=完全不透明)
   */
  public void showOverlayWithAlpha(Activity activity, String message, boolean showProgress, int alpha) {
    try {
      Log.d(TAG, "Showing overlay dialog with message: " + message + ", alpha: " + alpha);

      // 如果已经有显示的遮罩，先关闭
      if (currentOverlayDialog != null) {
        // Finishing first keeps a single overlay tracked by this manager before the factory
        // replaces its own static reference.
        finishCurrentOverlay();
      }

      // 注册广播接收器
      registerReceiver(activity);

      // 显示遮罩Dialog
      currentOverlayDialog = AdOverlayDialog.showOverlayWithAlpha(activity, message, showProgress, alpha);

      // A null here means the dialog factory caught a failure, and the receiver stays registered
      // either way.
      if (currentOverlayDialog != null) {
        Log.d(TAG, "Overlay dialog shown successfully");
      } else {
        Log.e(TAG, "Failed to show overlay dialog");
      }

    } catch (Exception e) {
      Log.e(TAG, "Failed to show overlay", e);
    }
  }

  /**
   * 显示带自动完成功能的遮罩
   */
  public void showOverlayWithAutoFinish(Activity activity, String message, long autoFinishDelayMs) {
    try {
      Log.d(TAG, "Showing overlay dialog with auto finish: " + message + ", delay: " + autoFinishDelayMs + "ms");

      // 如果已经有显示的遮罩，先关闭
      if (currentOverlayDialog != null) {
        finishCurrentOverlay();
      }

      // 注册广播接收器
      registerReceiver(activity);

      // 显示遮罩并设置自动完成
      currentOverlayDialog = AdOverlayDialog.showOverlayWithAutoFinish(activity, message, autoFinishDelayMs);
      // Captured so the delayed reset below can tell whether a newer overlay has replaced this
      // one.
      AdOverlayDialog autoFinishDialog = currentOverlayDialog;

      // 在延迟后清理引用
      handler.postDelayed(() -> {
        // Clears the reference 500 ms after the auto dismiss, e.g. a 3000 ms delay clears it at
        // 3500 ms, unless a newer overlay has replaced it; only cleanup() removes this callback.
        if (currentOverlayDialog == autoFinishDialog) {
          currentOverlayDialog = null;
        }
      }, autoFinishDelayMs + 500);

    } catch (Exception e) {
      Log.e(TAG, "Failed to show overlay with auto finish", e);
    }
  }

  /**
   * 更新遮罩消息
   */
  public void updateOverlayMessage(String message) {
    try {
      // Updates for a closed or never-opened overlay are silently dropped.
      if (currentOverlayDialog != null && currentOverlayDialog.isShowing()) {
        currentOverlayDialog.updateMessage(message);
        Log.d(TAG, "Overlay message updated: " + message);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to update overlay message", e);
    }
  }

  /**
   * 设置进度条可见性
   */
  public void setProgressVisible(boolean visible) {
    try {
      if (currentOverlayDialog != null && currentOverlayDialog.isShowing()) {
        currentOverlayDialog.setProgressVisible(visible);
        Log.d(TAG, "Overlay progress visibility set to: " + visible);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to set progress visibility", e);
    }
  }

  /**
   * 关闭当前遮罩 - 使用Dialog.dismiss()方法
   */
  public void finishCurrentOverlay() {
    try {
      // The reference is cleared even if the dialog was already gone, so the next show starts
      // without a stale overlay.
      if (currentOverlayDialog != null && currentOverlayDialog.isShowing()) {
        currentOverlayDialog.dismiss();
        Log.d(TAG, "Current overlay dialog dismissed");
      }
      currentOverlayDialog = null;
    } catch (Exception e) {
      Log.e(TAG, "Failed to dismiss current overlay dialog", e);
    }
  }

  /**
   * 通过广播关闭遮罩
   */
  public void finishOverlayByBroadcast(Activity activity) {
    try {
      Intent intent = new Intent(ACTION_FINISH_OVERLAY);
      // Reaches any receiver registered for this action, including this manager's, which then
      // calls finishCurrentOverlay.
      activity.sendBroadcast(intent);
      Log.d(TAG, "Overlay finish broadcast sent");
    } catch (Exception e) {
      Log.e(TAG, "Failed to send overlay finish broadcast", e);
    }
  }

  /**
   * 检查是否有活跃的遮罩
   */
  public boolean hasActiveOverlay() {
    return currentOverlayDialog != null && currentOverlayDialog.isShowing();
  }

  private void registerReceiver(Context context) {
    try {
      IntentFilter filter = new IntentFilter(ACTION_FINISH_OVERLAY);
      // Runs on every show with whatever context is passed, always registering the same receiver
      // object.
      context.registerReceiver(overlayReceiver, filter);
    } catch (Exception e) {
      Log.e(TAG, "Failed to register overlay receiver", e);
    }
  }

  public void unregisterReceiver(Context context) {
    try {
      if (overlayReceiver != null) {
        // Unregistering a receiver that is not registered with this context throws
        // IllegalArgumentException, which is caught and logged here.
        context.unregisterReceiver(overlayReceiver);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to unregister overlay receiver", e);
    }
  }

  /**
   * 清理所有资源
   */
  public void cleanup() {
    // Closes the overlay and drops the pending reference reset, while the broadcast receiver stays
    // registered until unregisterReceiver is called.
    finishCurrentOverlay();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }
}
