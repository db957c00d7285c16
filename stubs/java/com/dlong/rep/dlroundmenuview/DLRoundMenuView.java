/*
 * Stands in for DLRoundMenuView (com.dlong.rep.dlroundmenuview), a round direction pad, which no
 * registry serves. Only what the project calls: a circle cut into four sectors around a centre
 * button; a touch lifted inside it reports its sector to the OnMenuClickListener.
 */
package com.dlong.rep.dlroundmenuview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DLRoundMenuView extends View {

    /** The centre button's radius as a share of the pad's radius. */
    private static final float CENTRE_RATIO = 0.35f;
    /** Returned by {@link #sectorAt} for a point outside the pad. */
    private static final int OUTSIDE = -2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Interface.OnMenuClickListener listener;

    public DLRoundMenuView(Context context) {
        super(context);
    }

    public DLRoundMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DLRoundMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnMenuClickListener(Interface.OnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2f);
        float d = (float) (r / Math.sqrt(2));
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
        canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
        canvas.drawCircle(cx, cy, r * CENTRE_RATIO, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * 0.2f);
        canvas.drawText("OK", cx, cy + r * 0.07f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int sector = sectorAt(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return sector != OUTSIDE;
            case MotionEvent.ACTION_UP:
                if (sector != OUTSIDE) {
                    performClick();
                    if (listener != null) {
                        listener.OnMenuClick(sector);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** 0 top, 1 right, 2 bottom, 3 left, -1 centre, OUTSIDE beyond the pad. */
    private int sectorAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        double distance = Math.hypot(dx, dy);
        if (distance > r) {
            return OUTSIDE;
        }
        if (distance <= r * CENTRE_RATIO) {
            return -1;
        }
        // Clockwise angle from the top, shifted by half a sector so the top sector spans 315..45.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        return (int) (((angle + 360 + 45) % 360) / 90);
    }
}
