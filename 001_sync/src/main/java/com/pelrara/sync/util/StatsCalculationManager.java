/*
 * Recomputes derived statistics on a timer: a successful-sync percentage built from per-status
 * sync counters, counts of device types taken from device-type query rows, and counts per sync
 * protocol version split into EAS and SyncML groups. The single instance registers itself with
 * WallClock in startup, but only when NTS_STATS_CALCULATION_TIME is positive. After that, every
 * alarmCallback runs calculate and then re-arms the alarm with the configured value. All results
 * go into the static Stats store. Each group clears its wildcard key prefix before writing, so
 * keys for values that have disappeared drop out.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.Stat;
import com.pelrara.sync.db.queries.SelectDeviceTypes;
import com.pelrara.sync.db.queries.SelectSyncProtocolVersions;
import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager for all the calculated statistics
 * 
 * Some statistics are just simple totals or ratios or summations of other statistics. This manager is invoked
 * periodically by the wall clock and recalculates those derived statistics.
 * 
 */
final public class StatsCalculationManager implements WallClock.Alarmable
{
    /**
     * Key under which this manager's alarm is registered with WallClock; startup and alarmCallback
     * re-arm under the same name.
     */
    private static final String ALARM_NAME = "StatsCalcMgr";
    /**
     * Eagerly created when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final StatsCalculationManager instance = new StatsCalculationManager();

    /**
     * Private so that getInstance is the only way to reach the manager and the alarm is owned by
     * one object.
     */
    private StatsCalculationManager()
    {
    }

    /**
     * Get the singleton instance
     *
     */
    public static StatsCalculationManager getInstance()
    {
        return instance;
    }

    /**
     * Startup the manager
     *
     */
    public void startup()
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "StatsCalculationManager", "startup", 62, 0);
        MainTaskUtil.setInitializationStatusMessage((String) null, true);
        // The first alarm uses a fixed 5 rather than the configured interval. When the setting is
        // zero or negative, no alarm is ever added, and calculate runs only if some caller invokes
        // it directly.
        if (0 < Configuration.NTS_STATS_CALCULATION_TIME.getInt())
            WallClock.getInstance().addAlarm(ALARM_NAME, 5, this);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.util", "StatsCalculationManager", "startup", 68, 0);
    }

    /**
     * Shutdown the manager
     *
     * @param msTimeToWait
     *            interval to wait
     */
    public void shutdown(long msTimeToWait)
    {
        // Only logs entry and exit; msTimeToWait appears only in the log text, and nothing here
        // removes the alarm.
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.util", "StatsCalculationManager", "shutdown", 80, 0, "Wait up to " + msTimeToWait + "ms");
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.util", "StatsCalculationManager", "shutdown", 81, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: 0ms");
    }

    /**
     * Implement Alarmable Interface: recalculate and schedule the next run.
     */
    @Override
    public void alarmCallback()
    {
        // Start time is used only for the elapsed-time message logged in finally.
        long timeStart = System.currentTimeMillis();
        try
        {
            calculate();
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.util", "StatsCalculationManager", "alarmCallback", 94, 0, e);
        }
        finally
        {
            // Re-arming sits in finally, so a run that throws still schedules the next one. The
            // setting is read again on each run, so changing it to zero stops the cycle after the
            // current run.
            if (0 < Configuration.NTS_STATS_CALCULATION_TIME.getInt())
                WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_STATS_CALCULATION_TIME.getInt(), this);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting("com.pelrara.sync.util", "StatsCalculationManager", "alarmCallback", 103, 0, "Elapsed time: "
                    + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Implementation of Alarmable Interface - ignored
     */
    @Override
    public void alarmShutdown()
    {
    }

    /**
     * Recalculate the statistics
     *
     */
    public void calculate()
    {
        long timeStart = System.currentTimeMillis();
        // Locks on the instance so that a direct call and an alarm-driven call cannot interleave
        // their clear-then-set sequences on the same keys.
        synchronized (this)
        {
            try
            {
                /*
                 * Update the calculated Device Sync Success Percentage statistic if necessary/able
                 */
                long[] dsCount = new long[Stats.SYNC_STATUS_POSTFIXES.length];
                // The three 503 counters seed the denominator only and are not part of dsCount.
                // For example, with the first postfix at 90, the remaining postfixes totalling 5
                // and the 503 counters totalling 5, the total is 100, and the stat gets whatever
                // Stat.percent returns for 90 and 100.
                long dsCountTotal = Stats.getStat("DeviceSync.Count.503").getLongValue() + Stats.getStat("DeviceSync.Count.503.AllowFailover").getLongValue()
                    + Stats.getStat("DeviceSync.Count.503.IgnoreFailover").getLongValue();
                for (int i = 0; i < Stats.SYNC_STATUS_POSTFIXES.length; i++)
                {
                    // Each postfix in Stats.SYNC_STATUS_POSTFIXES adds one counter to both the
                    // array and the total; index 0 is the one treated as successful.
                    dsCount[i] = Stats.getStat("DeviceSync.Count." + Stats.SYNC_STATUS_POSTFIXES[i]).getLongValue();
                    dsCountTotal += dsCount[i];
                }
                Object pct = Stat.percent(dsCount[0], dsCountTotal);
                // Stat.percent returns Object. Only a Long result is stored; any other result
                // clears the percentage stat rather than leaving an old value.
                if (pct instanceof Long)
                    Stats.setStat("DeviceSync.Count.Pct.Successful", ((Long) pct).longValue());
                else
                    Stats.clear("DeviceSync.Count.Pct.Successful");

                /*
                 * Update device type statistics
                 */
                List<SelectDeviceTypes.ResultRow> listResultRows = SelectDeviceTypes.getArrayList();
                // With no rows, the block is skipped entirely, including the clears, so the
                // previous DeviceType counts stay as they were.
                if (!listResultRows.isEmpty())
                {
                    Map<Integer, Integer> mapCountsGeneric = new HashMap<Integer, Integer>();
                    Map<Integer, Integer> mapCountsSpecific = new HashMap<Integer, Integer>();
                    for (SelectDeviceTypes.ResultRow rr : listResultRows)
                    {
                        // Rows whose generic type is 0 or 50 are left out of both the generic and
                        // the specific counts.
                        if (0 != rr.deviceTypeGeneric && 50 != rr.deviceTypeGeneric)
                        {
                            Integer iGeneric = mapCountsGeneric.get(rr.deviceTypeGeneric);
                            if (null == iGeneric)
                                mapCountsGeneric.put(rr.deviceTypeGeneric, 1);
                            else
                                mapCountsGeneric.put(rr.deviceTypeGeneric, iGeneric + 1);

                            // A specific type is counted only when it differs from the row's
                            // generic type. A row with generic 3 and specific 3 adds to the
                            // generic map only.
                            if (rr.deviceTypeGeneric != rr.deviceTypeSpecific)
                            {
                                Integer iSpecific = mapCountsSpecific.get(rr.deviceTypeSpecific);
                                if (null == iSpecific)
                                    mapCountsSpecific.put(rr.deviceTypeSpecific, 1);
                                else
                                    mapCountsSpecific.put(rr.deviceTypeSpecific, iSpecific + 1);
                            }
                        }
                    }
                    // Clearing before writing removes counts for device types absent from this
                    // run's rows.
                    Stats.clear("DeviceType.Generic.Global.Count.*");
                    Stats.clear("DeviceType.Specific.Global.Count.*");
                    Iterator<Map.Entry<Integer, Integer>> iterGeneric = mapCountsGeneric.entrySet().iterator();
                    while (iterGeneric.hasNext())
                    {
                        Map.Entry<Integer, Integer> entry = iterGeneric.next();
                        // The generic key is passed as both constructor arguments, and
                        // getStatSuffix supplies the key ending.
                        DeviceType deviceType = new DeviceType(entry.getKey().intValue(), entry.getKey().intValue());
                        Stats.setStat("DeviceType.Generic.Global.Count." + deviceType.getStatSuffix(), entry.getValue().intValue());
                    }
                    Iterator<Map.Entry<Integer, Integer>> iterSpecific = mapCountsSpecific.entrySet().iterator();
                    while (iterSpecific.hasNext())
                    {
                        Map.Entry<Integer, Integer> entry = iterSpecific.next();
                        // Specific counts use the single-argument constructor and
                        // getStatSuffixSpecific for the key ending.
                        DeviceType deviceType = new DeviceType(entry.getKey().intValue());
                        Stats.setStat("DeviceType.Specific.Global.Count." + deviceType.getStatSuffixSpecific(), entry.getValue().intValue());
                    }
                }
                List<SelectSyncProtocolVersions.ResultRow> listResultRowsSPV = SelectSyncProtocolVersions.getArrayList();
                if (!listResultRowsSPV.isEmpty())
                {
                    Map<String, Integer> mapCountsSPV = new HashMap<String, Integer>();
                    for (SelectSyncProtocolVersions.ResultRow rr : listResultRowsSPV)
                    {
                        // Rows with a null or empty version string are skipped and counted
                        // nowhere.
                        if (null != rr.syncProtocolVersion && !rr.syncProtocolVersion.isEmpty())
                        {
                            Integer iCurrent = mapCountsSPV.get(rr.syncProtocolVersion);
                            if (null == iCurrent)
                                mapCountsSPV.put(rr.syncProtocolVersion, 1);
                            else
                                mapCountsSPV.put(rr.syncProtocolVersion, iCurrent + 1);
                        }
                    }
                    Stats.clear("DeviceSync.Protocol.EAS.*");
                    Stats.clear("DeviceSync.Protocol.SyncML.*");
                    // Versions that match this set exactly go under the EAS prefix; every other
                    // non-empty version goes under SyncML. For example, three rows with "14.1" set
                    // DeviceSync.Protocol.EAS.14-1 to 3, and one row with "1.2" sets
                    // DeviceSync.Protocol.SyncML.1-2 to 1.
                    Set<String> setEAS = new HashSet<String>();
                    setEAS.add("2.5");
                    setEAS.add("12.0");
                    setEAS.add("12.1");
                    setEAS.add("14.0");
                    setEAS.add("14.1");
                    setEAS.add("16.0");
                    setEAS.add("16.1");
                    Iterator<Map.Entry<String, Integer>> iterSPV = mapCountsSPV.entrySet().iterator();
                    while (iterSPV.hasNext())
                    {
                        Map.Entry<String, Integer> entry = iterSPV.next();
                        // Dots become hyphens in the key suffix, so each version ends up as one
                        // key segment.
                        if (setEAS.contains(entry.getKey()))
                            Stats.setStat("DeviceSync.Protocol.EAS." + entry.getKey().replace('.', '-'), entry.getValue().intValue());
                        else
                            Stats.setStat("DeviceSync.Protocol.SyncML." + entry.getKey().replace('.', '-'), entry.getValue().intValue());
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception ends the run at that point. Stats already cleared or set earlier
                // in the run keep their new state, and the exception is logged, not rethrown, so
                // the catch in alarmCallback does not see it.
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.util", "StatsCalculationManager", "calculate", 273, 0, e);
            }
            finally
            {
                // Logs how long the whole calculation took, whether or not it completed.
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLexiting("com.pelrara.sync.util", "StatsCalculationManager", "calculate", 277, 0, "Elapsed time: "
                        + (System.currentTimeMillis() - timeStart) + "ms");
            }
        }
    }
}
