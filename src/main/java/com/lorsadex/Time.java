package com.lorsadex;

import java.util.Calendar;

/**
 * A time of day, to the minute.
 */
public class Time {
    private final int minuteOfDay;
    
    /**
     * The current local time of day.
     */
    public Time() {
        Calendar now = Calendar.getInstance();
        this.minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }
    
    public Time(int hour, int minute) {
        this.minuteOfDay = hour * 60 + minute;
    }
    
    public int getMinuteOfDay() {
        return minuteOfDay;
    }
}
