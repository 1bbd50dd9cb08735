/*
 * Deletes every travelerreplicas row belonging to one account id and returns the row count
 * reported by the inherited executeStatement. Each static method creates a fresh instance holding
 * the id, which setParameters binds to the single placeholder. The EnterpriseMigration variants
 * route the call through an EnterpriseMigrationStatementExecutor set as the thread default, and
 * restore the default in a finally block. Overloads taking an ISQLExceptionFilter pass it straight
 * through.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Delete from TRAVELERREPLICAS where ACCOUNT_ID = ?.
 */
public final class TravelerReplicasDeleteByAccountId extends AbstractUpdateStatement
{
	/**
	 * Only ACCOUNT_ID is tested, so all rows of that account go, whatever their server or replica.
	 */
	private static final String s_SQL = "DELETE FROM travelerreplicas WHERE ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(TRAVELERREPLICAS)where ACCOUNT_ID=?");
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(long accountId )  throws PersistenceException
	{
		TravelerReplicasDeleteByAccountId q = new TravelerReplicasDeleteByAccountId(accountId); 
		int ret = q.executeStatement(false, false); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long accountId )  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteByAccountId q = new TravelerReplicasDeleteByAccountId(accountId); 
		int ret;
		try {
			ret = q.executeStatement(false, false); 
		}
		finally 
		{
			// Runs whether or not the delete succeeds, so the migration executor never stays
			// installed on this thread after the call.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(long accountId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		TravelerReplicasDeleteByAccountId q = new TravelerReplicasDeleteByAccountId(accountId); 
		int ret = q.executeStatement(filter, false, false); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long accountId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteByAccountId q = new TravelerReplicasDeleteByAccountId(accountId); 
		int ret;
		try {
			ret = q.executeStatement(filter, false, false); 
		} 
		finally 
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * Constructor for statement  
	 */
	public TravelerReplicasDeleteByAccountId(long accountId )
	{
		 m_accountId = accountId;
	}
	
	/** 
	 * set the parms in the statement.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Binds the stored id to the one placeholder, which is index 1 in JDBC's one-based
		// numbering.
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
}
