/*
 * Reads one account row by numeric id and exposes it as a ResultRow holding id, login name,
 * replica id and flags. The static helpers build an instance, bind the id in setParameters and run
 * the statement through the inherited executeStatement. They then return either the first row
 * through nextRow or the whole result list. The EnterpriseMigration variants run the same query
 * after installing an EnterpriseMigrationStatementExecutor as the thread's default executor, and
 * restore the default afterwards.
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

public final class SelectAccountById extends AbstractListSelectStatement<SelectAccountById.ResultRow>
{ 
	public static final class ResultRow implements Cloneable
	{
		public long accountId;
		public String loginName;
		public String replicaId;
		public long flags;
		/**
		 * Returns a field-by-field copy; the catch branch returns null, which cannot happen while
		 * the class implements Cloneable.
		 */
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
				+"loginName="+loginName+"\n"
				+"replicaId="+replicaId+"\n"
				+"flags="+flags;
		}
	};
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow=new ResultRow();
		// The row object is built before this test, so a null result set yields null rather than
		// an empty row.
		if (null == rs) {
			return null;
		}
		 // Column indexes follow the SELECT list in s_SQL: ACCOUNT_ID, LOGIN_NAME, REPLICA_ID,
		 // FLAGS.
		 rrow.accountId = rs.getLong(1);
		 rrow.loginName = rs.getString(2);
		 rrow.replicaId = rs.getString(3);
		 rrow.flags = rs.getLong(4);
		return rrow;
	}
	
	public static ResultRow getOneRow(long accountId) throws PersistenceException
	{
		SelectAccountById q=new SelectAccountById(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException
	{
		// Switches this thread's default executor before the query is built. The finally block
		// restores it even when execution throws, so the switch does not outlive this call.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAccountById q=new SelectAccountById(accountId);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Reads from results already gathered, after the default executor has been reset.
		return q.nextRow();
	}
	
	public static ResultRow[] getArray(long accountId) throws PersistenceException
	{
		List<ResultRow> list=getArrayList(accountId);
		return list.toArray(new ResultRow[list.size()]);
	}
	
	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException
	{
		SelectAccountById q=new SelectAccountById(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAccountById q=new SelectAccountById(accountId);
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
	 private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME,REPLICA_ID,FLAGS FROM " +
	 		"account" +
	 		" WHERE ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select account_id,login_name,replica_id,flags from @tab(account)where account_id=?");
	
	@Override
	public String getSqlString()
	{
		return s_SQL;	
	}
	
	/**
	 * Created on the first nextRow call and kept, so successive calls step through one result
	 * list; each instance has its own iterator.
	 */
	private Iterator<ResultRow> s_it=null;
	private final long m_accountId;
	
	public SelectAccountById(long accountId)
	{
		super();
		m_accountId=accountId;	
	}
	
	/**
	 * Binds the id to the single placeholder in s_SQL.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setLong(1, m_accountId);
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
