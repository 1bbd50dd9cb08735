/*
 * Reads the GUIDNEXT column of the guidnext table and wraps each value in a ResultRow, using query
 * text chosen for the database dialect. Each static helper builds a fresh instance and runs it
 * through executeStatement with the auto-commit flag from Configuration. It then returns either
 * the first row through nextRow or the whole list through getResults. The migration variants
 * install an EnterpriseMigrationStatementExecutor as the thread default only around execution and
 * reset it in a finally block. nextRow walks an iterator taken from getResults on its first call,
 * so it must follow execution.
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
 * Table: GUIDNEXT Exec SQL Like 'select GUIDNEXT from GUIDNEXT '
 */
public final class SelectCafID extends AbstractListSelectStatement<SelectCafID.ResultRow> {
    private static final String s_SQLDB2 = ("SELECT GUIDNEXT FROM guidnext ");
    private static final String s_SQLServer = ("SELECT GUIDNEXT FROM guidnext ");
    /**
     * The Derby hint sits inside an SQL line comment, and the carriage return ends that comment;
     * text placed after the hint on the same line would be ignored by the parser.
     */
    private static final String s_SQLCloudscape = ("SELECT GUIDNEXT FROM guidnext  --DERBY-PROPERTIES index=IDX_GUIDNEXT_1 \r ");
    private static final String s_MySQL = ("SELECT GUIDNEXT FROM guidnext ");

    /**
     * Dialect checks run in a fixed order: SQL Server, then MySQL, then Cloudscape, and any other
     * database falls through to the DB2 text.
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

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select GUIDNEXT from @tab(GUIDNEXT)@derbyindex(IDX_GUIDNEXT_1)");

    /**
     * Per-instance cursor for nextRow; it is created once and never reset, so running the
     * statement again through execute does not restart it.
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
         * Because ResultRow implements Cloneable, clone does not throw here and the null branch is
         * not reached; the copy is shallow.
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
        // The row object is created before the null check; a null ResultSet yields null, otherwise
        // column 1 is read as a long, and a SQL NULL becomes 0 under JDBC getLong.
        final ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.lguid = rs.getLong(1);
        return rrow;
    }

    /**
     * Runs a new query and returns its first row, or null when the table has no rows.
     */
    public static ResultRow getOneRow() throws PersistenceException {
        SelectCafID q = new SelectCafID();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
	/**
	 * Get one row for the Enterprise Migration Tool.
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		// The override is installed before the query object is built, and the reset sits in
		// finally, so a failing executeStatement still restores the thread's default executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCafID q = new SelectCafID();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

    /**
     * Delegates to getArrayList; an empty result gives a zero-length array.
     */
    public static ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        SelectCafID q = new SelectCafID();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs this instance with the configured auto-commit flag; read the rows afterwards with
     * nextRow or getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
	/**
	 * Get array list for the Enterprise Migration Tool.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCafID q = new SelectCafID();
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
     * Hands out rows in result order and returns null once they are used up; with a one-row table
     * the first call gives that row and the second gives null.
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
