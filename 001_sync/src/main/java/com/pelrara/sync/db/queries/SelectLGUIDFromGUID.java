/*
 * Maps a backend GUID, within one account and one type, to the CAF_GUID and FOLDER stored in the
 * guidmap table, and returns each match as a ResultRow. The constructor keeps the account id, GUID
 * and type, and setParameters binds them in that order to the three placeholders in s_SQL. The
 * inherited executeStatement then runs the query and builds each row with buildResultRowObject.
 * Static helpers return the first match, a list or an array from a new query per call. The
 * EnterpriseMigration variants swap the thread's default executer only around execution.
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

public final class SelectLGUIDFromGUID extends AbstractListSelectStatement<SelectLGUIDFromGUID.ResultRow> {

	/** class ResultRow stores records returned by the execution of 
	 * SelectLGUIDFromGUID.
	 */
	public static final class ResultRow  implements Cloneable
	{	
		/**
		 * This holds CAF_GUID as a long.
		 */
		public long lguid;
		public String folder;

		/** For easy debugging
		 */
		@Override
		public String toString()
		{
			// The two fields are separated by a newline, so the output spans two lines.
			return "lguid="+lguid+"\nfolder="+folder;
		}

		public ResultRow copy()
		{
			try
			{
				// This cannot fail for a Cloneable class, and the copy is shallow, so folder is
				// the same String instance.
				return (ResultRow)clone();
			}
			catch( CloneNotSupportedException e )
			{
				return null;
			}
		}
	}

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs)
			throws SQLException {
		
		ResultRow rrow = new ResultRow();
		if(null == rs)
		{
			return null;
		}
		// JDBC getLong returns 0 for an SQL NULL, so a NULL CAF_GUID becomes lguid 0 and cannot be
		// told apart from a stored 0.
		rrow.lguid = rs.getLong(1);
		// FOLDER is column 2 of the SELECT, and getString gives null for an SQL NULL.
		rrow.folder = rs.getString(2);
		return rrow;
	}
	
	/** Execute the SELECT statement and return first row.
	 * 
	 * @return   the first row or null
	 */
	public static ResultRow getOneRow(long tsAccountID, String guid, int type)
			throws PersistenceException {
		final SelectLGUIDFromGUID q = new SelectLGUIDFromGUID(tsAccountID, guid, type);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// When several guidmap rows match, only the first in the result order is returned.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long tsAccountID, String guid, int type)
			throws PersistenceException {
		// The migration executer is installed before the query object exists, and the finally
		// block removes it whether or not execution succeeds.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectLGUIDFromGUID q = new SelectLGUIDFromGUID(tsAccountID, guid, type); 
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	
	public static ResultRow[] getArray(long tsAccountID, String guid, int type)
		throws PersistenceException {
		final List<ResultRow> v = getArrayList(tsAccountID, guid, type);
		// The array is sized to the list, so three matches give an array of length three.
		return v.toArray(new ResultRow[v.size()]);
	}
	
	/** Execute the SELECT statement and return a list of ResultRow objects.
	 * 
	 * @return   list of all rows
	 */
	public static List<ResultRow> getArrayList(long tsAccountID, String guid, int type)
		throws PersistenceException {
		SelectLGUIDFromGUID q = new SelectLGUIDFromGUID(tsAccountID, guid, type); 
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
		
	public void execute() throws PersistenceException {
		// After this runs, nextRow walks the matches one by one on the same instance.
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long tsAccountID, String guid, int type)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectLGUIDFromGUID q = new SelectLGUIDFromGUID(tsAccountID, guid, type); 
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * The type is stored as an int and is bound with setInt as the third parameter.
	 */
	public SelectLGUIDFromGUID( long tsAccountID, String guid, int type) {
		m_tsAccountID = tsAccountID;
		m_guid = guid;
		m_type = type;
	}

	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		// Indexes 1 to 3 match TS_ACCOUNT_ID, BACKEND_GUID and TYPE in s_SQL; getOneRow(7, "g1",
		// 2) binds 7, then "g1", then 2.
		statement.setLong(1,m_tsAccountID);
		statement.setString(2,m_guid);
		statement.setInt(3,m_type);
	}
	
	/** Returns String s_SQL
	 */
	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/** Returns the next row of the results, or null when none remain.
	 */
	public ResultRow nextRow()
	{
		// The iterator is made once from getResults and reused, so repeated calls return
		// successive rows and then null.
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if(!s_it.hasNext())
			return null;
		else
			return s_it.next();
	}
	
	/**
	 * This belongs to each instance and is not shared between queries.
	 */
	private Iterator<ResultRow> s_it  = null;

	/** The SELECT statement.
	 */
	private static final String s_SQL = "SELECT CAF_GUID,FOLDER FROM guidmap WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=? AND TYPE=?";

	private final long m_tsAccountID;
	private final String m_guid;
	private final int m_type;

 	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT CAF_GUID,FOLDER FROM @tab(guidmap)where TS_ACCOUNT_ID=? and BACKEND_GUID=? and TYPE=?");
}
