/*
 * Counts every row of the invitee_status table and returns the total as a one-field ResultRow.
 * Each static helper builds a fresh query, runs it through executeStatement with the configured
 * auto-commit flag, and then reads the rows either one at a time through nextRow or as a whole
 * list through getResults. The EnterpriseMigration variants first install a different default
 * statement executer for the calling thread and restore the previous default afterwards.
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

public final class CountAllInviteeStatus
    extends AbstractListSelectStatement<CountAllInviteeStatus.ResultRow>
{
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * There is no WHERE clause and no bind marker, so COUNT(*) yields exactly one row, for example
	 * count=0 for an empty table.
	 */
	private static final String s_SQL
            = "SELECT COUNT(*)FROM invitee_status ";
    private static final String tableName
            = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(INVITEE_STATUS)");

    /**
     * Holds one row of the count result; implementing Cloneable lets copy use Object.clone for a
     * field-by-field copy of the single int.
     */
    public static final class ResultRow
        implements Cloneable
    {
        public int count;
        public String toString()
        {
            return
                "count=" + count;
        }

        public ResultRow copy()
        {
            try
            {
                return (ResultRow) clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    /**
     * Reads column 1 as an int; under JDBC a SQL NULL in that column would read as 0.
     */
    protected ResultRow buildResultRowObject(ResultSet rs)
        throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;
        rrow.count = rs.getInt(1);
        return rrow;
    }

    /**
     * Iterator over this instance's results, created lazily by the first nextRow call and advanced
     * by each later call.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    /**
     * Returns the single count row, or null if execution produced no rows.
     */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        CountAllInviteeStatus q = new CountAllInviteeStatus();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
       	// The executer is set before the query is built and run, and it is reset in finally so
       	// that an exception from executeStatement cannot leave it as this thread's default for
       	// later statements.
       	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      	CountAllInviteeStatus q = new CountAllInviteeStatus();
       	try
        {
           	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Copies the list from getArrayList into an array of exactly its size, which is one element
     * for this count.
     */
    public static ResultRow[] getArray()
        throws PersistenceException
    {
        java.util.List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList()
        throws PersistenceException

    {
    	CountAllInviteeStatus q = new CountAllInviteeStatus();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs this instance in place so that the caller can then call nextRow or getResults on it.
     */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    public static java.util.List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	CountAllInviteeStatus q = new CountAllInviteeStatus();
       	try
        {
	    	q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
           	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    	return q.getResults();
    }

    /**
     * Nothing to bind because the SQL has no placeholders.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * For this query the first call returns the count row and the second call returns null.
     */
    public ResultRow nextRow()
    {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        
        if (!s_it.hasNext())
            return null;
        return s_it.next();
    }
}
