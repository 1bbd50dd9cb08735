/*
 * Reads the SERVERDEFRAG column of every row in the dbmaintenance table into single-field
 * ResultRow objects. Static helpers build a new query per call and run executeStatement with the
 * configured auto-commit flag and true as the second argument, where the security-record queries
 * pass false. Results come back as the full list, an array of it, or the first row through
 * nextRow. The EnterpriseMigration variants set an EnterpriseMigrationStatementExecutor as the
 * thread default around execution and reset it in finally.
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

public final class SelectServerDefrag
    extends AbstractListSelectStatement<SelectServerDefrag.ResultRow>
{
    // *******************************************************
    // BEGIN code for representing database result set table
    // *******************************************************

    public static final class ResultRow
        implements Cloneable
    {
        public String serverDefrag;

        @Override
		public String toString()
        {
            // A null value prints as text, e.g. serverDefrag=null.
            return "serverDefrag" + '=' + String.valueOf(serverDefrag);
        }

        // Implement a shallow clone
        public ResultRow copy()
        {
            try
            {
                // The class implements Cloneable, so Object.clone succeeds here and the catch
                // branch does not return null in practice. The copy shares the same String
                // reference, which is harmless because Strings are immutable.
                return (ResultRow) clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }


    // *******************************************************
    // END code for representing database result set table
    // *******************************************************

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
        	return null;
        // Index 1 is the single column selected by s_SQL.
        rrow.serverDefrag = rs.getString(1);
        return rrow;
    }

    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectServerDefrag q = new SelectServerDefrag();
        // Returns only the first row, or null when dbmaintenance is empty.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        // The thread default is restored in finally even if execution fails, and nextRow reads the
        // results after that reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectServerDefrag q = new SelectServerDefrag();
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.nextRow();
    }

    public static ResultRow[] getArray()
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        // An empty table becomes a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectServerDefrag q = new SelectServerDefrag();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectServerDefrag q = new SelectServerDefrag();
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.getResults();
    }

    /**
     * Set the parameters of the prepared statement.
     *
     * @param statement the statement to set parameters on.
     * @throws SQLException on JDBC Error
     */
    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
    }

    // for iterator
    private Iterator<ResultRow> s_it = null;

    /**
     * Rows are handed out one per call from an iterator over getResults that is made lazily and
     * kept per instance. Null signals that no rows remain.
     */
    public ResultRow nextRow()
    {
        if (s_it == null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;

        return s_it.next();
    }


    private static final String s_SQL = "SELECT SERVERDEFRAG"
    	+ " FROM dbmaintenance ";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    "SELECT SERVERDEFRAG FROM @tab(DBMAINTENANCE)");

}
