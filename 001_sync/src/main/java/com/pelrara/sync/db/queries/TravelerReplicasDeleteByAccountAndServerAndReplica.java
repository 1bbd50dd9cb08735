/*
 * Deletes the travelerreplicas rows that match one account id, server id and replica id together,
 * returning the affected-row count from the inherited executeStatement. Callers use a static
 * execute or executeEnterpriseMigration method, with or without an ISQLExceptionFilter. Each one
 * builds a new instance whose constructor stores the three keys, which setParameters later binds.
 * The migration variants swap the thread's default StatementExecuter for the length of the call
 * and reset it in a finally block.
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
 * Delete from TRAVELERREPLICAS where ACCOUNT_ID = ? and SERVER_ID = ? and REPLICA_ID = ?.
 */
public final class TravelerReplicasDeleteByAccountAndServerAndReplica extends AbstractUpdateStatement
{
	/**
	 * The three conditions are joined by AND, so a row is removed only when every column matches.
	 * For example, accountId 7, serverId 3 and replicaId "r1" leave a row with account 7, server 3
	 * and replica "r2" in place.
	 */
	private static final String s_SQL = "DELETE FROM travelerreplicas WHERE ACCOUNT_ID=? AND SERVER_ID=? AND REPLICA_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(TRAVELERREPLICAS)where ACCOUNT_ID=? AND SERVER_ID=? AND REPLICA_ID=?");
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(long accountId,long serverId,String replicaId )  throws PersistenceException
	{
		TravelerReplicasDeleteByAccountAndServerAndReplica q = new TravelerReplicasDeleteByAccountAndServerAndReplica(accountId,serverId,replicaId); 
		int ret = q.executeStatement(false, false); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long accountId,long serverId,String replicaId )  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteByAccountAndServerAndReplica q = new TravelerReplicasDeleteByAccountAndServerAndReplica(accountId,serverId,replicaId); 
		// Left unassigned here. Java accepts the later return because an exception from the try
		// block propagates past it, so the return is reached only after the assignment has run.
		int ret;
		try {
			ret = q.executeStatement(false, false); 
		}
		finally 
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(long accountId,long serverId,String replicaId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		TravelerReplicasDeleteByAccountAndServerAndReplica q = new TravelerReplicasDeleteByAccountAndServerAndReplica(accountId,serverId,replicaId); 
		// The caller's filter is passed along with the same false, false flags as the unfiltered
		// overload.
		int ret = q.executeStatement(filter, false, false); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long accountId,long serverId,String replicaId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteByAccountAndServerAndReplica q = new TravelerReplicasDeleteByAccountAndServerAndReplica(accountId,serverId,replicaId); 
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
	public TravelerReplicasDeleteByAccountAndServerAndReplica(long accountId,long serverId,String replicaId )
	{
		 m_accountId = accountId;
		 m_serverId = serverId;
		 m_replicaId = replicaId;
	}
	
	/** 
	 * set the parms in the statement.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// JDBC indexes are one-based and follow the order of the placeholders in s_SQL: account,
		// server, replica. Reordering the WHERE clause means renumbering these calls to match.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_serverId);
		statement.setString(3, m_replicaId);
	}

	private final long m_accountId;
	private final long m_serverId;
	private final String m_replicaId;
}
