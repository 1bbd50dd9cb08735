package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.db.queries.SelectAutoDefrag;
import com.pelrara.sync.db.queries.SelectCheckDefrag;
import com.pelrara.sync.db.queries.SelectDB2Fragmentation;
import com.pelrara.sync.db.queries.SelectDBTables;
import com.pelrara.sync.db.queries.SelectDayDefrag;
import com.pelrara.sync.db.queries.SelectFunctDefrag;
import com.pelrara.sync.db.queries.SelectIntervalDefrag;
import com.pelrara.sync.db.queries.SelectLastDefrag;
import com.pelrara.sync.db.queries.SelectNumbIDXDefrag;
import com.pelrara.sync.db.queries.SelectPercentDefrag;
import com.pelrara.sync.db.queries.SelectSQLAllTables;
import com.pelrara.sync.db.queries.SelectServerDefrag;
import com.pelrara.sync.db.queries.SelectTimeDefrag;
import com.pelrara.sync.db.queries.UpdateDayDefrag;
import com.pelrara.sync.db.queries.UpdateLastDefrag;
import com.pelrara.sync.db.queries.UpdateServerDefrag;
import com.pelrara.sync.db.schema.DefraggerCaller;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.TravelerServerInfo;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DefragCommand {
    private static final String cX_LOGCLASS = "com.pelrara.sync.db"; //$NON-NLS-1$
    /**
     * Each instance has its own caller. The startup flag is static on DefraggerCaller, so it is
     * shared by all instances.
     */
    DefraggerCaller defragCaller;

    public DefragCommand() {
        defragCaller = new DefraggerCaller();
    }

    /**
     * Turn on an alarm at system startup if DBMaintenance is configured and maintenance has been scheduled.
     */
    public static void checkMaintenance() {
        try {
            // Compares with the constant first, so a null flag value is just read as "off".
            if ("1".equals(SelectAutoDefrag.getOneRow().AutoDefrag)) { //$NON-NLS-1$
                // If Scheduled DB Maintenance.
                if (isAutoInitialized() && checkServerDefrag()) { //$NON-NLS-1$
                    determineMaint(true);
                }
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "checkMaintenance", 68, 0, //$NON-NLS-1$
                        "Exception caught while checking if DB Maintenance is configured." + e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Executes database maintenance on demand. On Cloudscape an add-in request only flags maintenance for startup.
     */
    public void execute(boolean isAddinCommand) throws InterruptedException {
        try {
            if (isAddinCommand) {
                // On Cloudscape an add-in request runs nothing now. It only sets the startup flag
                // and returns before the last defrag time is recorded.
                if (TransactionManager.isCloudscape()) {
                    setDefragStartup(true);
                    return;
                }
            }
            // The start time is recorded before maintenance runs, so it is saved even if the run
            // throws.
            updateLastDefrag(new Timestamp(System.currentTimeMillis()));
            try {
                XLogAuditRecord.auditTravelerDBMaintenanceStarted();
                defragCaller.execute(isAddinCommand);
            } finally {
                // The finished audit record is written even when the defrag throws, so each
                // started record has a matching end.
                XLogAuditRecord.auditTravelerDBMaintenanceFinished();
            }

            // Statistics are refreshed only for add-in and alarm runs, after the defrag.
            if (isAddinCommand) {
                updateStats();
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "execute", 110, 0, //$NON-NLS-1$
                        "Exception caught executing database maintenance. " + e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns the next scheduled maintenance time without setting an alarm.
     */
    public static Timestamp checkSchedule()
    {
        return determineMaint(false);
    }

    /**
     * Checks whether this server owns database maintenance, or no owner is set yet.
     * 
     * @return True if this is the server to schedule defrag, False if not.
     **/
    public static boolean checkServerDefrag()
    {
        try {
            // Get the server id
            Long server = Long.parseLong(SelectServerDefrag.getOneRow().serverDefrag);
            TravelerServerInfo tsi = TravelerServerInfo.getLocalServerInfo();
            long serverId = tsi.getLid();
            // An owner of -1 means none has been set, so any server may schedule.
            if (server.longValue() == serverId || (server.longValue() == -1)) {
                // Check if this is the server to do the defrag.
                return true;
            } else {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo(cX_LOGCLASS, "DefragCommand", "checkServerDefrag", 141, 0, //$NON-NLS-1$
                            "DBMaint: Current server does not own database maintenance."); //$NON-NLS-1$
                }

                return false;
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "checkServerDefrag", 146, 0, //$NON-NLS-1$
                        "Exception checking DB Maintenance ownership." + e); //$NON-NLS-1$
            }

        }
        return false;
    }

    public static boolean checkServerDefragNotSet()
    {
        try {
            // Get the server id
            Long server = Long.parseLong(SelectServerDefrag.getOneRow().serverDefrag);
            // -1 means no server owns maintenance yet.
            return (server.longValue() == -1);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "checkServerDefragNotSet", 165, 0, //$NON-NLS-1$
                        "Exception checking DB Maintenance ownership." + e); //$NON-NLS-1$
            }

        }

        return false;
    }

    // Makes this server the owner of database maintenance.
    public static void setServerDefrag()
    {
        try {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo(cX_LOGCLASS, "DefragCommand", "setServerDefrag", 177, 0, //$NON-NLS-1$
                        "DBMaint: This server with id " + TravelerServerInfo.getLocalServerInfo().getLid() + " now owns database maintenance."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            UpdateServerDefrag.execute(String.valueOf(TravelerServerInfo.getLocalServerInfo().getLid()));
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "setServerDefrag", 183, 0, //$NON-NLS-1$
                        "Exception caught during update of DB Maintenance owner." + e); //$NON-NLS-1$
            }
        }
    }

    public static boolean checkLastDefrag()
    {
        // Check the last defrag time (hour, min sec)
        // Check the interval defrag(in days)
        // Check the current server date.
        try {
            int defragInterval = Integer.parseInt(SelectIntervalDefrag.getOneRow().IntervalDefrag);
            String lastDefrag = getLastDefrag();
            // A missing last defrag, or a failed read in getLastDefrag, counts as overdue, so
            // maintenance is allowed.
            if (lastDefrag == null) {
                return true;
            } else {
                long difference = System.currentTimeMillis() - Timestamp.valueOf(lastDefrag).getTime();
                // Interval in milliseconds, less a small buffer.
                long defragIntervalSec = ((((defragInterval) * 24L * 60L) * 60L) * 1000L) - 300L;
                if (XLog.isLoggable(XLog.FINER)) {
                    XLog.zIMPLfiner(cX_LOGCLASS, "DefragCommand", "checkLastDefrag", 210, 0, "DBMaint: Current Database Time: " //$NON-NLS-1$ //$NON-NLS-2$
                            + System.currentTimeMillis()); //$NON-NLS-1$
                }

                if (XLog.isLoggable(XLog.FINER)) {
                    XLog.zIMPLfiner(cX_LOGCLASS, "DefragCommand", "checkLastDefrag", 211, 0, //$NON-NLS-1$
                            "DBMaint: Last DB Maintenance Time: " + Timestamp.valueOf(lastDefrag).getTime()); //$NON-NLS-1$ //$NON-NLS-2$
                }

                if (XLog.isLoggable(XLog.FINER)) {
                    XLog.zIMPLfiner(cX_LOGCLASS, "DefragCommand", "checkLastDefrag", 212, 0, //$NON-NLS-1$
                            "DBMaint: Defrag Interval in Milliseconds: " + defragIntervalSec); //$NON-NLS-1$
                }

                if (difference > defragIntervalSec) {
                    return true;
                } else {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo(
                                cX_LOGCLASS,
                                "DefragCommand", "checkLastDefrag", 219, 0, //$NON-NLS-1$
                                "DBMaint: Unable to perform database maintenance. Maintenance was last performed on " //$NON-NLS-1$
                                        + lastDefrag
                                        + " which is within the interval of " //$NON-NLS-1$
                                        + defragInterval
                                        + ". You must change the maintenance interval in order to perform database maintenance."); //$NON-NLS-1$
                    }

                    return false;
                }
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "checkLastDefrag", 225, 0, //$NON-NLS-1$
                        "Exception checking last defrag time against the maintenance interval." + e); //$NON-NLS-1$
            }

        }
        return false;
    }

    /*
     * @return boolean -- TRUE - Defrag is on, FALSE - Defrag is off
     */
    public static boolean checkAutoDefrag()
    {
        try {
            /*
             * Check to see if maintenance is scheduled and false if not.
             */
            return SelectAutoDefrag.getOneRow().AutoDefrag.compareTo("1") == 0; //$NON-NLS-1$
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "checkAutoDefrag", 245, 0, //$NON-NLS-1$
                        "Exception caught checking if automatic DB Maintenance is enabled. " //$NON-NLS-1$
                                + e);
            }

        }
        return false;
    }

    public static boolean checkCheckDefrag()
    {
        try {
            /*
             * Check to see if defragmentation checking is enabled
             */
            return SelectCheckDefrag.getOneRow().checkDefrag.compareTo("1") == 0; //$NON-NLS-1$
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "checkCheckDefrag", 263, 0, //$NON-NLS-1$
                        "Exception caught checking if threshold checking is enabled for automatic DB Maintenance." //$NON-NLS-1$
                                + e);
            }

        }
        return false;
    }

    public void updateLastDefrag(Timestamp ts)
    {
        try {
            UpdateLastDefrag.execute(ts.toString());
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "updateLastDefrag", 282, 0, //$NON-NLS-1$
                        "Exception caught updating lastdefrag. " + e); //$NON-NLS-1$
            }

        }
    }

    public static String getLastDefrag()
    {
        try {
            return SelectLastDefrag.getOneRow().lastDefrag;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "getLastDefrag", 299, 0, //$NON-NLS-1$
                        "Exception caught selecting lastdefrag. " + e); //$NON-NLS-1$
            }

        }
        return null;
    }

    public void setDefragStartup(Boolean toDefrag) {
        DefraggerCaller.setDefragStartup(toDefrag);
    }

    // Counts fragmented indexes/tables for DB2, SQL Server and MySQL; returns -1 on error.
    public static int checkFragmentation() {
        try {
            int fragIdx = 0;
            int numbAstr = 0;

            if (TransactionManager.isDB2()) {
                int numbFunct = Integer.parseInt(SelectFunctDefrag.getOneRow().functDefrag);
                // run statistics before checking it.
                updateStats();
                String db2Schema = PersistentStore.getSchema();
                SelectDB2Fragmentation.ResultRow[] db2Results = SelectDB2Fragmentation.getArray(db2Schema);

                for (int i = 0; i < db2Results.length; i++) {
                    if (XLog.isLoggable(XLog.FINER)) {
                        // Each row's text is split into lines and line 21 holds a "name=flags"
                        // pair. A row with fewer lines, or no "=", throws and the whole check
                        // returns -1.
                        XLog.zIMPLfiner(cX_LOGCLASS, "DefragCommand", "checkFragmentation", 331, 0, //$NON-NLS-1$
                                "Reorg=" + (db2Results[i].toString().split("\\n")[21].split("=")[1])); //$NON-NLS-1$//$NON-NLS-2$
                    }

                    // Line 21 of the row text holds the reorg flags; count the '*' marks.
                    char[] reorgChars = (db2Results[i].toString().split("\\n")[21].split("="))[1].toCharArray(); //$NON-NLS-1$ //$NON-NLS-2$
                    // Only the first five flag characters are read; fewer than five throws an
                    // index exception.
                    for (int j = 0; j < 5; j++) {
                        if (reorgChars[j] == '*') {
                            numbAstr++;
                        }
                    }

                    // An object counts as fragmented when at least numbFunct of its five flags are
                    // marked. The counter is reset after each row so counts do not carry over.
                    if (numbAstr >= numbFunct) {
                        fragIdx++;
                    }
                    numbAstr = 0;
                }
            } else if (TransactionManager.isSqlServer()) {
                updateStats();
                // Count non-heap indexes over 500 pages whose fragmentation
                // exceeds the configured percentage.
                SelectSqlRunner checkFrag = new SelectSqlRunner(
                        "SELECT object_name(ind.object_id)AS TableName,ind.name AS IndexName,indexstats.index_type_desc AS IndexType,indexstats.avg_fragmentation_in_percent,indexstats.avg_fragment_size_in_pages, indexstats.page_count FROM sys.dm_db_index_physical_stats(db_id(),NULL,NULL,NULL,NULL)indexstats INNER JOIN sys.indexes ind ON ind.object_id=indexstats.object_id AND ind.index_id=indexstats.index_id WHERE indexstats.avg_fragmentation_in_percent>" + SelectPercentDefrag.getOneRow().percentDefrag + " AND indexstats.index_type_desc!='HEAP' AND indexstats.page_count > 500"); //$NON-NLS-1$ //$NON-NLS-2$

                fragIdx = checkFrag.executeStatement(true, false);

            } else if (TransactionManager.isMySQL()) {
                // first update stats for table
                updateStats();
                // now get fragmentation data
                SelectSqlRunner checkFrag = new SelectSqlRunner(
                        "SELECT table_name from information_schema.tables where table_schema=database() and data_free > 0 and round(data_free / (data_length + index_length),2) >" //$NON-NLS-1$
                                + SelectPercentDefrag.getOneRow().percentDefrag);
                fragIdx = checkFrag.executeStatement(true, false);
            }
            return fragIdx;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "checkFragmentation", 370, 0, //$NON-NLS-1$
                        "Exception caught while checking database fragmentation levels. " + e); //$NON-NLS-1$
            }
            // A result of -1 is below any normal threshold, so a failed check means the alarm
            // callback skips maintenance.
            return -1;
        }
    }

    public static void updateStats() {
        try {
            if (TransactionManager.isDB2()) {
                String db2Schema = PersistentStore.getSchema();
                // The table list is looked up under the upper-cased schema in the default locale.
                // The RUNSTATS text uses the English locale so it does not depend on the server's
                // language.
                SelectDBTables.ResultRow[] tables = SelectDBTables.getArray(db2Schema.toUpperCase(Locale.getDefault()));
                for (int i = 0; i < tables.length; i++) {
                    UpdateSqlRunner updateStats = new UpdateSqlRunner(
                            "CALL SYSPROC.ADMIN_CMD('RUNSTATS ON TABLE " + db2Schema.toUpperCase(Locale.ENGLISH) + "." + tables[i].table.toLowerCase(Locale.ENGLISH) + " FOR INDEXES ALL')"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    updateStats.executeStatement(true, false);
                }
            } else if (TransactionManager.isSqlServer()) {
                String sqlSchema = PersistentStore.getSchema();
                SelectSQLAllTables.ResultRow[] sqlTables = SelectSQLAllTables.getArray(sqlSchema);
                for (int i = 0; i < sqlTables.length; i++) {
                    UpdateSqlRunner.execute("UPDATE STATISTICS " + sqlSchema + "." + sqlTables[i].tableList.toLowerCase(Locale.ENGLISH)); //$NON-NLS-1$
                }
            } else if (TransactionManager.isMySQL()) {
                String sqlSchema = PersistentStore.getSchema();
                SelectSQLAllTables.ResultRow[] sqlTables = SelectSQLAllTables.getArray(sqlSchema);
                for (SelectSQLAllTables.ResultRow table : sqlTables) {
                    SelectSqlRunner.execute("ANALYZE TABLE " + sqlSchema + "." + table.tableList.toLowerCase(Locale.ENGLISH)); //$NON-NLS-1$
                }
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "updateStats", 420, 0, //$NON-NLS-1$
                        "Exception caught while updating database statistics. " + e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Determines when the next DB maintenance is due and, if schedMaint is set, sets the alarm for it.
     */
    public static Timestamp determineMaint(boolean schedMaint) {

        try {
            int day = Integer.parseInt(SelectDayDefrag.getOneRow().dayDefrag);
            SimpleDateFormat hourMin = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()); //$NON-NLS-1$
            long schedDate = -1;
            // The interval is stored in days; 86400 turns it into seconds, so 7 days gives 604800.
            long intervalMaint = Long.parseLong(SelectIntervalDefrag.getOneRow().IntervalDefrag) * 86400; // Interval
                                                                                                          // Maintenance
                                                                                                          // in
                                                                                                          // seconds.
            String[] maint = SelectTimeDefrag.getOneRow().timeDefrag.split(":"); //$NON-NLS-1$
            // Only the first character of the seconds field is read, so "02:00:30" counts 3
            // seconds, not 30. A time with fewer than three colon-separated parts throws and
            // determineMaint returns null.
            long timeMaintSec = (Long.parseLong(maint[0]) * 3600) + (Long.parseLong(maint[1]) * 60) + (Long.parseLong(maint[2].substring(0, 1))); // seconds
                                                                                                                                                  // for
                                                                                                                                                  // the
                                                                                                                                                  // time
                                                                                                                                                  // of
                                                                                                                                                  // maintenance
            String lastDefrag = getLastDefrag();
            String[] currentTime = hourMin.format(new Time(System.currentTimeMillis())).split(":"); //$NON-NLS-1$
            long currentTimeSec = (Long.parseLong(currentTime[0]) * 3600) + (Long.parseLong(currentTime[1]) * 60) + Long.parseLong(currentTime[2]);
            // The first server to compute a schedule takes ownership when none is set. It does so
            // even when called only to read the schedule.
            if (checkServerDefragNotSet()) {
                setServerDefrag();
            }

            // current day of week
            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1=sun...7=sat
            // ts is always assigned on every path, because one of the three interval branches
            // always runs.
            Timestamp ts;
            // A day of -1 means no weekday is configured and the schedule follows the interval
            // instead. Callers reset the day to -1 after a run, so a weekday schedule runs once
            // and then falls back to the interval.
            if (day != -1) {
                // Option one:
                // Build Alarm with a day
                // Count the days from today until the configured day of the week.
                int days2Defrag = 0;

                if (day > currentDay) {
                    days2Defrag = day - currentDay;
                } else if (day == currentDay) {
                    days2Defrag = 0;
                } else {
                    // Wraps past Saturday into next week. Example: day 2 (Monday) with today 6
                    // (Friday) gives 7 - 6 + 2 = 3 days.
                    days2Defrag = 7 - currentDay + day;
                }

                // Build time for the alarm.

                if (days2Defrag == 0 && timeMaintSec > currentTimeSec) {
                    // Same Day, and different (later) time
                    schedDate = timeMaintSec - currentTimeSec;
                } else if (days2Defrag == 0 && timeMaintSec < currentTimeSec) {
                    // Same day but the time has passed: one week later
                    schedDate = timeMaintSec + (60 * 60 * 24 * 7 - (currentTimeSec));
                } else {
                    // Schedules for a later day of this week or next: delay is the seconds left
                    // today subtracted from the target time plus whole days. Example: day 5
                    // (Thursday), today 2 (Monday), 02:00 target at 22:00 now gives 7200 + 3*86400
                    // - 79200 = 187200 seconds.
                    schedDate = timeMaintSec + ((days2Defrag) * 86400) - (currentTimeSec);
                }
                // check for daylight savings time
                schedDate = checkDSTOffset(new Timestamp(System.currentTimeMillis()).toString(), schedDate);
                ts = new Timestamp(((schedDate) * 1000 + System.currentTimeMillis()));
            }

            else {
                if (lastDefrag == null) {
                    // With no recorded defrag the first run is one full interval from today at the
                    // maintenance time. Example: interval 1 day, target 02:00, now 22:00 gives
                    // 7200 + 86400 - 79200 = 14400 seconds.
                    schedDate = timeMaintSec + (intervalMaint - (currentTimeSec));
                    // check for daylight savings time
                    schedDate = checkDSTOffset(lastDefrag, schedDate);
                    ts = new Timestamp((System.currentTimeMillis() + schedDate * 1000));
                } else {
                    long lastDefragSec = Timestamp.valueOf(lastDefrag).getTime() / 1000; // seconds
                    String[] defragTime = hourMin.format(Timestamp.valueOf(lastDefrag)).toString().split(":"); //$NON-NLS-1$
                    long defragTimeSec = (Long.parseLong(defragTime[0]) * 3600) + (Long.parseLong(defragTime[1]) * 60) + (Long.parseLong(defragTime[2])); // seconds

                    // Option two:
                    // Build alarm with the interval.
                    // If the next due time is still ahead and today is exactly
                    // the interval after the last defrag day, schedule for today.
                    // If the next due time has already passed, schedule the
                    // interval from today.
                    // Otherwise schedule the interval from the last defrag day.
                    if ((lastDefragSec + timeMaintSec + intervalMaint - defragTimeSec) > (System.currentTimeMillis() / 1000)
                            && (((System.currentTimeMillis() / 1000) - currentTimeSec - (lastDefragSec - defragTimeSec)) == intervalMaint)) {
                        schedDate = timeMaintSec - (currentTimeSec);
                        // check for daylight savings time
                        schedDate = checkDSTOffset(lastDefrag, schedDate);
                        ts = new Timestamp((System.currentTimeMillis() + schedDate * 1000));
                    } else if ((lastDefragSec + timeMaintSec + intervalMaint - defragTimeSec) < (System.currentTimeMillis() / 1000)) {
                        schedDate = timeMaintSec + (intervalMaint - (currentTimeSec));
                        // check for daylight savings time
                        schedDate = checkDSTOffset(lastDefrag, schedDate);
                        ts = new Timestamp((System.currentTimeMillis() + schedDate * 1000));
                    } else {
                        // Counts from the last defrag's time of day to the maintenance time one
                        // interval later. Example: last run at 03:00, target 02:00, interval 1 day
                        // gives 7200 + 86400 - 10800 = 82800 seconds after the last run.
                        schedDate = timeMaintSec + (intervalMaint - defragTimeSec);
                        // check for daylight savings time
                        schedDate = checkDSTOffset(lastDefrag, schedDate);
                        ts = new Timestamp((lastDefragSec * 1000 + schedDate * 1000));
                        schedDate = (ts.getTime() - System.currentTimeMillis()) / 1000;
                    }

                }

            }

            // call to set an alarm for DBMaintenance
            if (schedMaint) {
                // The alarm is given schedDate, the delay in seconds from now, not the absolute
                // ts. In the last interval branch schedDate is turned into a delay from now once
                // ts has been computed from the last defrag.
                WallClock.getInstance().replaceAlarm("DBMAINT", schedDate, alarmableDB); //$NON-NLS-1$
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo(cX_LOGCLASS, "DefragCommand", "determineMaint", 549, 0, //$NON-NLS-1$
                            "DBMaint: Alarm has been set for database maintenance " + ts.toString() + "."); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            return ts;

        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "determineMaint", 555, 0, //$NON-NLS-1$
                        "Exception caught determining next time for scheduling DB Maintenance." + e); //$NON-NLS-1$
            }

        }
        return null;
    }

    // Returns the date of the next scheduled defrag when using Derby.
    public static String determineDerbyMaint(String lastDefragStr) throws PersistenceException {
        Timestamp lastDefrag = Timestamp.valueOf(lastDefragStr);

        int interval;
        try {
            interval = Integer.parseInt(SelectIntervalDefrag.getOneRow().IntervalDefrag);
        } catch (NumberFormatException e) {
            // Only a non-numeric interval falls back to 1 day; other failures reach the caller.
            interval = 1; // default to checking compacting db every day
        }

        // The long literal keeps the multiply from overflowing int. An interval of 25 days or more
        // would overflow with 86400000 as an int.
        Timestamp schedDate = new Timestamp(lastDefrag.getTime() + (interval * 86400000L));
        // Changing format to just produce the day and not the time
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); //$NON-NLS-1$

        return date.format(schedDate);
    }

    public static long checkDSTOffset(String currentSched, long schedDate) {
        // Corrects the delay by an hour when the scheduled time falls on the
        // other side of a daylight savings change than the current time.
        // get my current offset
        // check the offset at the date I am trying to schedule it.
        int currentDSTOffSet = Calendar.getInstance().get(Calendar.DST_OFFSET);
        Calendar c2 = Calendar.getInstance();
        // check for null
        if (currentSched != null) {
            // currentSched must be in JDBC timestamp escape form, as from Timestamp.toString(), or
            // valueOf throws IllegalArgumentException.
            c2.setTime(new Timestamp(Timestamp.valueOf(currentSched).getTime() + (schedDate * 1000)));
        } else {
            c2.setTime(new Timestamp(System.currentTimeMillis() + (schedDate * 1000)));
        }

        int schedDSTOffset = c2.get(Calendar.DST_OFFSET);

        // Moving from standard time into DST loses an hour on the wall clock, so an hour is taken
        // off the delay to keep the same local time, and the reverse adds one. Example: a 86400
        // second delay across a spring change becomes 82800.
        if (currentDSTOffSet < schedDSTOffset) {
            // The alarm falls in DST but we are not, subtract an hour
            schedDate -= 3600; // seconds

        } else if (currentDSTOffSet > schedDSTOffset) {
            // The alarm falls outside DST but we are in it, add an hour
            schedDate += 3600; // seconds

        }

        return schedDate;
    }

    public static boolean isAutoInitialized() {
        try {
            // An interval of "0" means automatic maintenance is not set up. A null interval value
            // throws and the method returns false.
            return (SelectTimeDefrag.getOneRow().timeDefrag != null) && (SelectIntervalDefrag.getOneRow().IntervalDefrag.compareTo("0") != 0); //$NON-NLS-1$
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "isAutoInitialized", 630, 0, //$NON-NLS-1$
                        "Exception caught while determining if DB Maintenance configuration parameters were configured." + e); //$NON-NLS-1$
            }
        }
        return false;
    }

    // This alarmable is the one passed to replaceAlarm in determineMaint
    private static WallClock.Alarmable alarmableDB = new WallClock.Alarmable() {

        @Override
        public void alarmCallback() {
            // Check if the server is getting shutdown
            // if yes just stop here.
            // Can't afford to generate new database connections at this point,
            // because they will just go out and leave as "Busy" in the pool
            // table taking space.
            if (Dispatch.isQuitRequested()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest(cX_LOGCLASS, "DefragCommand", "alarmCallback", 646, 0, //$NON-NLS-1$
                            "Quit has been requested, so this alarm is being aborted"); //$NON-NLS-1$
                }
                return;
            }

            try {

                // Only run if automatic maintenance is on and this server owns it.
                if (checkAutoDefrag() && checkServerDefrag()) {
                    if (checkCheckDefrag()) {
                        try {
                            int numbFrag = checkFragmentation();

                            // A threshold of 0 runs maintenance every time, even when
                            // checkFragmentation fails with -1.
                            if (numbFrag >= Integer.parseInt(SelectNumbIDXDefrag.getOneRow().numbIDXDefrag)) {
                                // Execute DB Maint:
                                DefragCommand defragCommand = new DefragCommand();
                                defragCommand.execute(true);
                                // Sets the weekday back to -1 after a run, so later schedules use
                                // the interval.
                                UpdateDayDefrag.execute("-1"); //$NON-NLS-1$
                            } else {
                                if (XLog.isLoggable(XLog.INFO)) {
                                    XLog.zIMPLinfo(
                                            cX_LOGCLASS,
                                            "DefragCommand", "alarmCallback", 670, 0, //$NON-NLS-1$
                                            "DBMaint: Not performing scheduled maintenance, because the database is below the fragmentation threshold."); //$NON-NLS-1$
                                }

                            }

                        } catch (NumberFormatException e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "alarmCallback", 676, 0, e); //$NON-NLS-1$
                            }
                        } catch (DBConnectionsAllUsedException e) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo(cX_LOGCLASS, "DefragCommand", "alarmCallback", 680, 0, e); //$NON-NLS-1$
                            }
                        } catch (PersistenceException e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "alarmCallback", 684, 0, e); //$NON-NLS-1$
                            }
                        }
                    } else {
                        DefragCommand defragCommand = new DefragCommand();
                        defragCommand.execute(true);
                        try {
                            UpdateDayDefrag.execute("-1"); //$NON-NLS-1$
                        } catch (DBConnectionsAllUsedException e) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo(cX_LOGCLASS, "DefragCommand", "alarmCallback", 698, 0, e); //$NON-NLS-1$
                            }
                        } catch (PersistenceException e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "alarmCallback", 702, 0, e); //$NON-NLS-1$
                            }

                        }
                    }
                } else {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo(cX_LOGCLASS, "DefragCommand", "alarmCallback", 708, 0, //$NON-NLS-1$
                                "DBMaint: Not running scheduled database maintenance. Maintenance was already performed on " + getLastDefrag()); //$NON-NLS-1$
                    }
                }

            } catch (InterruptedException e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "alarmCallback", 714, 0, //$NON-NLS-1$
                            "Could not perform scheduled maintenance. " + e.getMessage()); //$NON-NLS-1$
                }
            }
            // Regardless of whether we ran maintenance or not, schedule the next
            // pass.
            Timestamp ts;
            try {
                ts = determineMaint(true);
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo(cX_LOGCLASS, "DefragCommand", "alarmCallback", 720, 0, //$NON-NLS-1$
                            "DBMaint: Rescheduling DB Maintenance for " + ts + "."); //$NON-NLS-1$ //$NON-NLS-2$
                }

            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror(cX_LOGCLASS, "DefragCommand", "alarmCallback", 724, 0, //$NON-NLS-1$
                            "Could not reschedule routine database maintenance." + e); //$NON-NLS-1$
                }
            }
        }

        @Override
        public void alarmShutdown() {
        }
    };
}
