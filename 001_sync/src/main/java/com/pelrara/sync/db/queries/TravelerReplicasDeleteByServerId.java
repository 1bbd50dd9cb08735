/*
 * Deletes all travelerreplicas rows recorded under one server id and returns the affected-row
 * count from the inherited executeStatement. A static method constructs an instance with the id,
 * and the base class runs s_SQL and calls setParameters to bind that id. The migration variants
 * wrap this in a temporary thread-default EnterpriseMigrationStatementExecutor, which the finally
 * block removes.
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
 * Delete from TRAVELERREPLICAS where SERVER_ID = ?.
 */
public final class TravelerReplicasDeleteByServerId extends AbstractUpdateStatement
{
	/**
	 * Filters on SERVER_ID alone, so the rows of every account and replica on that server are
	 * removed together.
	 */
	private static final String s_SQL = "DELETE FROM travelerreplicas WHERE SERVER_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(TRAVELERREPLICAS)where SERVER_ID=?");
	
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * @return number of rows affected (int)
	 */
	public static int execute(long serverId )  throws PersistenceException
	{
		TravelerReplicasDeleteByServerId q = new TravelerReplicasDeleteByServerId(serverId); 
		int ret = q.executeStatement(false, false); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long serverId )  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteByServerId q = new TravelerReplicasDeleteByServerId(serverId); 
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
	public static int execute(long serverId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		TravelerReplicasDeleteByServerId q = new TravelerReplicasDeleteByServerId(serverId); 
		int ret = q.executeStatement(filter, false, false); 
		return ret;
	}
	/**
	 * @return number of rows affected (int)
	 */
	public static int executeEnterpriseMigration(long serverId ,ISQLExceptionFilter filter)  throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasDeleteByServerId q = new TravelerReplicasDeleteByServerId(serverId); 
		int ret;
		try {
			// Same flags as the unfiltered migration overload, plus the caller's filter.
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
	public TravelerReplicasDeleteByServerId(long serverId )
	{
		 m_serverId = serverId;
	}
	
	/** 
	 * set the parms in the statement.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setLong(1, m_serverId);
	}

	/**
	 * Set once in the constructor; because it is final, an instance always deletes by the server
	 * id it was built with.
	 */
	private final long m_serverId;
}
