/*
 * Checks how EventUtil turns a device's start and end strings into a Domino DateRange, using a
 * local session for a named user. Both the extended form with milliseconds and the compact form
 * are read, a range over the maximum is shortened at its end, and unreadable or reversed input
 * gives null.
 */
package com.pelrara.sync.dca.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import lotus.domino.DateRange;
import lotus.domino.Session;

/**
 * The date range of a free/busy request: the start and end times a device sends as ActiveSync
 * date strings.
 */
class EventUtilTest
{
    /**
     * Built once when the class loads and shared by all tests; sessionOf wraps the checked
     * exception because a static initializer cannot throw it.
     */
    private static final Session SESSION = sessionOf("CN=Jane Doe/O=Acme");

    private static Session sessionOf(String user)
    {
        try
        {
            return lotus.domino.local.Session.forUser(user);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void rangeIsReadFromActiveSyncDateStrings() throws Exception
    {
        // The start and end may use different forms: extended with milliseconds, and compact
        // without separators.
        DateRange range = EventUtil.getDateRangeFromASDateString(SESSION, "2024-03-05T14:30:00.000Z", "20240305T160000Z");

        // 2024-03-05 14:30 and 16:00 GMT
        assertEquals(new Date(1709649000000L), range.getStartDateTime().toJavaDate());
        // The end is 5,400,000 ms after the start, that is 90 minutes.
        assertEquals(new Date(1709654400000L), range.getEndDateTime().toJavaDate());
    }

    @Test
    void rangeIsCutToTheLongestRangeAllowed() throws Exception
    {
        // Two years are asked for; the end is moved to the start plus 4380 hours, 15,768,000,000
        // ms or 182.5 days.
        DateRange range = EventUtil.getDateRangeFromASDateString(SESSION, "2024-01-01T00:00:00.000Z", "2026-01-01T00:00:00.000Z");

        // NTS_FREE_BUSY_MAX_RANGE_HOURS is 4380 hours by default
        assertEquals(new Date(1704067200000L + 4380L * 3600000L), range.getEndDateTime().toJavaDate());
    }

    @Test
    void unreadableOrBackwardsRangeGivesNoRange()
    {
        // An unreadable start, or an end before the start, yields no range instead of an
        // exception.
        assertNull(EventUtil.getDateRangeFromASDateString(SESSION, "yesterday", "2024-03-05T16:00:00.000Z"));
        assertNull(EventUtil.getDateRangeFromASDateString(SESSION, "2024-03-05T16:00:00.000Z", "2024-03-05T14:30:00.000Z"));
    }
}
