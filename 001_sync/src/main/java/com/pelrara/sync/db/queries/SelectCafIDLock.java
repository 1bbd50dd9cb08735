/*
 * Reads GUIDNEXT from the guidnext table with a row-locking select, so the value can be read and
 * then changed in the same transaction without another session changing it in between. The flow
 * matches the plain select. Static helpers build a fresh instance, execute it with the configured
 * auto-commit flag, and return either the first row from nextRow or the full getResults list. The
 * migration variants swap the thread's default executor only around execution. A lock taken by FOR
 * UPDATE or by the update-lock hint lasts until the transaction that took it ends.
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

/**
 *
 * Table: GUIDNEXT Exec SQL Like 'select GUIDNEXT from GUIDNEXT FOR UPDATE'
 */
public final class SelectCafIDLock extends AbstractListSelectStatement<SelectCafIDLock.ResultRow> {
    private static final String s_SQLDB2 = ("SELECT GUIDNEXT FROM guidnext  FOR UPDATE");
    /**
     * SQL Server takes the lock through table hints rather than a FOR UPDATE clause: updlock takes
     * update locks on the rows read, and rowlock keeps them at row granularity.
     */
    private static final String s_SQLServer = ("SELECT GUIDNEXT FROM guidnext with(rowlock, updlock) ");
    private static final String s_SQLCloudscape = ("SELECT GUIDNEXT FROM guidnext  FOR UPDATE");
    private static final String s_MySQL = ("SELECT GUIDNEXT FROM guidnext  FOR UPDATE");

    /**
     * Chooses the text in the order SQL Server, MySQL, Cloudscape, with DB2 as the fallback; every
     * branch except SQL Server yields the same FOR UPDATE statement.
     */
    @Override
    public String getSqlString() {
        if (isSQLServer()) {
            return (s_SQLServer);
        } else if (isMySQL()) {
            return (s_MySQL);
        } else {
            return (isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
        }
    }

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select GUIDNEXT from @tab(GUIDNEXT)@forupdate");

    /**
     * Cursor used by nextRow, built on its first call and never rebuilt for the life of the
     * instance.
     */
    private Iterator<ResultRow> s_it = null;

    /**
    * Bean ResultRow for SELECT result set
    */
    public static final class ResultRow implements Cloneable {

        public long lguid;


        @Override
        public String toString() {
            return ("lguid" + '=' + lguid);
        }

        /**
         * ResultRow implements Cloneable, so the catch is not reached; the result is a
         * field-by-field copy.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException _ex) {
                return null;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
        // A null ResultSet gives null; otherwise the single selected column is read by position 1,
        // and a SQL NULL reads as 0.
        final ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.lguid = rs.getLong(1);
        return rrow;
    }

    /**
     * Returns the first locked row, or null if the table is empty; each call uses its own
     * instance, so row cursors are not shared between callers.
     */
    public static ResultRow getOneRow() throws PersistenceException {
        SelectCafIDLock q = new SelectCafIDLock();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
	/**
	 * Get one row for the Enterprise Migration Tool.
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		// Sets the migration executor as the thread default, then restores the default in finally
		// whether or not execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCafIDLock q = new SelectCafIDLock();
		try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
    public static ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        SelectCafIDLock q = new SelectCafIDLock();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Executes with the auto-commit flag from Configuration; nextRow should be called only after
     * this, since its iterator is taken once.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
	/**
	 * Get array list for the Enterprise Migration Tool.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCafIDLock q = new SelectCafIDLock();
		try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Returns the next row from the cached iterator, or null when none remain; for a single
     * GUIDNEXT row the second call returns null.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        } else {
            return s_it.next();
        }
    }

}
