/*
 * Finds accounts whose login-name hash is missing, either NULL or zero, and returns each one as a
 * ResultRow with id and login name. The static helpers create an instance, run it through the
 * inherited executeStatement with no bound parameters, and return the first row or the full list.
 * The EnterpriseMigration variants install an EnterpriseMigrationStatementExecutor as the thread
 * default for the run and reset it in a finally block.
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

public final class SelectAccountByNullOrZeroHash extends AbstractListSelectStatement<SelectAccountByNullOrZeroHash.ResultRow>
{ 
	public static final class ResultRow implements Cloneable
	{
		public long accountId;
		public String loginName;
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
			return "accountId="+accountId+"\n"
				+"loginName="+loginName;
		}
	};
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow=new ResultRow();
		// A null result set gives null, and the ResultRow created just above is discarded.
		if (null == rs) {
			return null;
		}
		 rrow.accountId = rs.getLong(1);
		 rrow.loginName = rs.getString(2);
		return rrow;
	}
	
	/**
	 * Returns the first matching account, or null when none match; any further rows are left
	 * unread.
	 */
	public static ResultRow getOneRow() throws PersistenceException
	{
		SelectAccountByNullOrZeroHash q=new SelectAccountByNullOrZeroHash();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAccountByNullOrZeroHash q=new SelectAccountByNullOrZeroHash();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			// Runs whether or not execution succeeded, so the thread default is restored before
			// results are read.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray() throws PersistenceException
	{
		List<ResultRow> list=getArrayList();
		return list.toArray(new ResultRow[list.size()]);
	}
	
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectAccountByNullOrZeroHash q=new SelectAccountByNullOrZeroHash();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAccountByNullOrZeroHash q=new SelectAccountByNullOrZeroHash();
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
	 /**
	  * Both tests are needed because in SQL a NULL hash never satisfies LOGIN_NAME_HASH=0, so rows
	  * with no hash at all would otherwise be missed.
	  */
	 private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME FROM " +
	 		"account" +
	 		" WHERE LOGIN_NAME_HASH IS NULL OR LOGIN_NAME_HASH=0";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select account_id,login_name from @tab(account)where login_name_hash IS NULL OR login_name_hash=0");
	
	@Override
	public String getSqlString()
	{
		return s_SQL;	
	}
	
	private Iterator<ResultRow> s_it=null;
	
	public SelectAccountByNullOrZeroHash()
	{
		super();
	}
	
	/**
	 * Nothing to bind, since s_SQL contains no placeholder.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Query Has No parameters
	}

	/**
	 * Returns rows in result order, one per call, then null once the list is exhausted. The
	 * iterator is fetched from getResults on first use and reused after that.
	 */
	public ResultRow nextRow()
	{
		if (null==s_it)
			s_it=getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
