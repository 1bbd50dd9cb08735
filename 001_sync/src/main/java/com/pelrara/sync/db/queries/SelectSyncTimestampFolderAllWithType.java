/*
 * Lists, for one TS_TYPE_FIELD_ID, every account's row in ts_sync_timestamp_folder with its last
 * sync time and TS_LAST_SYNC_TIME_HR. getSqlString chooses the text per database kind and
 * setParameters binds the type field id. buildResultRowObject reads columns by position into a
 * ResultRow of three longs. The static helpers build and execute a query and return its first row,
 * an array or a list. An instance can instead be run with execute and then read with nextRow. The
 * EnterpriseMigration helpers do the same run while a thread default statement executer is in
 * place, resetting it in a finally block.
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

public final class SelectSyncTimestampFolderAllWithType extends AbstractListSelectStatement<SelectSyncTimestampFolderAllWithType.ResultRow>
{


    
    /**
     * Each text selects four columns, with TS_LAST_SYNC_TIME at both positions 1 and 3, so
     * buildResultRowObject reads positions 1, 2 and 4. The Cloudscape text adds a Derby hint,
     * closed by \r so the WHERE clause is not commented out.
     */
    private static final String s_SQLDB2 = "SELECT TS_LAST_SYNC_TIME,TS_ACCOUNT_ID,TS_LAST_SYNC_TIME,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder WHERE TS_TYPE_FIELD_ID=?";
	private static final String s_SQLServer = "SELECT TS_LAST_SYNC_TIME,TS_ACCOUNT_ID,TS_LAST_SYNC_TIME,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder WHERE TS_TYPE_FIELD_ID=?";
	// Derby optimizer override: forces use of the PK_TST_F2 constraint for this query.
	private static final String s_SQLCloudscape = "SELECT TS_LAST_SYNC_TIME,TS_ACCOUNT_ID,TS_LAST_SYNC_TIME,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder  --DERBY-PROPERTIES constraint=PK_TST_F2 \r WHERE TS_TYPE_FIELD_ID=?";
	private static final String s_MySQL = "SELECT TS_LAST_SYNC_TIME,TS_ACCOUNT_ID,TS_LAST_SYNC_TIME,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder WHERE TS_TYPE_FIELD_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_last_sync_time,ts_account_id,ts_last_sync_time,ts_last_sync_time_hr from @tab(ts_sync_timestamp_folder)@derbyconstraint(PK_TST_F2)where ts_type_field_id=?");

    
	/** Get the SQL text */
	@Override
	public String getSqlString()
	{
		// The tests run in the order SQL Server, MySQL, Cloudscape; every other database falls
		// back to the DB2 text.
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
     * Walks getResults for nextRow, starting at the first row the first time nextRow is called on
     * this instance.
     */
    private Iterator<ResultRow> s_it = null;
    /**
     * The only filter: rows of every account that carry this type field id are returned.
     */
    private final long m_ts_type_field_id;

    /**
     * One account's entry for the queried type: sync time, account id and the _HR time.
     */
    public static final class ResultRow implements Cloneable
    {
        
        public long tsLastSyncTime;
        
        
        public long accountId;
        
        
        public long tsLastSyncTimeHr;
        

        /**
         * Returns a String of the attribute values, separated by newlines
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("tsLastSyncTime=").append(tsLastSyncTime);
            
            sb.append("\naccountId=").append(accountId);
            
            sb.append("\ntsLastSyncTimeHr=").append(tsLastSyncTimeHr);
            
            return sb.toString();
        }


        /**
         * Retuns a copy of this ResultRow object
         */        
        public ResultRow copy()
        {
            try
            {
                // Copies all three long fields; because the class implements Cloneable, the catch
                // returning null is not reached.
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
        // Column 1 is TS_LAST_SYNC_TIME and column 2 is TS_ACCOUNT_ID; getLong turns SQL NULL into
        // 0 for each.
        rrow.tsLastSyncTime = rs.getLong(1);
        rrow.accountId = rs.getLong(2);
        // column 4 is TS_LAST_SYNC_TIME_HR; column 3 repeats TS_LAST_SYNC_TIME
        rrow.tsLastSyncTimeHr = rs.getLong(4);
        return rrow;
    }

    public static ResultRow getOneRow(long ts_type_field_id) throws PersistenceException
    {
        
         // Many accounts can share a type, but only one row is returned: whichever the database
         // sends first, as the SQL has no ORDER BY. It is null when no account has this type.
         SelectSyncTimestampFolderAllWithType q = new SelectSyncTimestampFolderAllWithType(ts_type_field_id);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
         return q.nextRow();
    }
    
    /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static ResultRow getOneRowEnterpriseMigration(long ts_type_field_id)
            throws PersistenceException
	{

		// Installed on the current thread before the query object is built; the finally below
		// removes it whether or not executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(
		                new EnterpriseMigrationStatementExecutor());

		SelectSyncTimestampFolderAllWithType q =
		                new SelectSyncTimestampFolderAllWithType(ts_type_field_id);

		try
        {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally
        {
			StatementExecuter.resetThreadDefaultStatementExecuter();
        }

		// Reads the first row after the executer has already been reset.
		return q.nextRow();
    }


    public static ResultRow[] getArray(long ts_type_field_id) throws PersistenceException
    {
        List<ResultRow> v = getArrayList(ts_type_field_id);
        // The array keeps the list's order; an empty result gives a zero-length array.
        return (ResultRow[])v.toArray(new ResultRow[v.size()] );
    }

    public static List<ResultRow> getArrayList(long ts_type_field_id) throws PersistenceException
    {
        
         SelectSyncTimestampFolderAllWithType q = new SelectSyncTimestampFolderAllWithType(ts_type_field_id);
         q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
         // One entry per account holding this type field id.
         return q.getResults();
    }
    
    /**
     * execute the query.
     */
    public void execute() throws PersistenceException
    {
        // Runs the statement; the rows are then read through nextRow or getResults.
        executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

        /**
	 * Runs the query with the enterprise migration statement executer.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(
			long ts_type_field_id) throws PersistenceException {

		StatementExecuter
				.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		
		SelectSyncTimestampFolderAllWithType q = new SelectSyncTimestampFolderAllWithType(ts_type_field_id);

		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

    public SelectSyncTimestampFolderAllWithType(long ts_type_field_id)
    {
        
        m_ts_type_field_id = ts_type_field_id;
        
    }

    /**
     * 1: TS_TYPE_FIELD_ID
     */    
    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        
        // Placeholder 1 in every SQL text is TS_TYPE_FIELD_ID, the only bound value.
        statement.setLong(1,m_ts_type_field_id);
        
    }

    public ResultRow nextRow()
    {
        // Created once and then advanced: with rows A and B, successive calls give A, B, null,
        // null.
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
