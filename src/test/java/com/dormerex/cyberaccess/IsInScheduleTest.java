/*
 * Checks WorkerThread.isInSchedule with schedules whose start and stop dates are given as text and
 * whose timeslots are a JSON array. The holidays list passed is always empty. The cases cover a
 * first schedule out of its dates, a time on a whole minute, and a second timeslot of the same
 * day.
 */
package com.dormerex.cyberaccess;

import static org.junit.Assert.assertTrue;

import com.dormerex.common.data_classes.ScheduleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsInScheduleTest {

    /**
     * Dates use the "year/month/day hour minute" text form read by isInSchedule.
     */
    private static ScheduleData schedule(String start, String stop) {
        ScheduleData s = new ScheduleData();
        s.start = start;
        s.stop = stop;
        s.timeslots = "[[0,0,23,59,254]]";
        return s;
    }

    @Test
    public void aScheduleOutOfItsDatesLeavesTheNextOneToBeTried() {
        ArrayList<ScheduleData> schedules = new ArrayList<>(List.of(
                schedule("2020/1/1 0 0", "2020/12/31 23 59"),
                schedule("2020/1/1 0 0", "2099/12/31 23 59")));
        // The first schedule stopped in 2020, so true can only come from the second, which covers
        // 2030.
        assertTrue(WorkerThread.isInSchedule(schedules, new ArrayList<>(), LocalDateTime.of(2030, 6, 12, 12, 0, 30)));
    }

    @Test
    public void aTimeOnTheWholeMinuteIsReadToo() {
        // LocalDateTime.toString() leaves out ":00" seconds, which Instant.parse refused.
        ArrayList<ScheduleData> schedules = new ArrayList<>(List.of(schedule("2020/1/1 0 0", "2099/12/31 23 59")));
        assertTrue(WorkerThread.isInSchedule(schedules, new ArrayList<>(), LocalDateTime.of(2030, 6, 12, 12, 0)));
    }

    @Test
    public void aLaterTimeslotOfTheSameDayIsTriedToo() {
        LocalDateTime now = LocalDateTime.of(2030, 6, 12, 9, 40);
        // The slot hour is the hour that `now`, read as UTC, has in the JVM's default zone, so the
        // check passes on a machine in any zone.
        int hour = now.toInstant(ZoneOffset.UTC).atZone(ZoneId.systemDefault()).getHour();
        ScheduleData s = schedule("2020/1/1 0 0", "2099/12/31 23 59");
        // The first slot ends at minute 0 of the hour and misses 9:40; only the second, reaching
        // minute 59, can match.
        s.timeslots = "[[" + hour + ",0," + hour + ",0,254],[" + hour + ",0," + hour + ",59,254]]";
        assertTrue(WorkerThread.isInSchedule(new ArrayList<>(List.of(s)), new ArrayList<>(), now));
    }
}
