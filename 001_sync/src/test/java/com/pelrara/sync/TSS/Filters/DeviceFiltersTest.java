package com.pelrara.sync.TSS.Filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;

/**
 * Device filters built from device preferences the way the preference accessor hands them over,
 * parsed and evaluated against cached item values.
 */
class DeviceFiltersTest
{
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The filters of one device "phone" with the given device preferences. */
    private static DeviceFilters filtersOf(Map<String, Object> devicePreferences)
    {
        // The device list below names "phone", the same device name every lookup in these tests
        // passes.
        Map<String, Object> all = new HashMap<String, Object>();
        DeviceFilters.addDeviceFilterToProperties(all, "phone", devicePreferences);
        all.put("!sync_SyncFilterDevices", "phone");
        return new DeviceFilters("Ann Smith/Acme", new TSSAccountID(42L), all);
    }

    @Test
    void defaultNotebookFilterKeepsTheLastSevenDays()
    {
        // the notebook filter written for the default of NTS_DEVP_NOTESFILTER (7 days)
        Map<String, Object> prefs = new HashMap<String, Object>();
        prefs.put("!sync_SyncFilterNote", "modtime>=last:7:days");
        DeviceFilters filters = filtersOf(prefs);

        // The false argument picks the filter in use; true picks the AFS one, as the mail test
        // shows.
        FilterNode note = filters.getFilterNode("phone", "Note", false);
        assertTrue(FilterCacheEngine.isRelativeFilter(note));

        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"));
        FilterCachedObject cached = new FilterCachedObject(-1L, -1L, -1L);
        // Six days back lies inside the seven-day window and nine days back lies outside it.
        Date recent = new Date(now.getTimeInMillis() - 6 * DAY);
        Date old = new Date(now.getTimeInMillis() - 9 * DAY);
        assertTrue(FilterCacheEngine.evaluateStrategicGenericFilter(null, "phone", -5, note, cached, recent, now).isResp());
        // the node keeps its answer until cleaned, as the sync engine does per item
        note.clean();
        assertFalse(FilterCacheEngine.evaluateStrategicGenericFilter(null, "phone", -5, note, cached, old, now).isResp());
    }

    @Test
    void relativeMailClauseIsReplacedAddedAndRemoved()
    {
        Map<String, Object> prefs = new HashMap<String, Object>();
        prefs.put("!sync_SyncFilterEMail", "AND[priority=3,receiveddate>=last:5:days]");
        DeviceFilters filters = filtersOf(prefs);

        // True only when the filter string changed, so asking for the same 14 days again gives
        // false.
        assertTrue(filters.updateRelativeFilter("phone", 14, "EMail", false));
        assertEquals("AND[priority=3,receiveddate>=last:14:days]", filters.getFilterString("phone", "EMail", false));
        assertFalse(filters.updateRelativeFilter("phone", 14, "EMail", false));

        // the AFS value starts from the filter in use and leaves it as it is
        assertTrue(filters.updateRelativeFilter("phone", 1, "EMail", true));
        assertEquals("AND[priority=3,receiveddate>=last:1:days]", filters.getFilterString("phone", "EMail", true));
        assertEquals("AND[priority=3,receiveddate>=last:14:days]", filters.getFilterString("phone", "EMail", false));

        // no days removes the clause and the AND left with one clause
        assertTrue(filters.updateRelativeFilter("phone", -1, "EMail", false));
        assertEquals("priority=3", filters.getFilterString("phone", "EMail", false));
        // A relative clause that is added again goes in front of the clauses that remain.
        assertTrue(filters.updateRelativeFilter("phone", 3, "EMail", false));
        assertEquals("AND[receiveddate>=last:3:days,priority=3]", filters.getFilterString("phone", "EMail", false));

        // only mail, calendar and notebook filters have a relative clause
        assertFalse(filters.updateRelativeFilter("phone", 3, "Task", false));
        // A type with no filter reads as the empty string, not null.
        assertEquals("", filters.getFilterString("phone", "Task", false));
    }

    @Test
    void textThatIsNoTokenIsNoFilter()
    {
        // The '@' makes the text unparseable, so the result is null rather than a partial filter.
        assertNull(FilterCacheEngine.parseFilter("priority=@3"));
    }
}
