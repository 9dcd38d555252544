/*
 * Returns an activity's start or end time for display, or a Calendar set to the current time when
 * the activity is null.
 */
package com.prilaria.crm.screens.util;

import com.prilaria.crm.models.Activity;

import java.util.Calendar;

public class ActivityScreenHelper {

    public static final Calendar presentActivityStartTime(Activity activity) {
        return (activity != null) ? activity.getStartTime() : Calendar.getInstance();
    }

    public static final Calendar presentActivityEndTime(Activity activity) {
        return (activity != null) ? activity.getEndTime() : Calendar.getInstance();
    }
}
