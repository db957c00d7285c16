/*
 * Stands in for NCalendar's OnCalendarChangedListener (com.necer.listener), which no package
 * registry serves. Written from this project's caller (HomeFragment), which passes a Kotlin lambda.
 */
package com.necer.listener;

import com.necer.calendar.EmuiCalendar;
import com.necer.enumeration.DateChangeBehavior;

import org.joda.time.LocalDate;

public interface OnCalendarChangedListener {
    /**
     * @param month 1 to 12
     */
    void onCalendarChange(EmuiCalendar calendar, int year, int month, LocalDate localDate,
                          DateChangeBehavior dateChangeBehavior);
}
