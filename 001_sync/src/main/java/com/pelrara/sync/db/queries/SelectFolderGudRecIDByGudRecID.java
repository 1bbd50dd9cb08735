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
 * Based on TimeStamp, get FolderId from records database table
 *  
 */
public final class SelectFolderGudRecIDByGudRecID extends
											AbstractListSelectStatement<SelectFolderGudRecIDByGudRecID.ResultRow>
{
	/**
	 * All three dialects share one statement text, so a change to one column or filter must be
	 * repeated in the others, including the Derby variant.
	 */
	private static final String s_SQLDB2 = "SELECT TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
	private static final String s_SQLServer= "SELECT TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
	// Derby variant uses the primary key constraint
	private static final String s_SQLCloudscape = "SELECT TS_FOLDER_GUD_RECORD_ID FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
	private static final String s_MySQL= s_SQLDB2;	



	/**
	 * Dialect checks run in order: SQL Server, then MySQL, then Derby, with the DB2 text as the
	 * fallback for anything else.
	 */
	@Override
	public String getSqlString()
	{
		if(isSQLServer())
			return s_SQLServer;
		else if(isMySQL())
			return s_MySQL;
		else
			return (isCloudscape()? s_SQLCloudscape : s_SQLDB2);
	}

	/**
	 * Never read within this class; the marked template keeps the same columns and filters as the
	 * statements above, so keep the two in step when the query changes.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_folder_gud_record_id from @tab(ts_gud_timestamp)@derbyconstraint(PK_TS_GUD_TSTAMP)" +
												"where ts_account_id=? and ts_gud_record_id=?");

	static public final class ResultRow implements Cloneable
	{
		public long tsFolderGudRecordId;

		public String toString()
		{
			return "tsFolderGudRecordId=" + this.tsFolderGudRecordId;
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
	 * The row is allocated before the null check, so a null result set still yields null rather
	 * than an empty row.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if (null == rs)
			return null;

		int idx = 1;
		// Column 1 is TS_FOLDER_GUD_RECORD_ID; getLong returns 0 for a SQL NULL, so a null folder
		// id reads as 0.
		rrow.tsFolderGudRecordId = rs.getLong(idx++);
		return rrow;
	}


	/**
	 * Per-instance cursor over the results; it is created on the first nextRow call and is never
	 * reset, so a second execute on the same object keeps iterating the old list.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Gets the first row from the results, or null if there is none.
	 * 
	 * @param accountId
	 * 			account ID
	 * @param tsGudRecordId
	 * 			GUD record ID
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderGudRecIDByGudRecID.ResultRow getOneRow(long accountId, long tsGudRecordId)
		throws PersistenceException
	{
		SelectFolderGudRecIDByGudRecID q = new SelectFolderGudRecIDByGudRecID(accountId, tsGudRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * EnterpriseMigration version of {@link #getOneRow(long, long)}
	 * 
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderGudRecIDByGudRecID.ResultRow getOneRowEnterpriseMigration(long accountId, long tsGudRecordId)
	throws PersistenceException
	{
		// The migration executor is installed for the current thread only for this statement; the
		// finally block restores the thread default even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFolderGudRecIDByGudRecID q = new SelectFolderGudRecIDByGudRecID(accountId, tsGudRecordId);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are read after the executor is reset, which works because the results were already
		// gathered during execution.
		return q.nextRow();
	}




	/**
	 * Gets all the lines in the results.
	 * 
	 * @param accountId
	 * 			account ID
	 * @param tsGudRecordId
	 * 			GUD record ID
	 * @return the ResultRow[] containing all of the lines in the results.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderGudRecIDByGudRecID.ResultRow[] getArray(long accountId, long tsGudRecordId)
		throws PersistenceException
	{
		List<ResultRow> v = getArrayList(accountId, tsGudRecordId);
		// Returns an empty array, not null, when no row matches.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * getArrayList version of {@link #getArray(long, long)}
	 * 
	 * @param accountId
	 * 			account ID
	 * @param tsGudRecordId
	 * 			GUD record ID
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFolderGudRecIDByGudRecID.ResultRow> getArrayList(long accountId, long tsGudRecordId)
		throws PersistenceException
	{
		SelectFolderGudRecIDByGudRecID q = new SelectFolderGudRecIDByGudRecID(accountId, tsGudRecordId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

 	/**
	 * EnterpriseMigration version of {@link #getArrayList(long, long)}
	 * 
	 * @param accountId
	 * 			account ID
	 * @param tsGudRecordId
	 * 			GUD record ID
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFolderGudRecIDByGudRecID.ResultRow> getArrayListEnterpriseMigration(long accountId, long tsGudRecordId)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFolderGudRecIDByGudRecID q = new SelectFolderGudRecIDByGudRecID(accountId, tsGudRecordId);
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
	

	private final long m_accountId;
	private final long m_tsGudRecordId;


	/**
	 * Creates new query statement object.
	 * 
	* @param accountId
	* 			account ID
	* @param tsGudRecordId
	* 			GUD record ID
	*/
	public SelectFolderGudRecIDByGudRecID(long accountId, long tsGudRecordId)
	{
		m_accountId = accountId;
		m_tsGudRecordId = tsGudRecordId;
	}



	/**
	 * Setup the paramaters for a prepared statement
	 * @param statement The statement object to set the paramaters for.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Parameter order must match the placeholders: account id first, then GUD record id.
		int idx = 1;
		statement.setLong(idx++, m_accountId);
		statement.setLong(idx++, m_tsGudRecordId);
	}

	/**
	 * Return the next row, or null if there are no more rows left.
	 * @return the next row, or null if there are no more rows left.
	 */
	public ResultRow nextRow()
	{
		// Returns rows one by one from the cached results, then null once they run out.
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
