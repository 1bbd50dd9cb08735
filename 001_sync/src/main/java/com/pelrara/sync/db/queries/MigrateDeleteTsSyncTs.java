/*
 * Deletes the sync-timestamp rows of one device within one account from TS_SYNC_TIMESTAMP. Static
 * entry points create a new instance per call and run it with executeStatement(false, false);
 * overloads taking an ISQLExceptionFilter pass that filter through. The enterprise-migration
 * variants set an EnterpriseMigrationStatementExecutor as the thread default, run the statement,
 * and reset the default in finally, so the set and the reset stay paired even when the delete
 * fails.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

final public class MigrateDeleteTsSyncTs extends AbstractUpdateStatement
{
	/**
	 * Both keys must match, so a device id with no row under the given account deletes nothing,
	 * and repeating a call that already succeeded also matches nothing.
	 */
	private final static String s_SQL = "DELETE FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(TS_SYNC_TIMESTAMP)where ts_account_id=? and ts_device_id=?");
	private final long m_accountId;
	private final long m_tsdeviceid;
	
 	public String getSqlString()
 	{
		return s_SQL;
	}

	static public int execute(long accountId, long tsdeviceid) throws PersistenceException
	{
		MigrateDeleteTsSyncTs q = new MigrateDeleteTsSyncTs(accountId, tsdeviceid);
		return(q.executeStatement(false, false));
	}

	static public int executeEnterpriseMigration(long accountId, long tsdeviceid) throws PersistenceException
	{
	    // set the statement executor
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		// The instance is created only after the thread default is installed, so the thread is
		// already switched when the constructor calls SimpleDerbyStatementExecuter.getExecuter().
		MigrateDeleteTsSyncTs q = new MigrateDeleteTsSyncTs(accountId, tsdeviceid);

		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		}
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
	}

	static public int execute(long accountId, long tsdeviceid, ISQLExceptionFilter filter) throws PersistenceException
    {
		MigrateDeleteTsSyncTs q = new MigrateDeleteTsSyncTs(accountId, tsdeviceid);
		return(q.executeStatement(filter, false, false));
	}
    
    static public int executeEnterpriseMigration(long accountId, long tsdeviceid, ISQLExceptionFilter filter) throws PersistenceException
    {
        // set the statement executor
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigrateDeleteTsSyncTs q = new MigrateDeleteTsSyncTs(accountId, tsdeviceid);

		int ret;
        try
        {
        	ret = q.executeStatement(filter, false, false);
        }
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
    }
	
	public MigrateDeleteTsSyncTs(long accountId, long tsdeviceid)
	{
		super( SimpleDerbyStatementExecuter.getExecuter() );
		m_accountId		             = accountId;
		m_tsdeviceid			     = tsdeviceid;
	}
			
	/**
	 * Binding order follows s_SQL: account id first, then device id.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        statement.setLong	(1, m_accountId);
        statement.setLong	(2, m_tsdeviceid);
    }
}
