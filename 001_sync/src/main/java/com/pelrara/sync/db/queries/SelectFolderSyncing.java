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
public final class SelectFolderSyncing extends
											AbstractListSelectStatement<SelectFolderSyncing.ResultRow>
{
	/**
	 * The three statements differ only in the Derby hint, which tells Derby to use the
	 * PK_TS_RECORD_MAP constraint index.
	 */
	private static final String s_SQLDB2 = "SELECT TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String s_SQLServer= "SELECT TS_CHANGE_DATA FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	// Derby variant uses the primary key constraint
	private static final String s_SQLCloudscape = "SELECT TS_CHANGE_DATA FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	private static final String s_MySQL= s_SQLDB2;

	@Override
	public String getSqlString()
	{
		// SQL Server is checked first, then MySQL, then Derby; anything else gets the DB2 text.
		if(isSQLServer())
			return s_SQLServer;
		else if(isMySQL())
			return s_MySQL;
		else
			return (isCloudscape()? s_SQLCloudscape : s_SQLDB2);
	}

	/**
	 * Not read within this class; keep it matching the query columns and filters.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_change_data from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)" +
											"where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

	static public final class ResultRow implements Cloneable
	{
		public int tsChangeData;

		public String toString()
		{
			return "tsChangeData=" + this.tsChangeData;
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

	/**
	 * A null result set gives null; the empty row built first is simply discarded.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if (null == rs)
			return null;

		int idx = 1;
		// TS_CHANGE_DATA is read as an int, so a SQL NULL shows up as 0 and cannot be told apart
		// from a stored 0.
		rrow.tsChangeData = rs.getInt(idx++);
		return rrow;
	}


	/**
	 * Lazily created cursor shared by successive nextRow calls on this instance; it is never
	 * rewound.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Gets the first row from the results, or null if there is none.
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param gudRecordID
	 * 			GUD record ID
	 * @param deviceID
	 * 			device ID
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderSyncing.ResultRow getOneRow(long ACCOUNTID, long gudRecordID, long deviceID)
		throws PersistenceException
	{
		SelectFolderSyncing q = new SelectFolderSyncing(ACCOUNTID, gudRecordID, deviceID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * EnterpriseMigration version of {@link #getOneRow(long, long, long)}
	 * 
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderSyncing.ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long gudRecordID, long deviceID)
	throws PersistenceException
	{
		// The thread default executor is swapped for the migration one; the finally block restores
		// it whatever happens.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFolderSyncing q = new SelectFolderSyncing(ACCOUNTID, gudRecordID, deviceID);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Only the first row is returned; any more matches are ignored.
		return q.nextRow();
	}




	/**
	 * Gets all the lines in the results.
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param gudRecordID
	 * 			GUD record ID
	 * @param deviceID
	 * 			device ID
	 * @return the ResultRow[] containing all of the lines in the results.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderSyncing.ResultRow[] getArray(long ACCOUNTID, long gudRecordID, long deviceID)
		throws PersistenceException
	{
		List<ResultRow> v = getArrayList(ACCOUNTID, gudRecordID, deviceID);
		// An empty result gives a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * getArrayList version of {@link #getArray(long, long, long)}
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param gudRecordID
	 * 			GUD record ID
	 * @param deviceID
	 * 			device ID
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFolderSyncing.ResultRow> getArrayList(long ACCOUNTID, long gudRecordID, long deviceID)
		throws PersistenceException
	{
		SelectFolderSyncing q = new SelectFolderSyncing(ACCOUNTID, gudRecordID, deviceID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

 	/**
	 * EnterpriseMigration version of {@link #getArrayList(long, long, long)}
	 * 
	 * @param ACCOUNTID
	 * 			account ID
	 * @param gudRecordID
	 * 			GUD record ID
	 * @param deviceID
	 * 			device ID
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFolderSyncing.ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long gudRecordID, long deviceID)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFolderSyncing q = new SelectFolderSyncing(ACCOUNTID, gudRecordID, deviceID);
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
	private final long m_gudRecordID;
	private final long m_deviceID;


	/**
	 * Creates new query statement object.
	 * 
	* @param ACCOUNTID
	* 			account ID
	* @param gudRecordID
	* 			GUD record ID
	* @param deviceID
	* 			device ID
	*/
	public SelectFolderSyncing(long ACCOUNTID, long gudRecordID, long deviceID)
	{
		m_ACCOUNTID = ACCOUNTID;
		m_gudRecordID = gudRecordID;
		m_deviceID = deviceID;
	}



	/**
	 * Setup the paramaters for a prepared statement
	 * @param statement The statement object to set the paramaters for.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Placeholders are bound in this order: account, GUD record, device; reordering them
		// silently changes the filter.
		int idx = 1;
		statement.setLong(idx++, m_ACCOUNTID);
		statement.setLong(idx++, m_gudRecordID);
		statement.setLong(idx++, m_deviceID);
	}

	/**
	 * Return the next row, or null if there are no more rows left.
	 * @return the next row, or null if there are no more rows left.
	 */
	public ResultRow nextRow()
	{
		// The iterator is taken from getResults on the first call, so nextRow before execute
		// iterates whatever getResults holds at that moment.
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
