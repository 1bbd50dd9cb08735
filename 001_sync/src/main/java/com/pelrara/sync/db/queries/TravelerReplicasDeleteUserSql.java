/*
 * Deletes the travelerreplicas rows of one account id and returns the row count reported by the
 * inherited executeStatement. Its statement text is the same as in
 * TravelerReplicasDeleteByAccountId; what differs is that each call here passes true as the second
 * executeStatement flag instead of false. Entry points come in plain, filtered and
 * EnterpriseMigration forms. The EnterpriseMigration forms install a thread-default
 * EnterpriseMigrationStatementExecutor and reset it in a finally block.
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
public final class TravelerReplicasDeleteUserSql extends AbstractUpdateStatement
{
	private static final String s_SQL = "DELETE FROM travelerreplicas WHERE ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(TRAVELERREPLICAS)where ACCOUNT_ID=?");
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(long accountId )  throws PersistenceException
	{
		TravelerReplicasDeleteUserSql q = new TravelerReplicasDeleteUserSql(accountId); 
		// Passes false, true, matching TravelerReplicasDeleteAllSql rather than the other keyed
		// deletes.
		int ret = q.executeStatement(false, true); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long accountId )  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteUserSql q = new TravelerReplicasDeleteUserSql(accountId); 
		int ret;
		try {
			ret = q.executeStatement(false, true); 
		} 
		finally 
		{
			// Resetting here, and not after the return, keeps the migration executor from staying
			// on this thread for later statements when the delete throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(long accountId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		TravelerReplicasDeleteUserSql q = new TravelerReplicasDeleteUserSql(accountId); 
		int ret = q.executeStatement(filter, false, true); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long accountId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteUserSql q = new TravelerReplicasDeleteUserSql(accountId); 
		int ret;
		try {
			// The filter goes to executeStatement together with the same false, true flags.
			ret = q.executeStatement(filter, false, true); 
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
	public TravelerReplicasDeleteUserSql(long accountId )
	{
		 m_accountId = accountId;
	}
	
	/** 
	 * set the parms in the statement.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Binds the account id to placeholder 1; the SQL has no other parameters.
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
}
