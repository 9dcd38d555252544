/*
 * Gives a lead's estimated close date as a Calendar, falling back to now when the lead is null.
 */
package com.prilaria.crm.screens.util;

import com.prilaria.crm.models.Lead;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LeadScreenHelper {

    public static final Calendar getEstimatedCloseDateAsCalendar(Lead lead) {
        Calendar c;

        if (lead != null) {
            c = lead.getEstimatedCloseDateAsCalendar();
        } else {
            // This holds the current instant in the default time zone.
            c = new GregorianCalendar();
            c.setTime(new Date());
        }

        return c;
    }

}
