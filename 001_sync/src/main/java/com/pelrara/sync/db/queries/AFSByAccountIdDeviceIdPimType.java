/*
 * Reads the AFS state, filter days and last update time for one account, device and PIM type,
 * binding those three values to the query placeholders in that order. Each static helper creates
 * its own query object and runs it with the configured auto-commit flag; the list, array and
 * first-row helpers differ only in how they return the results. The EnterpriseMigration forms run
 * the same query through an EnterpriseMigrationStatementExecutor that is the thread default for
 * just that call. nextRow steps through the executed results with an iterator stored on the
 * instance.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSInfo;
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

/**
 * Reads the adaptive filter sync state of an account for one device
 * and PIM type.
 */
public final class AFSByAccountIdDeviceIdPimType
        extends AbstractListSelectStatement<AFSByAccountIdDeviceIdPimType.ResultRow> {

    public AFSByAccountIdDeviceIdPimType(long accountId, long deviceId,
            int pimType) {
        this.m_accountId = accountId;
        this.m_deviceId = deviceId;
        this.m_pimType = pimType;
    }

    private static final String s_SQL =
            "SELECT AFS_STATE,FILTER_DAYS,LAST_UPDATED FROM adaptive_filter_sync "
        + "WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND PIM_TYPE=?";

    /** the table whose calendar is used for timestamps */
    private static final String tableName =
            SqlCalendarUtils.getTableNameFromSQL(
                "select AFS_STATE,FILTER_DAYS,LAST_UPDATED from @tab(ADAPTIVE_FILTER_SYNC)"
                + "where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? and PIM_TYPE=?");

    @Override public String getSqlString() { return s_SQL; }

    public static final class ResultRow extends AFSInfo {

    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs)
        throws SQLException {

        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }

        // Only the three selected columns are filled in; account, device and PIM type are the
        // query's inputs and are not copied into the row.
        rrow.afsState = rs.getInt(1);
        rrow.filterDays = rs.getInt(2);
        // The Calendar comes from SqlCalendarUtils for tableName, so LAST_UPDATED is read the way
        // that table's timestamps are stored.
        rrow.lastUpdated =
                rs.getTimestamp(3, SqlCalendarUtils
                        .getCalendarInstanceForTable(tableName));

        return rrow;
    }

    // always creates a new handler and just gets the first row
    public static ResultRow getOneRow(long accountId, long deviceId, int pimType)
            throws PersistenceException {
        final AFSByAccountIdDeviceIdPimType q =
            new AFSByAccountIdDeviceIdPimType(accountId, deviceId, pimType);
        // However many rows match, only the first is returned, and null when none match.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
            .getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long accountId, long deviceId, int pimType)
            throws PersistenceException {
        // The swap happens before the try, so the finally only ever undoes a swap that did happen.
        // Resetting there keeps a failed run from leaving the migration executor as this thread's
        // default.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        final AFSByAccountIdDeviceIdPimType q =
            new AFSByAccountIdDeviceIdPimType(accountId, deviceId, pimType);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(long accountId, long deviceId, int pimType)
            throws PersistenceException {
        final List<ResultRow> v = getArrayList(accountId, deviceId, pimType);
        // An empty result gives a zero-length array rather than null.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId, long deviceId, int pimType)
            throws PersistenceException {
        final AFSByAccountIdDeviceIdPimType q =
            new AFSByAccountIdDeviceIdPimType(accountId, deviceId, pimType);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                .getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId, long deviceId, int pimType)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        final AFSByAccountIdDeviceIdPimType q =
            new AFSByAccountIdDeviceIdPimType(accountId, deviceId, pimType);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    private final long m_accountId;

    private final long m_deviceId;

    private final int m_pimType;

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
        // The indexes follow the order of the placeholders in s_SQL: account, then device, then
        // PIM type. If the WHERE clause is reordered, these must be reordered with it.
        statement.setLong(1, this.m_accountId);
        statement.setLong(2, this.m_deviceId);
        statement.setInt(3, this.m_pimType);

    }

    private Iterator<ResultRow> s_it = null;

    /**
     * The iterator is made once on the first call. Each later call continues from the row after
     * the last one returned and gives null once the rows are used up, so a second pass needs a new
     * query object.
     */
    public ResultRow nextRow() {
        if (this.s_it == null) {
            this.s_it = getResults().iterator();
        }
        if (!this.s_it.hasNext()) {
            return null;
        } else {
            return this.s_it.next();
        }
    }

}
