/*
 * Loads every adaptive_filter_sync row of one account, binding the account id to the single
 * placeholder. Each static helper builds a fresh query object, runs it with the auto-commit flag
 * from Configuration, and then returns the whole list, an array copy or just the first row through
 * nextRow. The EnterpriseMigration variants install an EnterpriseMigrationStatementExecutor as the
 * thread's default StatementExecuter for the run and reset it afterwards. nextRow walks the
 * results with an iterator kept on the instance, so it is meant to be called after the statement
 * has been executed.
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
 * Reads the adaptive filter sync states of an account.
 */
public final class AFSAllByAccountId
        extends AbstractListSelectStatement<AFSAllByAccountId.ResultRow> {

    private static final String s_SQL =
            "SELECT TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,"
        + "LAST_UPDATED FROM adaptive_filter_sync WHERE TS_ACCOUNT_ID=?";

    /** the table whose calendar is used for timestamps */
    private static final String tableName =
            SqlCalendarUtils.getTableNameFromSQL(
                "select TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED "
                + "from @tab(ADAPTIVE_FILTER_SYNC)where TS_ACCOUNT_ID=?");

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

        // The account id is not read back, because the query filters on it; the row's accountId
        // stays as the new ResultRow has it.
        rrow.deviceId = rs.getLong(1);
        rrow.pimType = rs.getInt(2);
        rrow.afsState = rs.getInt(3);
        rrow.filterDays = rs.getInt(4);
        // The timestamp is read with the Calendar that SqlCalendarUtils returns for tableName,
        // which it parsed from the @tab(...) form of the query.
        rrow.lastUpdated =
                rs.getTimestamp(5, SqlCalendarUtils
                        .getCalendarInstanceForTable(tableName));

        return rrow;
    }

    // always creates a new handler and just gets the first row
    public static ResultRow getOneRow(long accountId)
            throws PersistenceException {
        final AFSAllByAccountId q = new AFSAllByAccountId(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
            .getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long accountId)
            throws PersistenceException {
        // The executor is swapped before the query runs and reset in the finally block, so the
        // thread gets its normal default back even if executeStatement throws. The first row is
        // then taken from the results held by q.
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        final AFSAllByAccountId q = new AFSAllByAccountId(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(long accountId)
            throws PersistenceException {
        final List<ResultRow> v = getArrayList(accountId);
        // An empty result gives a zero-length array, not null.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId)
            throws PersistenceException {
        final AFSAllByAccountId q = new AFSAllByAccountId(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                .getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(
            new EnterpriseMigrationStatementExecutor());
        final AFSAllByAccountId q = new AFSAllByAccountId(accountId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT
                    .getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    private final long m_accountId;

    public AFSAllByAccountId(long accountId) {
        this.m_accountId = accountId;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
        statement.setLong(1, this.m_accountId);

    }

    private Iterator<ResultRow> s_it = null;

    /**
     * The iterator is created on the first call and reused, so successive calls step through the
     * rows in result order and return null once they run out. For example, with two rows the calls
     * return row 1, then row 2, then null.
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
