/*
 * Returns the current time in epoch milliseconds, rounded down to the start of the current minute.
 */
package com.belrorio.screenonoffsound.util;

import java.util.Calendar;

public class DateHelper {

    public static long getCurrentDate(){

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }


}
