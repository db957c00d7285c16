/*
 * Shared by the plain ad SDK stand-ins (Pangle: com.bytedance.sdk.openadsdk, GDT: com.qq.e),
 * which no registry serves. It stands in for no library itself: it draws the one plain ad
 * (a solid view labelled AD), runs callbacks on the main thread and shows a full-screen ad as a
 * dialog over the calling activity instead of an ad activity.
 */
package stub.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class AdStage {

    /** How long a splash, video or interstitial stays up before it ends by itself. */
    public static final long COUNTDOWN_MS = 3000;

    /** Error reported by every load whose position id is empty. */
    public static final int ERROR_NO_POSITION = 4001;
    public static final String MESSAGE_NO_POSITION = "empty position id";

    private AdStage() {
    }

    public static boolean noPosition(String posId) {
        return posId == null || posId.trim().isEmpty();
    }

    public static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static void postDelayed(Runnable action, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
    }

    /** The plain ad: a solid view labelled AD, at least minHeightDp (50 dp when 0 or less) high. */
    public static TextView adView(Context context, float minHeightDp) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.DKGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        view.setMinHeight(Math.round((minHeightDp > 0 ? minHeightDp : 50) * density));
        return view;
    }

    /** Runs action once, as soon as the view is attached to a window (at once if it already is). */
    public static void onFirstAttach(View view, Runnable action) {
        if (view.isAttachedToWindow()) {
            action.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                action.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * Shows adView full screen in a dialog over the activity. onShown runs once it is on screen;
     * after COUNTDOWN_MS onEnd runs and the dialog closes; onClosed runs whenever it closes (Back
     * closes it early, without onEnd). Any of the three may be null.
     */
    public static void showFullScreen(Activity activity, View adView, Runnable onShown,
                                      Runnable onEnd, Runnable onClosed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        dialog.setOnShowListener(d -> {
            if (onShown != null) {
                onShown.run();
            }
            postDelayed(() -> {
                if (dialog.isShowing()) {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                    dialog.dismiss();
                }
            }, COUNTDOWN_MS);
        });
        dialog.setOnDismissListener(d -> {
            if (onClosed != null) {
                onClosed.run();
            }
        });
        dialog.show();
    }
}
