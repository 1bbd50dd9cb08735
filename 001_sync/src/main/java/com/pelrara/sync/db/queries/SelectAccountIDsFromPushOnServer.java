/*
 * Selects up to 100 TS_ACCOUNT_ID values from the push table for one server id, in a form that
 * asks the database to lock the selected rows. getSqlString chooses among five dialect strings
 * using the inherited database checks. setParameters binds the server id to the single
 * placeholder, and results come back through nextRow or the list helpers, as in the other query
 * classes. Unlike the account queries, every execution here passes true as the second
 * executeStatement argument.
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

public final class SelectAccountIDsFromPushOnServer extends AbstractListSelectStatement<SelectAccountIDsFromPushOnServer.ResultRow>
{ 
	public static final class ResultRow implements Cloneable
	{
		/**
		 * The only column selected, read from column 1.
		 */
		public long tsAccountId;
		public ResultRow copy()
		{
			try 
			{
				return (ResultRow)clone();
			} 
			catch (CloneNotSupportedException ex) 
			{
				//should never happen if we implement Cloneable
				return null;
			}
		}
		@Override
		public String toString()
		{
			return "tsAccountId="+tsAccountId;
		}
	};
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow=new ResultRow();
		if (null == rs) {
			return null;
		}
		 rrow.tsAccountId = rs.getLong(1);
		return rrow;
	}
	
	public static ResultRow getOneRow(long serverId) throws PersistenceException
	{
		SelectAccountIDsFromPushOnServer q=new SelectAccountIDsFromPushOnServer(serverId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration(long serverId) throws PersistenceException
	{
		// The executor switch applies to this thread only until the finally block resets it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAccountIDsFromPushOnServer q=new SelectAccountIDsFromPushOnServer(serverId);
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
	
	public static ResultRow[] getArray(long serverId) throws PersistenceException
	{
		List<ResultRow> list=getArrayList(serverId);
		return list.toArray(new ResultRow[list.size()]);
	}
	
	public static List<ResultRow> getArrayList(long serverId) throws PersistenceException
	{
		SelectAccountIDsFromPushOnServer q=new SelectAccountIDsFromPushOnServer(serverId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long serverId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAccountIDsFromPushOnServer q=new SelectAccountIDsFromPushOnServer(serverId);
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
	 /**
	  * DB2 form: FETCH FIRST caps the rows at 100, OPTIMIZE FOR 100 ROWS gives the optimizer the
	  * same count, and FOR UPDATE requests locks on the rows read.
	  */
	 private static final String s_SQLDB2 = "SELECT TS_ACCOUNT_ID FROM " +
	 		"push" +
	 		" WHERE SERVER_ID=? " +
	 		"fetch first 100 rows only optimize for 100 rows FOR UPDATE";
	/**
	 * SQL Server has no trailing FOR UPDATE here, so TOP(100) limits the rows and the ROWLOCK,
	 * UPDLOCK hints take update locks at row level.
	 */
	private static final String s_SQLServer = "SELECT TOP(100) TS_ACCOUNT_ID FROM " +
			"push with(rowlock, updlock)" +
	 		" WHERE SERVER_ID=? ";
	/**
	 * Cloudscape form: the same as DB2 but without the OPTIMIZE clause.
	 */
	private static final String s_SQLCloudscape = "SELECT TS_ACCOUNT_ID FROM " +
			"push" +
	 		" WHERE SERVER_ID=? " +
	 		"fetch first 100 rows only FOR UPDATE";
	/**
	 * MySQL form: LIMIT 100 takes the place of FETCH FIRST.
	 */
	private static final String s_MySQL = "SELECT TS_ACCOUNT_ID FROM " +
			"push" +
	 		" WHERE SERVER_ID=? " +
	 		"limit 100 FOR UPDATE";
	private static final String s_SQLDB2AS400 = "SELECT TS_ACCOUNT_ID FROM " +
			"push" +
	 		" WHERE SERVER_ID=? " +
	 		"setMaxRows 100 FOR UPDATE";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select @top(100)TS_ACCOUNT_ID from @tab(push)@forupdate(where SERVER_ID=? @FETCH(100)@OPTIMIZE(100))");
	
	// Picks the row-limiting, row-locking SQL dialect of the current database
	@Override
	public String getSqlString()
	{
		 
					// Checks run in the order SQL Server, MySQL, AS400 DB2, Cloudscape. Any
					// database matching none of them gets the DB2 string, so a new dialect must be
					// added before that fallback.
					if( isSQLServer()) { return s_SQLServer; }
					else if( isMySQL()) { return s_MySQL; }
					else if( isAS400DB2()) { return s_SQLDB2AS400; }
		if(isCloudscape()) {
			return s_SQLCloudscape;
		}else {
		return s_SQLDB2;	}
	}
	
	private Iterator<ResultRow> s_it=null;
	private final long m_serverId;
	
	public SelectAccountIDsFromPushOnServer(long serverId)
	{
		super();
		m_serverId=serverId;	
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Binds the server id to the one placeholder present in every dialect string.
		statement.setLong(1, m_serverId);
	}

	public ResultRow nextRow()
	{
		if (null==s_it)
			s_it=getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
