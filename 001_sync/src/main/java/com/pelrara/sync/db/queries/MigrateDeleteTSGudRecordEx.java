/*
 * Deletes the TS_GUD_RECORD_EX rows that match one account id and one record id. Each static entry
 * point builds a new instance and runs it through executeStatement with both flags false. The
 * instance's setParameters binds the two ids in the order of the placeholders. The
 * executeEnterpriseMigration variants first install an EnterpriseMigrationStatementExecutor as the
 * thread's default executor, then reset it in a finally block. The plain variants leave the thread
 * default untouched.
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

final public class MigrateDeleteTSGudRecordEx extends AbstractUpdateStatement
{
	private final static String s_SQL = "DELETE FROM ts_gud_record_ex WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(TS_GUD_RECORD_EX)where ts_account_id=? and ts_gud_record_id=?");
	private final long m_accountId;
	private final long m_gudRecordId;
	
 	public String getSqlString()
 	{
		return s_SQL;
	}

	static public int execute(long accountId, long gudRecordId) throws PersistenceException
	{
		MigrateDeleteTSGudRecordEx q = new MigrateDeleteTSGudRecordEx(accountId, gudRecordId);
		return(q.executeStatement(false, false));
	}

	static public int executeEnterpriseMigration(long accountId, long gudRecordId) throws PersistenceException
	{
	    // set the statement executor
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigrateDeleteTSGudRecordEx q = new MigrateDeleteTSGudRecordEx(accountId, gudRecordId);

		int ret;
		try
		{
			// If executeStatement throws, the finally block still resets the thread default, so
			// later statements on this thread do not keep running through the migration executor.
			ret = q.executeStatement(false, false);
		}
    	finally
    	{
    	    // reset to normal statement executor
    		StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
    	
    	return ret;
	}

	/**
	 * Same as the two-argument execute, except that the filter is handed to executeStatement along
	 * with the same false, false flags.
	 */
	static public int execute(long accountId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException
    {
		MigrateDeleteTSGudRecordEx q = new MigrateDeleteTSGudRecordEx(accountId, gudRecordId);
		return(q.executeStatement(filter, false, false));
	}
    
    static public int executeEnterpriseMigration(long accountId, long gudRecordId, ISQLExceptionFilter filter) throws PersistenceException
    {
        // set the statement executor
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );

		MigrateDeleteTSGudRecordEx q = new MigrateDeleteTSGudRecordEx(accountId, gudRecordId);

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
	
	public MigrateDeleteTSGudRecordEx(long accountId, long gudRecordId)
	{
		super( SimpleDerbyStatementExecuter.getExecuter() );
		m_accountId		             = accountId;
		m_gudRecordId			     = gudRecordId;
	}
			
	/**
	 * Index 1 is the account id and index 2 the record id, matching the placeholder order in
	 * s_SQL; reordering either side alone would delete by the wrong keys.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        statement.setLong	(1, m_accountId);
        statement.setLong	(2, m_gudRecordId);
    }
}
