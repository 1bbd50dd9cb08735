/*
 * Reads TS_LAST_SYNC_TIME from ts_sync_timestamp_folder for one account id and one type field id.
 * The overridden getSqlString, setParameters and buildResultRowObject supply three things: the SQL
 * text for the current database kind, the binding of the two ids, and the mapping of each result
 * row into a ResultRow. Callers can use a static helper, which builds a query, runs
 * executeStatement and returns the first row, an array or a list. They can also construct an
 * instance, call execute, and then pull rows one at a time with nextRow. The EnterpriseMigration
 * helpers do the same run, with a thread default statement executer set before it and reset after
 * it.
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

public final class SelectSyncTimestampFolder extends AbstractListSelectStatement<SelectSyncTimestampFolder.ResultRow>
{


    
    /**
     * The four texts differ only in the Derby hint. Each puts the account id at placeholder 1 and
     * the type field id at placeholder 2, the order setParameters relies on. In the Cloudscape
     * text the \r ends the -- comment that carries the hint, so the WHERE clause after it is still
     * read as SQL.
     */
    private static final String s_SQLDB2 = "SELECT TS_LAST_SYNC_TIME FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?";
    private static final String s_SQLServer = "SELECT TS_LAST_SYNC_TIME FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?";
    // Derby optimizer override: forces use of the PK_TST_F2 constraint for this query.
    private static final String s_SQLCloudscape = "SELECT TS_LAST_SYNC_TIME FROM ts_sync_timestamp_folder  --DERBY-PROPERTIES constraint=PK_TST_F2 \r WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?";
    private static final String s_MySQL = "SELECT TS_LAST_SYNC_TIME FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_last_sync_time from @tab(ts_sync_timestamp_folder)@derbyconstraint(PK_TST_F2)where ts_account_id=? and ts_type_field_id=?");

    
    @Override
	public String getSqlString()
    {
    	// Checked in the order SQL Server, MySQL, Cloudscape; any other database falls through to
    	// the DB2 text.
    	if(isSQLServer())
    	{
    		return s_SQLServer;
    	}
    	else if (isMySQL())
    	{
    		return s_MySQL;
    	}
    	else if (isCloudscape())
    	{
    		return s_SQLCloudscape;
    	}
    	else 
    	{
    		return s_SQLDB2;
    	}
    }

    

    /**
     * Cursor used by nextRow, null until its first call; it is an instance field, so each query
     * object walks its own rows from the start.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * Both ids are fixed at construction and bound into the statement by setParameters.
     */
    private final long m_accountid;
    private final long m_type;

    /**
     * One result row, holding only the sync time read from column 1.
     */
    public static final class ResultRow implements Cloneable
    {
        
        public long tsLastSyncTime;
        
        

        /**
         * Returns a String of the attribute values, separated by newlines
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("tsLastSyncTime=").append(tsLastSyncTime);
            return sb.toString();
        }


        /**
         * Retuns a copy of this ResultRow object
         */        
        public ResultRow copy()
        {
            try
            {
                // Object.clone makes a shallow field copy; ResultRow implements Cloneable, so
                // clone does not throw and the null branch below is not reached.
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }


    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;
        // TS_LAST_SYNC_TIME is the only selected column; getLong gives 0 when the stored value is
        // SQL NULL.
        rrow.tsLastSyncTime = rs.getLong(1);
        return rrow;
    }

    public static ResultRow getOneRow(long accountid,long type) throws PersistenceException
    {
        
         // Only the first row is returned; with no matching row nextRow gives null, so callers
         // must check for it.
         SelectSyncTimestampFolder q = new SelectSyncTimestampFolder(accountid,type);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
         return q.nextRow();
    }
    
    /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static ResultRow getOneRowEnterpriseMigration(long accountid,
			long type) throws PersistenceException {

		// Set before the query is built and run, and reset in the finally block so it is cleared
		// from the thread even when executeStatement throws.
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		SelectSyncTimestampFolder q = new SelectSyncTimestampFolder(accountid,
				type);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.nextRow();
	}


    public static ResultRow[] getArray(long accountid,long type) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(accountid,type);
        // When no row matches, the list is empty and this yields a zero-length array.
        return (ResultRow[])v.toArray(new ResultRow[v.size()] );
    }

    public static List<ResultRow> getArrayList(long accountid,long type) throws PersistenceException
    {
        
         SelectSyncTimestampFolder q = new SelectSyncTimestampFolder(accountid,type);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
         return q.getResults();
    }
    
    /**
     * execute the query.
     */
    public void execute() throws PersistenceException
    {
        // Runs the query without returning rows; read them afterwards with nextRow or getResults.
        executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

        /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(
			long accountid, long type) throws PersistenceException {

		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		SelectSyncTimestampFolder q = new SelectSyncTimestampFolder(accountid,	type);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

    public SelectSyncTimestampFolder(long accountid,long type)
    {
        
        m_accountid = accountid;
        m_type = type;
        
    }

    /**
     * 1: Account_ID
     * 2: Type
     */    
    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        
        // Index 1 is TS_ACCOUNT_ID and index 2 is TS_TYPE_FIELD_ID, matching the placeholder order
        // in every SQL text; swapping them would filter on the wrong columns.
        statement.setLong(1,m_accountid);
        statement.setLong(2,m_type);
        
    }

    public ResultRow nextRow()
    {
        // The iterator is made on the first call and kept, so calls step through the rows: with
        // two rows they return the first, then the second, then null on every later call.
        if (s_it == null)
            s_it = getResults().iterator();
            
        if (! s_it.hasNext())
        {
            return null;
        }    
        else
        {
           return (ResultRow)s_it.next();
        }
    }

}
