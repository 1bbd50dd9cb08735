/*
 * Moves push registrations from a user id onto a TS account and device. For rows matching the
 * server, user id and device id, it sets TS_ACCOUNT_ID and TS_DEVICE_ID and clears USER_ID. Each
 * static entry point creates an instance from the five values and runs executeStatement(false,
 * true), optionally with an ISQLExceptionFilter. The executeEnterpriseMigration overloads switch
 * the thread's default statement executor to an EnterpriseMigrationStatementExecutor for the run
 * and reset it in finally.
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

final public class MigratePushUser extends AbstractUpdateStatement
{
	/**
	 * USER_ID is set to NULL, and USER_ID=? never matches NULL, so a row updated once is not
	 * matched again by a repeat call with the same arguments. A null userId likewise matches no
	 * row.
	 */
	private final static String s_SQL = "UPDATE push SET TS_ACCOUNT_ID=?,TS_DEVICE_ID=?,USER_ID=NULL WHERE SERVER=? AND USER_ID=? AND DEVICE_ID=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET TS_ACCOUNT_ID=?,TS_DEVICE_ID=?,USER_ID=NULL WHERE SERVER=? AND USER_ID=? AND DEVICE_ID=?");
    private final long m_tsAccountId;
    private final long m_tsDeviceId;
    private final String m_server;
    private final String m_userId;
    private final String m_deviceId;

 	public String getSqlString()
 	{
		return s_SQL;
	}

	/**
	 * Returns whatever int executeStatement reports; the statement object is dropped after the
	 * call.
	 */
	static public int execute(long tsAccountId, long tsDeviceId, String server, String userId, String deviceId) throws PersistenceException
	{
		MigratePushUser q = new MigratePushUser(tsAccountId, tsDeviceId, server, userId, deviceId);
		return(q.executeStatement(false, true));
	}

	static public int executeEnterpriseMigration(long tsAccountId, long tsDeviceId, String server, String userId, String deviceId) throws PersistenceException
	{
	    // set the statement executor
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigratePushUser q = new MigratePushUser(tsAccountId, tsDeviceId, server, userId, deviceId);

		int ret;
		try
		{
			ret = q.executeStatement(false, true);
		}
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
	}

	static public int execute(long tsAccountId, long tsDeviceId, String server, String userId, String deviceId, ISQLExceptionFilter filter) throws PersistenceException
    {
		MigratePushUser q = new MigratePushUser(tsAccountId, tsDeviceId, server, userId, deviceId);
		return(q.executeStatement(filter, false, true));
	}
    
    static public int executeEnterpriseMigration(long tsAccountId, long tsDeviceId, String server, String userId, String deviceId, ISQLExceptionFilter filter) throws PersistenceException
    {
        // set the statement executor
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigratePushUser q = new MigratePushUser(tsAccountId, tsDeviceId, server, userId, deviceId);

		int ret;
        try
        {
        	ret = q.executeStatement(filter, false, true);
        }
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
    }
	
	public MigratePushUser(long tsAccountId, long tsDeviceId, String server, String userId, String deviceId)
	{
		m_tsAccountId		             = tsAccountId;
		m_tsDeviceId		             = tsDeviceId;
		m_server		             = server;
		m_userId		             = userId;
		m_deviceId		             = deviceId;
	}
		
	/**
	 * Parameters 1 and 2 fill the SET clause and 3 to 5 the WHERE clause. For example, execute(7,
	 * 9, "s", "u", "d") writes 7 and 9 as the new ids for rows with server "s", user "u" and
	 * device "d".
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        statement.setLong	(1, m_tsAccountId);
        statement.setLong	(2, m_tsDeviceId);
        statement.setString	(3, m_server);
        statement.setString	(4, m_userId);
        statement.setString	(5, m_deviceId);
    }
}
