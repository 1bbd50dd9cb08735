/*
 * Finds the mapping rows for one device, type field and folder that have no device record id yet,
 * joined to their gud timestamp rows, and skips timestamps whose logical-delete flag is set. Each
 * result row is copied into a ResultRow. The static helpers build an instance, run it with the
 * configured auto-commit flag, and return the first row, an array or a list. The
 * enterprise-migration variants install a thread default statement executor around execution.
 * getSqlString picks one of four SQL texts by database kind, and only the Cloudscape text carries
 * index hints.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class GudSelectRecordsMappedNullInFolder extends AbstractListSelectStatement<GudSelectRecordsMappedNullInFolder.ResultRow> {
    @Override
    public String getSqlString() {
        // Checks run in a fixed order: SQL Server first, then MySQL, then Cloudscape. Any other
        // database falls through to the DB2 text.
        if (isSQLServer()) {
            return s_SQLServer;
        }
        if (isMySQL()) {
            return s_MySQL;
        }
        return isCloudscape() ?  s_SQLCloudscape :  s_SQLDB2;
    }

    /**
     * This is a per-instance cursor over getResults. nextRow creates it on its first call and
     * advances it on every call after that.
     */
    private Iterator<ResultRow> s_it = null;

    private final long m_tsDeviceId;

    private final long m_tsTypeFieldId;

    private final long m_tsFolderGudRecordId;

    /**
     * Adds no members of its own. It gives this statement its own row type while reusing the
     * fields declared in GudSelect.ResultRow.
     */
    public static final class ResultRow extends GudSelect.ResultRow {
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();

        // A null result set yields null rather than an empty row. The row object allocated just
        // above is then discarded.
        if (null == rs) {
            return null;
        }
        // Column indexes 1 to 10 follow the order of the SELECT list, which is the same in all
        // four SQL texts. Reordering the columns there means changing these reads too.
        rrow.tsGudRecordId = rs.getLong(1);
        rrow.tsModTimeInGud = rs.getLong(2);
        rrow.tsModTimeInDevice = rs.getLong(3);
        // The WHERE clause demands that TS_DEVICE_RECORD_ID IS NULL, so getString returns null
        // here for every row this query produces.
        rrow.mDeviceRecordId = rs.getString(4);
        rrow.mTimeSyncInDevice = rs.getLong(5);
        rrow.tsCache1 = rs.getLong(6);
        rrow.tsCache2 = rs.getLong(7);
        rrow.tsCache3 = rs.getLong(8);
        rrow.tsFolderGudRecordId = rs.getLong(9);
        rrow.mChangeData = rs.getInt(10);
        return rrow;
    }

    /**
     * Returns only the first matching row, or null when nothing matches. Any further rows are
     * fetched but ignored.
     */
    public static ResultRow getOneRow(
            final long tsDeviceId, final long tsTypeFieldId,
            final long tsFolderGudRecordId)
            throws PersistenceException {

        final GudSelectRecordsMappedNullInFolder q
                = new GudSelectRecordsMappedNullInFolder(
                        tsDeviceId,
                        tsTypeFieldId, tsFolderGudRecordId);

        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(
            final long tsDeviceId, final long tsTypeFieldId,
            final long tsFolderGudRecordId)
            throws PersistenceException {

        // The migration executor is installed before the query is built and run. The finally block
        // below removes it even when execution throws, so the thread does not keep it for later
        // statements.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        final GudSelectRecordsMappedNullInFolder q
                = new GudSelectRecordsMappedNullInFolder(
                        tsDeviceId,
                        tsTypeFieldId, tsFolderGudRecordId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // This reads from results already collected by executeStatement, after the thread default
        // has been reset.
        return q.nextRow();
    }


    public static ResultRow[] getArray(
            final long tsDeviceId, final long tsTypeFieldId,
            final long tsFolderGudRecordId)
            throws PersistenceException {

        final List<ResultRow> v = getArrayList(tsDeviceId, tsTypeFieldId, tsFolderGudRecordId);
        // The target array is sized to the list, so an empty result gives a zero-length array, not
        // null.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(
            final long tsDeviceId, final long tsTypeFieldId,
            final long tsFolderGudRecordId)
            throws PersistenceException {
        final GudSelectRecordsMappedNullInFolder q
                = new GudSelectRecordsMappedNullInFolder(
                        tsDeviceId,
                        tsTypeFieldId, tsFolderGudRecordId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs the query using the configured auto-commit setting.
     *
     * @exception PersistenceException
     */
    public void execute()
            throws PersistenceException {
        // Lets a caller that built the statement with the constructor run it, then read rows
        // through nextRow or getResults.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(
            final long tsDeviceId, final long tsTypeFieldId,
            final long tsFolderGudRecordId)
            throws PersistenceException {

        // Same pattern as getOneRowEnterpriseMigration: the executor is set for this thread, then
        // reset in finally whatever the outcome.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final GudSelectRecordsMappedNullInFolder q
                = new GudSelectRecordsMappedNullInFolder(
                        tsDeviceId,
                        tsTypeFieldId, tsFolderGudRecordId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }


    /**
     * The three ids are only stored here. setParameters binds them when the statement executes.
     */
    public GudSelectRecordsMappedNullInFolder(
            final long tsDeviceId, final long tsTypeFieldId,
            final long tsFolderGudRecordId) {
        m_tsDeviceId = tsDeviceId;
        m_tsTypeFieldId = tsTypeFieldId;
        m_tsFolderGudRecordId = tsFolderGudRecordId;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
        // Binding order must match the placeholders: device id, then type field id, then folder
        // id, as they appear in every SQL text.
        statement.setLong(1, m_tsDeviceId);
        statement.setLong(2, m_tsTypeFieldId);
        statement.setLong(3, m_tsFolderGudRecordId);
    }

    /**
     * Call execute or executeStatement first, because the iterator is taken from getResults on the
     * first call. With two result rows, the first two calls return them in order and the third
     * returns null.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "select t.ts_gud_record_id,t.ts_mod_time_in_gud,t.ts_mod_time_in_device,m.ts_device_record_id,m.ts_time_sync_in_device,t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_data from @tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_9),@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_folder_gud_record_id=?)and(m.ts_device_record_id is null)and m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id and(t.ts_logical_del=0)");

    /**
     * The DB2 text is also what getSqlString returns for any database not matched by the earlier
     * checks.
     */
    private static final String s_SQLDB2
            = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,"
                    + "M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,"
                    + "T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA "
                    + "FROM ts_record_mapping  M ,ts_gud_timestamp  T "
                    + "WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND"
                    + "(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)"
                    + "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID "
                    + "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";

    /**
     * The text is identical to the DB2 version.
     */
    private static final String s_SQLServer
            = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,"
                    + "M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,"
                    + "T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA "
                    + "FROM ts_record_mapping  M ,ts_gud_timestamp  T "
                    + "WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND"
                    + "(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)"
                    + "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID "
                    + "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";

    /**
     * Each --DERBY-PROPERTIES line comment names the index to use for that table. The \r after
     * each one ends the comment, so the rest of the statement is not swallowed by it.
     */
    private static final String s_SQLCloudscape
            = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,"
                    + "M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,"
                    + "T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA "
                    + "FROM ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_9 \r ,ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r "
                    + "WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND"
                    + "(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)"
                    + "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID "
                    + "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";

    /**
     * The text is identical to the DB2 and SQL Server versions, with no index hints.
     */
    private static final String s_MySQL
            = "SELECT T.TS_GUD_RECORD_ID,T.TS_MOD_TIME_IN_GUD,T.TS_MOD_TIME_IN_DEVICE,"
                    + "M.TS_DEVICE_RECORD_ID,M.TS_TIME_SYNC_IN_DEVICE,T.TS_CACHE1,"
                    + "T.TS_CACHE2,T.TS_CACHE3,T.TS_FOLDER_GUD_RECORD_ID,M.TS_CHANGE_DATA "
                    + "FROM ts_record_mapping  M ,ts_gud_timestamp  T "
                    + "WHERE(M.TS_DEVICE_ID=?)AND(M.TS_TYPE_FIELD_ID=?)AND"
                    + "(M.TS_FOLDER_GUD_RECORD_ID=?)AND(M.TS_DEVICE_RECORD_ID IS NULL)"
                    + "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID "
                    + "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND(T.TS_LOGICAL_DEL=0)";

}
