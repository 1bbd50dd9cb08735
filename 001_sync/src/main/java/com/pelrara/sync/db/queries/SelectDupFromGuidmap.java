/*
 * Reports (TS_ACCOUNT_ID, CAF_GUID) pairs that occur in more than one guidmap row, with each pair
 * returned once as a ResultRow. The static helpers build an instance, execute it with the
 * Configuration auto-commit setting, and hand back the first pair through nextRow or the full list
 * through getResults. The EnterpriseMigration variants wrap the run in a thread default
 * EnterpriseMigrationStatementExecutor.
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

public final class SelectDupFromGuidmap extends AbstractListSelectStatement<SelectDupFromGuidmap.ResultRow> {
    /**
     * Both columns form the group key, so a duplicate is the same GUID under the same account. For
     * example, rows (7,100), (7,100) and (8,100) produce only (7,100). The same GUID under two
     * accounts is not reported.
     */
    private static final String s_SQL = "SELECT TS_ACCOUNT_ID,CAF_GUID FROM guidmap GROUP BY TS_ACCOUNT_ID,CAF_GUID HAVING 1<COUNT(*)";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT TS_ACCOUNT_ID,CAF_GUID from @tab(GUIDMAP)GROUP BY TS_ACCOUNT_ID,CAF_GUID HAVING 1<COUNT(*)");

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Set on the first nextRow call and reused afterwards, so repeated calls advance rather than
     * restart.
     */
    private Iterator<SelectDupFromGuidmap.ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable {
        public long accountId;
        public long cafGuid;

        public String toString() {
            return "accountId=" + this.accountId + "\ncafGuid=" + this.cafGuid;
        }

        /**
         * Copies both longs. The null branch is not expected to run, because the class implements
         * Cloneable.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)this.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Column 1 is the account and column 2 is the GUID, following the SELECT order. Both are read
     * as long, and a NULL becomes 0 under JDBC. A null result set yields null.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        } else {
            rrow.accountId = rs.getLong(1);
            rrow.cafGuid = rs.getLong(2);
            return rrow;
        }
    }

    /**
     * Returns one duplicated pair, or null if guidmap has no duplicates.
     */
    public static SelectDupFromGuidmap.ResultRow getOneRow() throws PersistenceException {
        SelectDupFromGuidmap q = new SelectDupFromGuidmap();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static SelectDupFromGuidmap.ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDupFromGuidmap q = new SelectDupFromGuidmap();

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            // Always runs, so an exception from executeStatement does not leave the migration
            // executer as this thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.nextRow();
    }

    public static SelectDupFromGuidmap.ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();
        // The array is sized from the list, so it is empty, not null, when no duplicates exist.
        return v.toArray(new SelectDupFromGuidmap.ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        SelectDupFromGuidmap q = new SelectDupFromGuidmap();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDupFromGuidmap q = new SelectDupFromGuidmap();

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Returns the next duplicated pair on each call, then null once the results are used up.
     */
    public SelectDupFromGuidmap.ResultRow nextRow() {
        if (this.s_it == null) {
            this.s_it = this.getResults().iterator();
        }

        return !this.s_it.hasNext() ? null : this.s_it.next();
    }
}
