package com.lorsadex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeRangeTest {

    @Test
    public void containsTimesWithinTheRangeAlsoOverMidnight() {
        TimeRange day = new TimeRange(new Time(9, 0), new Time(17, 30));
        assertTrue(day.contains(new Time(9, 0)));
        assertTrue(day.contains(new Time(17, 30)));
        assertFalse(day.contains(new Time(17, 31)));
        assertFalse(day.contains(new Time(8, 59)));

        TimeRange night = new TimeRange(new Time(22, 0), new Time(6, 0));
        assertTrue(night.contains(new Time(23, 30)));
        assertTrue(night.contains(new Time(5, 0)));
        assertFalse(night.contains(new Time(12, 0)));
    }
}
