/*
 * Fetches account id, device id, wipe-requested flag and deletion state for the devices of an
 * exact username whose device id matches a LIKE pattern. The constructor stores both filters,
 * setParameters binds them in placeholder order, and buildResultRowObject maps the four selected
 * columns into a ResultRow. The static helpers execute the query with the configured auto-commit
 * flag and return the first row, a list or an array. The migration variants run under a
 * thread-level migration executer that is reset in a finally block.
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

public final class SelectDeviceWithUserName extends AbstractListSelectStatement<SelectDeviceWithUserName.ResultRow>
{
	
	/**
	 * Fields mirror the SELECT list; toString prints one field per line.
	 */
	public final static class ResultRow implements Cloneable
	{
		public String toString()
		{
			return "account_id="+account_id+"\ndevice_id="+device_id+"\nwipeRequested="+wipeRequested+"\ndeletion_state="+deletion_state;
		} /* toString */
		/**
		 * Shallow copy of the four fields; Cloneable is implemented, so clone does not throw and
		 * null is not returned.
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
		
		public long account_id;
		public String device_id;
		public long wipeRequested;
		public int deletion_state;
	}
	
	/**
	 * Columns are read by position, so the order here must match the SELECT list: ACCOUNT_ID,
	 * DEVICEID, WIPEREQUESTED, DELETION_STATE.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if ( null==rs ) return null;
		int currentColumn = 1;
		rrow.account_id = rs.getLong(currentColumn++);
		rrow.device_id = rs.getString(currentColumn++);
		rrow.wipeRequested = rs.getLong(currentColumn++);
		rrow.deletion_state=rs.getInt(currentColumn++);
		return rrow;
	} /* buildResultRowObject */

	/**
	 * Created on the first nextRow call and kept per instance, so repeated calls step through the
	 * list.
	 */
	private Iterator<ResultRow> s_it = null;   // For use with nextRow only

	// Static fetching routines
	
	public static ResultRow getOneRow(java.lang.String user_name, String deviceid) throws PersistenceException
	{
		SelectDeviceWithUserName q = new SelectDeviceWithUserName(user_name , deviceid);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// A pattern can match many devices; this returns only the first collected row, or null
		// when none match.
		return (ResultRow) q.nextRow();
    } /* getOneRow */
	
    public static ResultRow getOneRowEnterpriseMigration(java.lang.String user_name,String deviceid) throws PersistenceException
    {
        // Sets the migration executer for this thread only; the finally block restores the default
        // even when the query throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
  		SelectDeviceWithUserName q = new SelectDeviceWithUserName(user_name, deviceid);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally
		{
            StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Reads rows collected before the reset, so the executer is no longer involved.
		return (ResultRow) q.nextRow();
    } /* getOneRowEnterpriseMigration */
    
	public static ResultRow[] getArray(java.lang.String user_name, String deviceid) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(user_name, deviceid);
		// No match gives an empty array rather than null.
		return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    } /* getArray */
	
	public static List<ResultRow> getArrayList(java.lang.String user_name, String deviceid) throws PersistenceException
	{
		SelectDeviceWithUserName q = new SelectDeviceWithUserName(user_name, deviceid);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
    } /* getArrayList */
	
    /**
     * Runs an instance the caller built itself, with the same auto-commit setting as the static
     * helpers.
     */
    public void execute() throws PersistenceException
    {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration(java.lang.String user_name, String deviceid) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceWithUserName q = new SelectDeviceWithUserName(user_name, deviceid);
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
	private final String m_deviceid;
	
	public SelectDeviceWithUserName(java.lang.String user_name, String deviceid)
	{
		this.m_user_name = user_name;
		this.m_deviceid =deviceid;
	} /* constructor */
	
	/**
	 * The username fills the exact USERNAME comparison and the device id fills the LIKE, so a
	 * device id such as "ab%" selects every device whose id starts with "ab".
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		int currentColumn = 1;
		statement.setString(currentColumn++, this.m_user_name);
		statement.setString(currentColumn++, this.m_deviceid);
    } /* setParameters */
	
	/**
	 * Returns null after the last collected row or when there were none.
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
	
	public String getSqlString()
	{
		// Without UPPER, whether the LIKE on DEVICEID ignores case depends on the database
		// collation.
		return s_SQL;
	}
	
	private static final String s_SQL = "SELECT ACCOUNT_ID,DEVICEID,WIPEREQUESTED,DELETION_STATE FROM device WHERE USERNAME=? AND DEVICEID LIKE ?";
	
	/**
	 * Built once at class load from a marked-up copy of the same query; changes to s_SQL need to
	 * be repeated here.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"SELECT account_id,deviceid,wipeRequested,DELETION_STATE FROM @tab(DEVICE)WHERE username=? and deviceid LIKE ?" );
	
} /* class SelectDeviceWithUserName */
