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
 * Query on table ts_record_mapping.
 *  
 */
public final class SelectFoldersSyncing extends
											AbstractListSelectStatement<SelectFoldersSyncing.ResultRow>
{
	/**
	 * All four filters are equality tests; TS_CHANGE_DATA is compared as an int value.
	 */
	private static final String s_SQL = "SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TYPE_FIELD_ID=? AND TS_CHANGE_DATA=?";

	@Override
	public String getSqlString()
	{
			return (s_SQL);
	}
	/**
	 * Not used within this class; it repeats the query's table and filters, so update both
	 * together.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_gud_record_id from @tab(ts_record_mapping)" +
											"where ts_account_id=? and ts_device_id=? and ts_type_field_id=? and ts_change_data=?");

	static public final class ResultRow implements Cloneable
	{
		public long gudRecordID;

		public String toString()
		{
			return "gudRecordID=" + this.gudRecordID;
		}
		/**
		 * Creates a copy of this object.
		 */
		public ResultRow copy()
		{
			try
			{
				return (ResultRow)clone();
			}
			catch (CloneNotSupportedException cne)
			{
				return null;
			}
		}
	}

	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if (null == rs)
			return null;

		int idx = 1;
		// Column 1 is TS_GUD_RECORD_ID; a SQL NULL reads as 0.
		rrow.gudRecordID = rs.getLong(idx++);
		return rrow;
	}


	/**
	 * Lazily built iterator over the results; successive nextRow calls walk the same list.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Gets the first row from the results, or null if there is none.
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param deviceID
	 * 			device ID
	 * @param typeFieldId
	 * 			type field ID
	 * @param tsChangeData
	 * 			change data value
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFoldersSyncing.ResultRow getOneRow(long ACCOUNTID, long deviceID, long typeFieldId, int tsChangeData)
		throws PersistenceException
	{
		SelectFoldersSyncing q = new SelectFoldersSyncing(ACCOUNTID, deviceID, typeFieldId, tsChangeData);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Returns only the first matching record id, or null when none match.
		return q.nextRow();
	}

	/**
	 * EnterpriseMigration version of {@link #getOneRow(long, long, long, int)}
	 * 
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFoldersSyncing.ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long deviceID, long typeFieldId, int tsChangeData)
	throws PersistenceException
	{
		// The migration executor applies to this thread until the finally block resets it, even on
		// failure.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFoldersSyncing q = new SelectFoldersSyncing(ACCOUNTID, deviceID, typeFieldId, tsChangeData);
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
	 * Gets all the lines in the results.
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param deviceID
	 * 			device ID
	 * @param typeFieldId
	 * 			type field ID
	 * @param tsChangeData
	 * 			change data value
	 * @return the ResultRow[] containing all of the lines in the results.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFoldersSyncing.ResultRow[] getArray(long ACCOUNTID, long deviceID, long typeFieldId, int tsChangeData)
		throws PersistenceException
	{
		List<ResultRow> v = getArrayList(ACCOUNTID, deviceID, typeFieldId, tsChangeData);
		// The list is copied into a correctly sized array; an empty list gives an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * getArrayList version of {@link #getArray(long, long, long, int)}
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param deviceID
	 * 			device ID
	 * @param typeFieldId
	 * 			type field ID
	 * @param tsChangeData
	 * 			change data value
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFoldersSyncing.ResultRow> getArrayList(long ACCOUNTID, long deviceID, long typeFieldId, int tsChangeData)
		throws PersistenceException
	{
		SelectFoldersSyncing q = new SelectFoldersSyncing(ACCOUNTID, deviceID, typeFieldId, tsChangeData);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

 	/**
	 * EnterpriseMigration version of {@link #getArrayList(long, long, long, int)}
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param deviceID
	 * 			device ID
	 * @param typeFieldId
	 * 			type field ID
	 * @param tsChangeData
	 * 			change data value
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFoldersSyncing.ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long deviceID, long typeFieldId, int tsChangeData)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFoldersSyncing q = new SelectFoldersSyncing(ACCOUNTID, deviceID, typeFieldId, tsChangeData);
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
	

	private final long m_ACCOUNTID;
	private final long m_deviceID;
	private final long m_typeFieldId;
	private final int m_tsChangeData;


	/**
	 * Creates new query statement object.
	 * 
	* @param ACCOUNTID
	* 			account ID
	* @param deviceID
	* 			device ID
	* @param typeFieldId
	* 			type field ID
	* @param tsChangeData
	* 			change data value
	*/
	public SelectFoldersSyncing(long ACCOUNTID, long deviceID, long typeFieldId, int tsChangeData)
	{
		m_ACCOUNTID = ACCOUNTID;
		m_deviceID = deviceID;
		m_typeFieldId = typeFieldId;
		m_tsChangeData = tsChangeData;
	}



	/**
	 * Setup the paramaters for a prepared statement
	 * @param statement The statement object to set the paramaters for.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Binding order is account, device, type field, change data; the last one is an int to
		// match the column read by SelectFolderSyncing.
		int idx = 1;
		statement.setLong(idx++, m_ACCOUNTID);
		statement.setLong(idx++, m_deviceID);
		statement.setLong(idx++, m_typeFieldId);
		statement.setInt(idx++, m_tsChangeData);
	}

	/**
	 * Return the next row, or null if there are no more rows left.
	 * @return the next row, or null if there are no more rows left.
	 */
	public ResultRow nextRow()
	{
		// Created on the first call; after the last row every further call returns null.
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
