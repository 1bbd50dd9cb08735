/*
 * Builds instance dates in New York local time and passes those still held to
 * TSSRecurringGenerator.generate. It then checks the generator subclass picked, the rule it
 * infers, and that expanding the rule gives back every instance. A weekly Monday and Thursday
 * series with one missing date must report that date as cancelled. A monthly second-Wednesday
 * series, generated with the "MP" argument, must give exactly its dates with no cancels or
 * reschedules.
 */
package com.pelrara.sync.dca.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.Util.DeviceType;

/**
 * A repeating meeting as Domino holds it (the dates of its instances) is given its repeat rule
 * back, the way EventContainer does before the meeting goes to a device, and the rule expands
 * into the meeting's instances.
 */
class RecurringGeneratorTest
{
    /**
     * A zone with daylight saving time: the monthly dates cross the switch on 10 March 2024, so
     * Jan and Feb 14:00 is UTC-5 and the later dates UTC-4. The rule has to keep local 14:00 even
     * though the UTC offset changes.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    private static Date at(int year, int month, int day, int hour, int minute)
    {
        // clear() zeroes the milliseconds and other fields, so two calls with the same arguments
        // give equal Dates; remove() and the equality checks depend on this. The month argument is
        // 1-based and becomes Calendar's 0-based month.
        Calendar cal = new GregorianCalendar(NEW_YORK);
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, 0);
        return cal.getTime();
    }

    @Test
    void weeklyMeetingOnMondayAndThursdayWithOneCancelledInstance() throws Exception
    {
        List<Date> all = Arrays.asList(
                at(2024, 9, 2, 9, 0), at(2024, 9, 5, 9, 0), at(2024, 9, 9, 9, 0), at(2024, 9, 12, 9, 0),
                at(2024, 9, 16, 9, 0), at(2024, 9, 19, 9, 0), at(2024, 9, 23, 9, 0), at(2024, 9, 26, 9, 0));
        List<Date> held = new ArrayList<Date>(all);
        // Removed by Date equality, leaving 7 of the 8 instances.
        held.remove(at(2024, 9, 19, 9, 0));

        // No third argument is given here; the choice of weekly comes from the dates alone.
        TSSRecurringGenerator generator = TSSRecurringGenerator.generate(NEW_YORK, held, null, new DeviceType(-1));

        assertTrue(generator instanceof WeeklyRecurringGenerator);
        TSSRecurring rule = generator.getTSSRecurring();
        assertEquals(TSSRecurring.FREQUENCY_WEEKLY, rule.getFrequency());
        assertEquals(1, rule.getInterval());
        // The days are a bitmask, so both days sit in one value.
        assertEquals(TSSRecurring.DAYSOFWEEK_MONDAY | TSSRecurring.DAYSOFWEEK_THURSDAY, rule.getDaysOfWeek());
        // Expanding the rule restores all 8 dates, including 19 Sept. Exactly that date is a
        // cancel, and the hits, a sorted set, are the 7 held dates.
        assertEquals(all, generator.getCalculatedInstanceDates());
        assertEquals(Collections.singleton(at(2024, 9, 19, 9, 0)), generator.getCancels());
        assertEquals(new TreeSet<Date>(held), generator.getHits());
    }

    @Test
    void monthlyMeetingOnTheSecondWednesday() throws Exception
    {
        // In 2024 these are the second Wednesday of each month: Jan 1 is a Monday, so the first
        // Wednesday is Jan 3 and the second is Jan 10; Jun 1 is a Saturday, so Jun 5 and then Jun
        // 12.
        List<Date> held = Arrays.asList(
                at(2024, 1, 10, 14, 0), at(2024, 2, 14, 14, 0), at(2024, 3, 13, 14, 0),
                at(2024, 4, 10, 14, 0), at(2024, 5, 8, 14, 0), at(2024, 6, 12, 14, 0));

        // With "MP" the inferred generator is the by-day monthly kind, which the next line checks.
        TSSRecurringGenerator generator = TSSRecurringGenerator.generate(NEW_YORK, held, "MP", new DeviceType(-1));

        assertTrue(generator instanceof MonthlyByDayRecurringGenerator);
        TSSRecurring rule = generator.getTSSRecurring();
        assertEquals(TSSRecurring.FREQUENCY_MONTHLY, rule.getFrequency());
        assertEquals(1, rule.getInterval());
        assertEquals(TSSRecurring.DAYSOFWEEK_WEDNESDAY, rule.getDaysOfWeek());
        assertEquals(TSSRecurring.WEEKSOFMONTH_SECOND, rule.getWeeksOfMonth());
        // No date is missing, so the expansion equals the held list and nothing is cancelled or
        // rescheduled.
        assertEquals(held, generator.getCalculatedInstanceDates());
        assertTrue(generator.getCancels().isEmpty());
        assertTrue(generator.getReschedules().isEmpty());
    }
}
