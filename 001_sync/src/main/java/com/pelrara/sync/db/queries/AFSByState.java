/*
 * Lists the adaptive_filter_sync entries in one AFS state, ordered by LAST_UPDATED ascending so
 * that the earliest-updated entry comes first. The state is the only parameter. The static helpers
 * build one query object per call, run it with the configured auto-commit flag, and return a list,
 * an array or the first row. The EnterpriseMigration variants run the query through an
 * EnterpriseMigrationStatementExecutor set as the thread default and reset afterwards. nextRow
 * hands out the executed rows one at a time from an iterator kept on the instance.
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
 * Reads the adaptive filter sync entries in a given state, least
 * recently updated first.
 */
public final class AFSByState
        extends AbstractListSelectStatement<AFSByState.ResultRow> {

    public AFSByState(int afsState) {
        this.m_afsState = afsState;
    }

    private static final String s_SQL =
            "SELECT TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,FILTER_DAYS,LAST_UPDATED "
        + "FROM adaptive_filter_sync WHERE AFS_STATE=? ORDER BY LAST_UPDATED ASC";

    /** the table whose calendar is used for timestamps */
    private static final String tableName =
            SqlCalendarUtils.getTableNameFromSQL(
                "select TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,FILTER_DAYS,LAST_UPDATED "
                + "from @tab(ADAPTIVE_FILTER_SYNC)where AFS_STATE=? ORDER BY LAST_UPDATED ASC");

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


        // AFS_STATE is not selected, so afsState is not set here; every row matches the state the
        // query was built with.
        rrow.accountId = rs.getLong(1);
        rrow.deviceId = rs.getLong(2);
        rrow.pimType = rs.getInt(3);
        rrow.filterDays = rs.getInt(4);
        // The timestamp is read with the table's Calendar from SqlCalendarUtils, keyed by
        // tableName.
        rrow.lastUpdated = rs.getTimestamp(5,
                SqlCalendarUtils.getCalendarInstanceForTable(tableName));

        return rrow;
    }

    // always creates a new handler and just gets the first row
    public static ResultRow getOneRow(int  afsState) throws PersistenceException {
        final AFSByState q = new AFSByState(afsState);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
            .getBoolean(), false);
        // Because of the ascending ORDER BY, this is the entry with the earliest LAST_UPDATED in
        // that state, or null if no entry has the state.
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(int afsState) throws PersistenceException {
        // The thread default is reset in finally, so later statements on this thread do not keep
        // using the migration executor even if the run fails.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        final AFSByState q = new AFSByState(afsState);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(int afsState) throws PersistenceException {
        final List<ResultRow> v = getArrayList(afsState);
        // No matching rows gives a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(int afsState) throws PersistenceException {
        final AFSByState q = new AFSByState(afsState);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                .getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(int afsState) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        final AFSByState q = new AFSByState(afsState);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    private final int m_afsState;

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
        statement.setInt(1, this.m_afsState);
    }

    private Iterator<ResultRow> s_it = null;

    /**
     * The first call wraps getResults() in an iterator. Later calls advance the same iterator and
     * return null at the end, so the rows come in LAST_UPDATED order.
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
