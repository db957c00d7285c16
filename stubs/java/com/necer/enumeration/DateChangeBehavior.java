/*
 * Stands in for NCalendar's DateChangeBehavior (com.necer.enumeration), which no package registry
 * serves: why the calendar's date changed.
 */
package com.necer.enumeration;

public enum DateChangeBehavior {
    /** Today, reported once when the calendar is first shown. */
    INITIALIZE,
    /** A date the user tapped. */
    CLICK
}
