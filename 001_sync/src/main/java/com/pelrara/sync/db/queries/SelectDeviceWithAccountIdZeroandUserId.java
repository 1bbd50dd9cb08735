/*
 * Looks up the device ids stored for an exact username on device rows whose ACCOUNT_ID is 0. The
 * constructor keeps the username, setParameters binds it to the only placeholder, and
 * buildResultRowObject reads DEVICEID into a ResultRow. The static helpers run the query with the
 * configured auto-commit flag and return the first row, a list or an array. The migration variants
 * set the thread's default statement executer for the run and reset it afterwards.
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

public final class SelectDeviceWithAccountIdZeroandUserId extends AbstractListSelectStatement<SelectDeviceWithAccountIdZeroandUserId.ResultRow>
{
	
	/**
	 * Holds one device id; a user can have several such rows, giving several ResultRows.
	 */
	public final static class ResultRow implements Cloneable
	{
		public String toString()
		{
			return "device_id="+device_id;
		} /* toString */
		/**
		 * Shallow copy; with Cloneable implemented, clone does not throw, so null is not returned.
		 */
		public ResultRow copy() 
		{
			try 
			{
				return (ResultRow) this.clone();   
		    } 
			catch(CloneNotSupportedException ce) 
			{
				return null;
			} 
		} /* copy */
		
		public java.lang.String device_id;
	}
	
	/**
	 * Column 1 is DEVICEID, read as a string; a null ResultSet yields null.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if ( null==rs ) return null;
		int currentColumn = 1;
		rrow.device_id = rs.getString(currentColumn++);
		return rrow;
	} /* buildResultRowObject */

	/**
	 * Lazily created by nextRow and held per instance, so each call advances through the same
	 * list.
	 */
	private Iterator<ResultRow> s_it = null;   // For use with nextRow only

	// Static fetching routines
	
	public static ResultRow getOneRow(java.lang.String user_name) throws PersistenceException
	{
		SelectDeviceWithAccountIdZeroandUserId q = new SelectDeviceWithAccountIdZeroandUserId(user_name);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// Returns null when the user has no account-0 device. With several matches the query has
		// no ORDER BY, so which device comes first is up to the database.
		return (ResultRow) q.nextRow();
    } /* getOneRow */
	
    public static ResultRow getOneRowEnterpriseMigration(java.lang.String user_name) throws PersistenceException
    {
        // The executer applies to this thread only; the finally block resets it even if the query
        // fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  		SelectDeviceWithAccountIdZeroandUserId q = new SelectDeviceWithAccountIdZeroandUserId(user_name);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally
		{
            StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The rows were gathered during executeStatement, so reading them after the reset is
		// unaffected by it.
		return (ResultRow) q.nextRow();
    } /* getOneRowEnterpriseMigration */
    
	public static ResultRow[] getArray(java.lang.String user_name) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(user_name);
		// An empty result gives a zero-length array, not null.
		return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    } /* getArray */
	
	public static List<ResultRow> getArrayList(java.lang.String user_name) throws PersistenceException
	{
		SelectDeviceWithAccountIdZeroandUserId q = new SelectDeviceWithAccountIdZeroandUserId(user_name);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
    } /* getArrayList */
	
    /**
     * Runs an instance the caller built itself, with the same auto-commit flag; read the rows
     * afterwards via nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration(java.lang.String user_name) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceWithAccountIdZeroandUserId q = new SelectDeviceWithAccountIdZeroandUserId(user_name);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally
		{
            StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
    } /* getArrayListEnterpriseMigration */  
	
    
	private final java.lang.String m_user_name;
	
	
	public SelectDeviceWithAccountIdZeroandUserId(java.lang.String user_name)
	{
		this.m_user_name = user_name;
	} /* constructor */
	
	/**
	 * Binds the single placeholder; the comparison is an exact USERNAME match, so case and
	 * wildcards are not treated specially.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		int currentColumn = 1;
		statement.setString(currentColumn++, this.m_user_name);
    } /* setParameters */
	
	/**
	 * Returns null once every collected row has been returned.
	 */
	public ResultRow nextRow()
	{
		if (null==s_it )
		{
			s_it=this.getResults().iterator();
		}
		if (!s_it.hasNext()) return null;
		return (ResultRow) s_it.next();
	} /* nextRow */
	
	/**
	 * A single text serves every database; it has no dialect-specific hints.
	 */
	public String getSqlString()
	{
		return s_SQL;
	}
	
	private static final String s_SQL = "SELECT DEVICEID FROM device WHERE ACCOUNT_ID=0 AND USERNAME=?";
	
	/**
	 * Evaluated at class load from a marked-up copy of the query; keep it in step with s_SQL.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"SELECT deviceid FROM @tab(DEVICE)WHERE account_id=0 and username=?" );
	
} /* class SelectDeviceWithAccountIdZeroandUserId */
