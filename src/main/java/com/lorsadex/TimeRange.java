package com.lorsadex;

/**
 * A range of the day from one time to another, both included. A range whose end is before its
 * start runs over midnight: 22:00 to 06:00 holds 23:30 and 05:00, but not 12:00.
 */
public class TimeRange {
    private final Time from;
    private final Time to;
    
    public TimeRange(Time from, Time to) {
        this.from = from;
        this.to = to;
    }
    
    public Time getFrom() {
        return from;
    }
    
    public Time getTo() {
        return to;
    }
    
    public boolean contains(Time time) {
        int t = time.getMinuteOfDay();
        int start = from.getMinuteOfDay();
        int end = to.getMinuteOfDay();
        if (start <= end) {
            return t >= start && t <= end;
        }
        return t >= start || t <= end;
    }
}
