/*
 * Deletes the sec_records rows that match a creation time together with a user id and a device id.
 * Every static method builds a new instance and calls the inherited executeStatement with both
 * flags false; executeStatement draws the SQL from getSqlString and the bound values from
 * setParameters. The enterprise migration variants make a new EnterpriseMigrationStatementExecutor
 * the thread default executer for that one call and restore the default in finally. The filtered
 * variants also pass an ISQLExceptionFilter along.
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

public final class DeleteOldSecurityRecord extends AbstractUpdateStatement
{
	
	private final long m_timeCreated;
	
	private final String m_userId;
	
	private final String m_deviceId;
	

	/**
	 * CREATION_TIME is tested for equality, not used as a cutoff, so only records with exactly
	 * that time value for the given user and device are removed.
	 */
	private final static String s_SQL = "DELETE FROM sec_records WHERE CREATION_TIME=? AND USER_ID=? AND DEVICE_ID=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(SEC_RECORDS)" +
			"where CREATION_TIME=? AND USER_ID=? and DEVICE_ID=?");

	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute(final long timeCreated, final String userId, final String deviceId) throws PersistenceException
	{
		DeleteOldSecurityRecord q = new DeleteOldSecurityRecord(timeCreated, userId, deviceId);
		return q.executeStatement(false, false);
	}
	
	/**
	 * The reset in finally stops the migration executer from staying the thread default if the
	 * delete throws.
	 */
	public static int executeEnterpriseMigration(final long timeCreated, final String userId, final String deviceId) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteOldSecurityRecord q = new DeleteOldSecurityRecord(timeCreated, userId, deviceId);
		try
		{
			return q.executeStatement(false, false);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	public static int execute(final long timeCreated, final String userId, final String deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		DeleteOldSecurityRecord q = new DeleteOldSecurityRecord(timeCreated, userId, deviceId);
		return q.executeStatement(filter, false, false);
	}
	
	public static int executeEnterpriseMigration(final long timeCreated, final String userId, final String deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// tell statement manager to use special executer
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteOldSecurityRecord q = new DeleteOldSecurityRecord(timeCreated, userId, deviceId);
		try
		{
			return q.executeStatement(filter, false, false);
		}
		finally
		{
			// remember to return to normal executer
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Constructor
	 */
	public DeleteOldSecurityRecord(final long timeCreated, final String userId, final  String deviceId)
	{
		this.m_timeCreated = timeCreated;
		this.m_userId = userId;
		this.m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(final PreparedStatement statement) throws SQLException
	{
		// The time is bound as a long and the ids as strings. For example, execute(1000, "u1",
		// "d1") binds 1000, u1 and d1 to parameters 1, 2 and 3.
		statement.setLong(1, this.m_timeCreated);
		statement.setString(2, this.m_userId);
		statement.setString(3, this.m_deviceId);
	}

}
