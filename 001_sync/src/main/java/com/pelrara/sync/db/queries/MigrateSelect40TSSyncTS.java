/*
 * Reads up to 20 rows of device sync data (device id, name, description, GUD sync time and sync
 * count) for one account from TS_SYNC_TIMESTAMP. An instance binds the account id,
 * executeStatement runs the query, and buildResultRowObject turns each database row into a
 * ResultRow. Callers then take the rows as a list from getResults, as an array, or one at a time
 * through nextRow, which walks a cursor over getResults. The enterprise-migration variants install
 * a migration statement executor as the thread default for the query only and reset it in finally
 * before the rows are read.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

final public class MigrateSelect40TSSyncTS extends AbstractListSelectStatement<MigrateSelect40TSSyncTS.ResultRow>
{
	/**
	 * FETCH FIRST 20 ROWS ONLY caps the result, so getArrayList and getArray return at most 20
	 * rows even when the account has more devices. With no ORDER BY, the database decides which 20
	 * come back.
	 */
	private final static String s_SQL =
		"SELECT TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=? FETCH FIRST 20 ROWS ONLY";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT from @tab(TS_SYNC_TIMESTAMP)where ts_account_id=? fetch first 20 rows only");

	public static final class ResultRow implements Cloneable
	{
   	   public long	devId;
	   public   String	deviceName;
	   public   String	devDesc;
	   public long	syncInGud;
	   public long	syncCount;

		public String toString() 
	   {
		   return "devId=" + devId + "\ndeviceName=" + deviceName + "\ndevDesc=" + devDesc + "\nsyncInGud="
				   + syncInGud + "\nsyncCount=" + syncCount;
	   }

		/**
		 * Object.clone copies the fields one by one, and the strings are immutable, so the copy
		 * does not change when the original does. The class implements Cloneable, so the catch
		 * does not fire; if it did, the caller would get null.
		 */
		public ResultRow copy()
		{
			try
			{
			    return((ResultRow)clone());
			}
			catch (CloneNotSupportedException e)
			{
			    return(null);
			}
		}

	}

	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException	{
		
		ResultRow rrow = new ResultRow();

		// A null ResultSet yields null instead of a row of default values. Column numbers 1 to 5
		// follow the order of the SELECT list.
		if(null == rs)
			return null;

		rrow.devId				= rs.getLong(1);
		rrow.deviceName			= rs.getString(2);
		rrow.devDesc			= rs.getString(3);
		rrow.syncInGud			= rs.getLong(4);
		rrow.syncCount			= rs.getLong(5);

		return(rrow);
	}

	/**
	 * Returns the first row, or null when the account has no rows; any further rows are lost with
	 * the instance.
	 */
	static public ResultRow getOneRow(long accountId) throws PersistenceException
	{
		MigrateSelect40TSSyncTS q = new MigrateSelect40TSSyncTS(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

		return(q.nextRow());
	}

	static public ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException
	{
	    // set the statement executor
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigrateSelect40TSSyncTS q = new MigrateSelect40TSSyncTS(accountId);

		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}

		// The row is read from getResults after the thread default has already been reset.
		return(q.nextRow());
	}

	static public ResultRow[] getArray(long accountId) throws PersistenceException
	{
		List<ResultRow>					v			= getArrayList(accountId);

		// The array is sized from the list, so an empty list gives an empty array.
		return v.toArray(new ResultRow[v.size()] );
	}

	static public List<ResultRow> getArrayList(long accountId) throws PersistenceException
	{
		MigrateSelect40TSSyncTS q = new MigrateSelect40TSSyncTS(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

		return(q.getResults());
	}

    /**
     * Instance form for callers that construct the query themselves and then read rows through
     * nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    static public List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException
    {
    	// set the statement executor
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigrateSelect40TSSyncTS q = new MigrateSelect40TSSyncTS(accountId);

		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return(q.getResults());
    }

	/**
	 * Cursor for nextRow, kept per instance so that each call continues where the previous one
	 * stopped.
	 */
	private Iterator<ResultRow> s_it = null;
	private final long m_accountId;

	public MigrateSelect40TSSyncTS(long accountId)
	{
		super( SimpleDerbyStatementExecuter.getExecuter() );
		m_accountId				= accountId;
	}
		    
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setLong(1,  m_accountId);
	}

	/**
	 * The first call creates the iterator from getResults, so nextRow must come after
	 * executeStatement; each later call advances it, and once it is exhausted every call returns
	 * null. With 2 rows, for example, successive calls return row 1, row 2, null, null.
	 */
	public	ResultRow	nextRow()
	{
		if(s_it == null)
			s_it = getResults().iterator();

		if(!s_it.hasNext())
			return null;

		return s_it.next();
	}


}
