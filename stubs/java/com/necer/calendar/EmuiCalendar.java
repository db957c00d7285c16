/*
 * Stands in for NCalendar's EmuiCalendar (com.necer.calendar), which no package registry serves.
 * A small month view written from this project's caller (HomeFragment): it shows the current month
 * (weeks start on Monday), a date tap calls the OnCalendarChangedListener with that date, and it
 * reports today once when it is first shown.
 */
package com.necer.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.necer.enumeration.DateChangeBehavior;
import com.necer.listener.OnCalendarChangedListener;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid is built once, in the constructor, for the month that holds the date captured then, and
 * nothing rebuilds it. So in this stub there is no paging to other months and no folding into a
 * week view, unlike NCalendar's EmuiCalendar, which swipes between months and collapses to a
 * single week. A tap here only moves the highlight within this one month.
 */
public class EmuiCalendar extends LinearLayout {
    private static final String[] WEEK_DAYS = {"一", "二", "三", "四", "五", "六", "日"};
    private static final int TEXT_COLOR = Color.parseColor("#333333");
    private static final int TODAY_COLOR = Color.parseColor("#E53935");
    private static final int SELECT_COLOR = Color.parseColor("#1E88E5");

    private final LocalDate today = LocalDate.now();
    private final List<TextView> dayViews = new ArrayList<>();
    private LocalDate selected;
    private OnCalendarChangedListener listener;
    private boolean todayReported;

    public EmuiCalendar(Context context) {
        this(context, null);
    }

    public EmuiCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        buildMonth();
    }

    public void setOnCalendarChangedListener(OnCalendarChangedListener listener) {
        this.listener = listener;
        if (isAttachedToWindow()) {
            reportToday();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportToday();
    }

    private void reportToday() {
        if (todayReported || listener == null) {
            return;
        }
        todayReported = true;
        select(today, DateChangeBehavior.INITIALIZE);
    }

    private void select(LocalDate date, DateChangeBehavior behavior) {
        selected = date;
        for (TextView view : dayViews) {
            paint(view, (LocalDate) view.getTag());
        }
        if (listener != null) {
            listener.onCalendarChange(this, date.getYear(), date.getMonthOfYear(), date, behavior);
        }
    }

    private void buildMonth() {
        LocalDate first = today.withDayOfMonth(1);
        int pad = dp(6);

        TextView title = new TextView(getContext());
        title.setText(first.getYear() + "年" + first.getMonthOfYear() + "月");
        title.setTextColor(TEXT_COLOR);
        title.setTextSize(16);
        title.setGravity(Gravity.CENTER);
        title.setPadding(pad, pad, pad, pad);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout header = newRow();
        for (String day : WEEK_DAYS) {
            header.addView(newCell(day));
        }

        // joda's day of week runs from 1 (Monday) to 7 (Sunday).
        int leading = first.getDayOfWeek() - 1;
        int days = first.dayOfMonth().getMaximumValue();
        LinearLayout row = null;
        for (int cell = 0; cell < leading + days; cell++) {
            if (cell % 7 == 0) {
                row = newRow();
            }
            if (cell < leading) {
                row.addView(newCell(""));
                continue;
            }
            final LocalDate date = first.plusDays(cell - leading);
            TextView dayView = newCell(String.valueOf(date.getDayOfMonth()));
            dayView.setTag(date);
            dayView.setOnClickListener(v -> select(date, DateChangeBehavior.CLICK));
            paint(dayView, date);
            dayViews.add(dayView);
            row.addView(dayView);
        }
        // Pads the last week so its cells keep the width of the others.
        while (row != null && row.getChildCount() < 7) {
            row.addView(newCell(""));
        }
    }

    private void paint(TextView view, LocalDate date) {
        if (date.equals(selected)) {
            view.setBackgroundColor(SELECT_COLOR);
            view.setTextColor(Color.WHITE);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setTextColor(date.equals(today) ? TODAY_COLOR : TEXT_COLOR);
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newCell(String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setTextColor(TEXT_COLOR);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, dp(8), 0, dp(8));
        cell.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
