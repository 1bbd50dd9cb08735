/*
 * Lists every stored last sync time for one account, one row per TS_TYPE_FIELD_ID, from
 * ts_sync_timestamp_folder. getSqlString picks the SQL text for the database kind, setParameters
 * binds the single account id, and buildResultRowObject copies the time and the type field id into
 * each ResultRow. Static helpers construct a query, run executeStatement and return the first row,
 * an array or a list. Alternatively, an instance can be run with execute and read with nextRow.
 * The EnterpriseMigration helpers run the same query with a thread default statement executer,
 * which is reset in a finally block.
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

public final class SelectSyncTimestampFolderAllTypes extends AbstractListSelectStatement<SelectSyncTimestampFolderAllTypes.ResultRow>
{


    
    /**
     * All four texts select the time first and the type field id second, the column positions
     * buildResultRowObject reads. The Cloudscape text alone adds a Derby hint, ended by \r so the
     * WHERE clause stays live.
     */
    private static final String s_SQLDB2 = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";
    private static final String s_SQLServer = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";
    // Derby optimizer override: forces use of the PK_TST_F2 constraint for this query.
    private static final String s_SQLCloudscape = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID FROM ts_sync_timestamp_folder  --DERBY-PROPERTIES constraint=PK_TST_F2 \r WHERE TS_ACCOUNT_ID=?";
    private static final String s_MySQL = "SELECT TS_LAST_SYNC_TIME,TS_TYPE_FIELD_ID FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_last_sync_time,ts_type_field_id from @tab(ts_sync_timestamp_folder)@derbyconstraint(PK_TST_F2)where ts_account_id=?");

    
    @Override
	public String getSqlString()
    {
    	// SQL Server, then MySQL, then Cloudscape are tested; anything else gets the DB2 text.
    	if(isSQLServer())
    	{
    		return s_SQLServer;
    	}
    	else if (isMySQL())
    	{
    		return s_MySQL;
    	}
    	else if(isCloudscape())
    	{
    		return s_SQLCloudscape;
    	}
    	else
    	{
    		return s_SQLDB2;
    	}
    }
    
    


    

    /**
     * Per-instance cursor for nextRow, left null until first use.
     */
    private Iterator<ResultRow> s_it = null;
    private final long m_accountid;

    /**
     * One row per type field id of the account: the sync time and the type it belongs to.
     */
    public static final class ResultRow implements Cloneable
    {
        
        public long tsLastSyncTime;
        
        
        public long type;
        

        /**
         * Returns a String of the attribute values, separated by newlines
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("tsLastSyncTime=").append(tsLastSyncTime);
            
            sb.append("\ntype=").append(type);
            
            return sb.toString();
        }


        /**
         * Retuns a copy of this ResultRow object
         */        
        public ResultRow copy()
        {
            try
            {
                // A shallow copy of two long fields; with Cloneable implemented, the null return
                // is not reached.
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
        // Column 1 is TS_LAST_SYNC_TIME and column 2 is TS_TYPE_FIELD_ID; a NULL in either reads
        // as 0.
        rrow.tsLastSyncTime = rs.getLong(1);
        rrow.type = rs.getLong(2);
        return rrow;
    }

    public static ResultRow getOneRow(long accountid) throws PersistenceException
    {
        
         // An account can have several type rows, but only one is returned here: whichever the
         // database yields first, since the SQL has no ORDER BY. It is null when the account has
         // none.
         SelectSyncTimestampFolderAllTypes q = new SelectSyncTimestampFolderAllTypes(accountid);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
         return q.nextRow();
    }
    
    /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static ResultRow getOneRowEnterpriseMigration(long accountid) throws PersistenceException {

		// The executer applies to the current thread; the finally below removes it even if the
		// statement fails, so later queries on this thread are not run through it.
		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		SelectSyncTimestampFolderAllTypes q = new SelectSyncTimestampFolderAllTypes(accountid);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.nextRow();
	}


    public static ResultRow[] getArray(long accountid) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(accountid);
        // Copies the list in its returned order; no matching row gives a zero-length array.
        return (ResultRow[])v.toArray(new ResultRow[v.size()] );
    }

    public static List<ResultRow> getArrayList(long accountid) throws PersistenceException
    {
        
         SelectSyncTimestampFolderAllTypes q = new SelectSyncTimestampFolderAllTypes(accountid);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
         // Every type row for the account, in the order the database returns them.
         return q.getResults();
    }
    
    /**
     * execute the query.
     */
    public void execute() throws PersistenceException
    {
        // Executes only; rows are then read through nextRow or getResults.
        executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

        /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(
			long accountid) throws PersistenceException {

		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		SelectSyncTimestampFolderAllTypes q = new SelectSyncTimestampFolderAllTypes(accountid);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

    public SelectSyncTimestampFolderAllTypes(long accountid)
    {
        
        m_accountid = accountid;
        
    }

    /**
     * 1: Account_ID
     */    
    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        
        // The single placeholder is TS_ACCOUNT_ID, so all type field ids of the account match.
        statement.setLong(1,m_accountid);
        
    }

    public ResultRow nextRow()
    {
        // Lazily built on the first call; each later call advances it. For example, three rows
        // give three results, then null from the fourth call onward.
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
