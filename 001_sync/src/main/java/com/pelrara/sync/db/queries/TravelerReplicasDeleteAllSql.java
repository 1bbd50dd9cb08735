/*
 * Removes every row of the travelerreplicas table and returns the count reported by the inherited
 * executeStatement. Each static entry point builds a fresh statement and hands it to
 * executeStatement, which takes the SQL from getSqlString and binds nothing in setParameters. The
 * EnterpriseMigration variants first install an EnterpriseMigrationStatementExecutor as the
 * thread's default and restore the default afterwards.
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

public final class TravelerReplicasDeleteAllSql extends AbstractUpdateStatement
{
	/**
	 * The always-true 1=1 condition matches every row, so the statement empties the table instead
	 * of filtering it.
	 */
	private static final String s_SQL = "DELETE FROM travelerreplicas WHERE 1=1";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(TRAVELERREPLICAS)where 1=1");
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * @return number of rows affected (int)
	 */
	public static int execute()  throws PersistenceException
	{
		TravelerReplicasDeleteAllSql q = new TravelerReplicasDeleteAllSql(); 
		// Both plain entry points here pass false then true, while
		// TravelerReplicasDeleteByAccountId, TravelerReplicasDeleteByServerId and
		// TravelerReplicasDeleteByAccountAndServerAndReplica pass false, false.
		int ret = q.executeStatement(false, true); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration()  throws PersistenceException
	{
		// The thread default is switched before the statement is built and run. The finally block
		// below puts it back even if executeStatement throws, so later statements on this thread
		// use the normal executor again.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteAllSql q = new TravelerReplicasDeleteAllSql(); 
		int ret;
		try {
			ret = q.executeStatement(false, true); 
		} 
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(ISQLExceptionFilter filter)  throws PersistenceException
	{
		TravelerReplicasDeleteAllSql q = new TravelerReplicasDeleteAllSql(); 
		int ret = q.executeStatement(filter, false, true); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteAllSql q = new TravelerReplicasDeleteAllSql(); 
		int ret;
		try {
			ret  = q.executeStatement(filter, false, true);
		} 
		finally 
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/** 
	 * set the parms in the statement.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// no parms for this statement
	}
}
