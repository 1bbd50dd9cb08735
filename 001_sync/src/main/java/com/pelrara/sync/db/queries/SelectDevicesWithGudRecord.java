/*
 * Looks up the device mappings held in ts_record_mapping for one account and one GUD record id.
 * For each device, it returns the device id, the device-side record id, the slow-sync tag and a
 * sync time. The static helpers construct an instance with the two ids and run it with the
 * auto-commit setting from Configuration. setParameters then binds those ids to the placeholders,
 * and the rows come back through getResults or one at a time through nextRow. The
 * EnterpriseMigration variants do the same with an EnterpriseMigrationStatementExecutor set as the
 * thread's default executer until the run ends.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectDevicesWithGudRecord extends AbstractListSelectStatement<SelectDevicesWithGudRecord.ResultRow> {
    private static final String s_SQLDB2 = "SELECT TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TAGGED_FOR_SLOW_SYNC,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_SQLServer = "SELECT TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TAGGED_FOR_SLOW_SYNC,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    /**
     * Derby variant: the text after -- is a SQL comment carrying a DERBY-PROPERTIES hint that pins
     * the PK_TS_RECORD_MAP constraint. The \r ends that comment, so the WHERE clause stays live.
     * Removing the \r would comment out the filter.
     */
    private static final String s_SQLCloudscape = "SELECT TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TAGGED_FOR_SLOW_SYNC,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_MySQL = "SELECT TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TAGGED_FOR_SLOW_SYNC,TS_TIME_SYNC_IN_DEVICE FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_DEVICE_ID,ts_device_record_id,ts_tagged_for_slow_sync,ts_time_sync_in_device from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)where ts_account_id=? and ts_gud_record_id=?");

    /**
     * SQL Server is tested first, then MySQL, then Cloudscape. Any other database falls through to
     * the DB2 text. Only the Cloudscape string differs from the rest.
     */
    public String getSqlString() {
        if (this.isSQLServer()) {
            return s_SQLServer;
        } else if (this.isMySQL()) {
            return s_MySQL;
        } else {
            return this.isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
        }
    }

    private Iterator<SelectDevicesWithGudRecord.ResultRow> s_it = null;
    /**
     * Bound to the first placeholder, TS_ACCOUNT_ID. Fixed at construction, so one instance always
     * queries the same pair.
     */
    private final long m_ACCOUNTID;
    private final long m_gudRecordID;

    public static final class ResultRow implements Cloneable {
        public long deviceID;
        public String deviceRecordId;
        public int tsTaggedForSS;
        public long tsTimeSyncInDevice;

        public String toString() {
            return "deviceID=" + this.deviceID + "\ndeviceRecordId=" + this.deviceRecordId + "\ntsTaggedForSS=" + this.tsTaggedForSS + "\ntsTimeSyncInDevice=" + this.tsTimeSyncInDevice;
        }

        public ResultRow copy() {
            try {
                return (ResultRow)this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Column positions 1 to 4 follow the SELECT list, so reordering the query requires matching
     * changes here. A null result set yields null.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        } else {
            rrow.deviceID = rs.getLong(1);
            rrow.deviceRecordId = rs.getString(2);
            rrow.tsTaggedForSS = rs.getInt(3);
            // A NULL sync time or slow-sync tag reads as 0 under JDBC rules.
            rrow.tsTimeSyncInDevice = rs.getLong(4);
            return rrow;
        }
    }

    /**
     * Returns the first device mapped to this account and record, or null when there is none. Row
     * order is whatever the database returns, because the query has no ORDER BY.
     */
    public static SelectDevicesWithGudRecord.ResultRow getOneRow(long ACCOUNTID, long gudRecordID) throws PersistenceException {
        SelectDevicesWithGudRecord q = new SelectDevicesWithGudRecord(ACCOUNTID, gudRecordID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static SelectDevicesWithGudRecord.ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long gudRecordID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDevicesWithGudRecord q = new SelectDevicesWithGudRecord(ACCOUNTID, gudRecordID);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            // Runs even if executeStatement throws, so the migration executer is not left as the
            // thread default. The results are read afterwards from the instance.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.nextRow();
    }

    public static SelectDevicesWithGudRecord.ResultRow[] getArray(long ACCOUNTID, long gudRecordID) throws PersistenceException {
        List<ResultRow> v = getArrayList(ACCOUNTID, gudRecordID);
        return v.toArray(new SelectDevicesWithGudRecord.ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long ACCOUNTID, long gudRecordID) throws PersistenceException {
        SelectDevicesWithGudRecord q = new SelectDevicesWithGudRecord(ACCOUNTID, gudRecordID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long gudRecordID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDevicesWithGudRecord q = new SelectDevicesWithGudRecord(ACCOUNTID, gudRecordID);

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    public SelectDevicesWithGudRecord(long ACCOUNTID, long gudRecordID) {
        this.m_ACCOUNTID = ACCOUNTID;
        this.m_gudRecordID = gudRecordID;
    }

    /**
     * The order matters: index 1 is TS_ACCOUNT_ID and index 2 is TS_GUD_RECORD_ID, matching the
     * WHERE clause in every dialect string.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, this.m_ACCOUNTID);
        statement.setLong(2, this.m_gudRecordID);
    }

    /**
     * Lazily creates one iterator over getResults and advances it on each call, returning null
     * once it is exhausted.
     */
    public SelectDevicesWithGudRecord.ResultRow nextRow() {
        if (this.s_it == null) {
            this.s_it = this.getResults().iterator();
        }

        return !this.s_it.hasNext() ? null : this.s_it.next();
    }
}
