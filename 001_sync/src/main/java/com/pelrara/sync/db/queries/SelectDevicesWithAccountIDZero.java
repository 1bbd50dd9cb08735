/*
 * Reads every device row whose ACCOUNT_ID is 0, returning the device id, user name, wipe flag and
 * deletion state as ResultRow objects. Each static helper builds a fresh instance, runs it with
 * the auto-commit setting from Configuration, then returns either the first row through nextRow or
 * the whole list from getResults. The EnterpriseMigration variants install an
 * EnterpriseMigrationStatementExecutor as the thread's default executer around the run.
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

public final class SelectDevicesWithAccountIDZero extends AbstractListSelectStatement<SelectDevicesWithAccountIDZero.ResultRow> {
    private static final String s_SQL = "SELECT DEVICEID,USERNAME,WIPEREQUESTED,DELETION_STATE FROM device WHERE ACCOUNT_ID=0";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT deviceid,username,wiperequested,DELETION_STATE FROM @tab(DEVICE)WHERE account_id=0");

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Created on the first nextRow call and kept, so later calls continue through the same
     * results.
     */
    private Iterator<SelectDevicesWithAccountIDZero.ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable {
        public String device_id;
        public String user_name;
        public String wipe_requested;
        public int deletion_state;

        public String toString() {
            return "device_id=" + this.device_id + "\nuser_name=" + this.user_name + "\nwipe_requested=" + this.wipe_requested + "\ndeletion_state=" + this.deletion_state;
        }

        /**
         * Shallow copy: the String references are shared. The class is Cloneable, so the null
         * branch is not expected to run.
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
     * Columns are read by position, so indices 1 to 4 must follow the SELECT list order in s_SQL.
     * A null result set yields null.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        } else {
            rrow.device_id = rs.getString(1);
            rrow.user_name = rs.getString(2);
            rrow.wipe_requested = rs.getString(3);
            // Under JDBC, a SQL NULL here reads as 0, the same as a stored 0.
            rrow.deletion_state = rs.getInt(4);
            return rrow;
        }
    }

    /**
     * Returns the first matching row, or null when no device has account 0.
     */
    public static SelectDevicesWithAccountIDZero.ResultRow getOneRow() throws PersistenceException {
        SelectDevicesWithAccountIDZero q = new SelectDevicesWithAccountIDZero();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }

    public static SelectDevicesWithAccountIDZero.ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDevicesWithAccountIDZero q = new SelectDevicesWithAccountIDZero();

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            // Runs even when executeStatement throws, so the migration executer never stays as
            // this thread's default. Rows are read only after it is removed.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.nextRow();
    }

    public static SelectDevicesWithAccountIDZero.ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();
        // An empty result gives an empty array, not null.
        return v.toArray(new SelectDevicesWithAccountIDZero.ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        SelectDevicesWithAccountIDZero q = new SelectDevicesWithAccountIDZero();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDevicesWithAccountIDZero q = new SelectDevicesWithAccountIDZero();

        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Returns one row per call and null once they run out: with three rows, the fourth and later
     * calls return null.
     */
    public SelectDevicesWithAccountIDZero.ResultRow nextRow() {
        if (this.s_it == null) {
            this.s_it = this.getResults().iterator();
        }

        return !this.s_it.hasNext() ? null : this.s_it.next();
    }
}
