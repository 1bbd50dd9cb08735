package com.pelrara.sync.dca.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The time zone a device reports in its profile ("-0530": offset HHMM, a leading minus east of
 * GMT), as the server reads it for the user's preferences.
 */
class TimeZoneUtilTest
{
    @Test
    void deviceZoneEastOfGmtIsNamedEastOfGmt()
    {
        // The sign is reversed: "-0530" is 5:30 east of GMT.
        TimeZone tz = TimeZoneUtil.getDeviceTimeZone("-0530");

        // (5 * 60 + 30) * 60 * 1000 = 19,800,000 ms.
        assertEquals((5 * 60 + 30) * 60 * 1000, tz.getRawOffset());
        assertEquals("GMT+5:30", tz.getID());
    }
}
