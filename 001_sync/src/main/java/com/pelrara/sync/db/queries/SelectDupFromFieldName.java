/*
 * Finds field names that appear more than once in ts_field_name, returning one ResultRow per
 * duplicated name. The static helpers build an instance, run it with the auto-commit setting from
 * Configuration, and return the first name through nextRow or all of them through getResults. The
 * EnterpriseMigration variants run under an EnterpriseMigrationStatementExecutor set as the
 * thread's default executer.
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

public final class SelectDupFromFieldName extends AbstractListSelectStatement<SelectDupFromFieldName.ResultRow> {
    /**
     * Grouping by name and keeping groups with a count above 1 yields each repeated name once. For
     * example, if "subject" is stored three times and "body" once, the result is the single row
     * "subject".
     */
    private static final String s_SQL = "SELECT TS_FIELD_NAME FROM ts_field_name GROUP BY TS_FIELD_NAME HAVING 1<COUNT(*)";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT TS_FIELD_NAME from @tab(TS_FIELD_NAME)GROUP BY TS_FIELD_NAME HAVING 1<COUNT(*)");

    public String getSqlString() {
        return s_SQL;
    }

    private Iterator<SelectDupFromFieldName.ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable {
        public String fieldName;

        public String toString() {
            return "fieldName=" + this.fieldName;
        }

        /**
         * Shallow copy sharing the fieldName reference. Because the class is Cloneable, the null
         * return is not expected.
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
     * Reads column 1, the only selected column. A null result set returns null.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        } else {
            rrow.fieldName = rs.getString(1);
            return rrow;
        }
    }

    /**
     * Returns one duplicated name, or null when all names are distinct. The order is not fixed,
     * since the query has no ORDER BY.
     */
    public static SelectDupFromFieldName.ResultRow getOneRow() throws PersistenceException {
        SelectDupFromFieldName q = new SelectDupFromFieldName();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static SelectDupFromFieldName.ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDupFromFieldName q = new SelectDupFromFieldName();

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            // Runs even on failure, so the migration executer does not remain the thread default
            // after this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.nextRow();
    }

    public static SelectDupFromFieldName.ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray(new SelectDupFromFieldName.ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        SelectDupFromFieldName q = new SelectDupFromFieldName();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDupFromFieldName q = new SelectDupFromFieldName();

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    /**
     * The query takes no placeholders, so nothing is bound.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Each call yields the next duplicated name from one shared iterator, and null after the last.
     */
    public SelectDupFromFieldName.ResultRow nextRow() {
        if (this.s_it == null) {
            this.s_it = this.getResults().iterator();
        }

        return !this.s_it.hasNext() ? null : this.s_it.next();
    }
}
