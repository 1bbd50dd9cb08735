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
 * Query on table guidmap.
 *  
 */
public final class SelectFolderTypeforGuid extends
											AbstractListSelectStatement<SelectFolderTypeforGuid.ResultRow>
{
	/**
	 * One statement text serves every database dialect, with no Derby constraint hint.
	 */
	private static final String s_SQL = "SELECT FOLDER,TYPE FROM guidmap WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";

	@Override
	public String getSqlString()
	{
			return (s_SQL);
	}
	/**
	 * Unused within this class; it mirrors the select so the table name stays derivable.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT FOLDER,TYPE FROM @tab(guidmap)" +
														"where TS_ACCOUNT_ID=? and BACKEND_GUID=?");

	static public final class ResultRow implements Cloneable
	{
		public String folder;
		public int infotype;

		public String toString()
		{
			return "folder=" + this.folder + "\n" +
				"infotype=" + this.infotype;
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
		// FOLDER is column 1 and TYPE column 2; the order must match the select list. A NULL TYPE
		// reads as 0.
		rrow.folder = rs.getString(idx++);
		rrow.infotype = rs.getInt(idx++);
		return rrow;
	}


	/**
	 * Cursor for nextRow, created on first use and not reset by later executions.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Gets the first row from the results, or null if there is none.
	 * 
	 * @param tsAccountID
	 * 			account ID
	 * @param guid
	 * 			backend GUID
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderTypeforGuid.ResultRow getOneRow(long tsAccountID, String guid)
		throws PersistenceException
	{
		SelectFolderTypeforGuid q = new SelectFolderTypeforGuid(tsAccountID, guid);
		// The second flag is true here, unlike the other queries on this page; keep it the same in
		// every entry point of this class.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.nextRow();
	}

	/**
	 * EnterpriseMigration version of {@link #getOneRow(long, String)}
	 * 
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderTypeforGuid.ResultRow getOneRowEnterpriseMigration(long tsAccountID, String guid)
	throws PersistenceException
	{
		// The thread executor override lasts only for the execute call and is undone in finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFolderTypeforGuid q = new SelectFolderTypeforGuid(tsAccountID, guid);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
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
	 * @param tsAccountID
	 * 			account ID
	 * @param guid
	 * 			backend GUID
	 * @return the ResultRow[] containing all of the lines in the results.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public SelectFolderTypeforGuid.ResultRow[] getArray(long tsAccountID, String guid)
		throws PersistenceException
	{
		List<ResultRow> v = getArrayList(tsAccountID, guid);
		// Never null; no match gives an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * getArrayList version of {@link #getArray(long, String)}
	 * 
	 * @param tsAccountID
	 * 			account ID
	 * @param guid
	 * 			backend GUID
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFolderTypeforGuid.ResultRow> getArrayList(long tsAccountID, String guid)
		throws PersistenceException
	{
		SelectFolderTypeforGuid q = new SelectFolderTypeforGuid(tsAccountID, guid);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

 	/**
	 * EnterpriseMigration version of {@link #getArrayList(long, String)}
	 * 
	 * @param tsAccountID
	 * 			account ID
	 * @param guid
	 * 			backend GUID
	 * @return A List of the ResultRow out of the query.
	 * @exception PersistenceException
	 *                thrown if statement execution failed.
	 */
	static public List<SelectFolderTypeforGuid.ResultRow> getArrayListEnterpriseMigration(long tsAccountID, String guid)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFolderTypeforGuid q = new SelectFolderTypeforGuid(tsAccountID, guid);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	

	private final long m_tsAccountID;
	private final String m_guid;


	/**
	 * Creates new query statement object.
	 * 
	* @param tsAccountID
	* 			account ID
	* @param guid
	* 			backend GUID
	*/
	public SelectFolderTypeforGuid(long tsAccountID, String guid)
	{
		m_tsAccountID = tsAccountID;
		m_guid = guid;
	}



	/**
	 * Setup the paramaters for a prepared statement
	 * @param statement The statement object to set the paramaters for.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		int idx = 1;
		statement.setLong(idx++, m_tsAccountID);
		// A null guid is bound as a null string, so no row can match and the result is empty.
		statement.setString(idx++, m_guid);
	}

	/**
	 * Return the next row, or null if there are no more rows left.
	 * @return the next row, or null if there are no more rows left.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
