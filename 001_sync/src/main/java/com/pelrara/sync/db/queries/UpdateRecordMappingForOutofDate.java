/*
 * Clears TS_TAGGED_FOR_SLOW_SYNC and TS_TIME_SYNC_IN_DEVICE to zero on the ts_record_mapping rows
 * that match one account, one record and one device. Each static entry point builds an instance
 * holding the three ids. The inherited executeStatement then runs s_SQL, taken from getSqlString,
 * after setParameters binds those ids. The executeEnterpriseMigration variants make an
 * EnterpriseMigrationStatementExecutor the thread's default executer for that single call and
 * reset it afterwards. The filter variants pass an ISQLExceptionFilter through to
 * executeStatement.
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

public final class UpdateRecordMappingForOutofDate extends AbstractUpdateStatement {

	/**
	 * Both columns get literal zeros, so only the three WHERE placeholders are bound. Their order
	 * here fixes the indexes used in setParameters.
	 */
	private static final String s_SQL = 
		"UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,TS_TIME_SYNC_IN_DEVICE=0 " +
		"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"update @tab(ts_record_mapping)" +
		"set ts_tagged_for_slow_sync=0," +
		"ts_time_sync_in_device=0 " +
		"where ts_account_id=? and " +
		"ts_gud_record_id=? and " +
		"ts_device_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	
	private final long m_accountId;
	private final long m_gudRecordId;
	private final long m_deviceId;
	
    public static int execute(
		long accountId, 
		long gudRecordId, 
		long deviceId) 
	 throws PersistenceException 
	 {
			UpdateRecordMappingForOutofDate q = new UpdateRecordMappingForOutofDate(accountId, gudRecordId, deviceId);
			return q.executeStatement(false, false);
	 } // execute
    
    
    public static int executeEnterpriseMigration(
    		long accountId, 
    		long gudRecordId, 
    		long deviceId) 
    	 throws PersistenceException 
     {
    	   // Set before the try so that the finally reset runs whether executeStatement returns or
    	   // throws. Later statements on this thread then go back to the default executer.
    	   StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	
    		UpdateRecordMappingForOutofDate q = new UpdateRecordMappingForOutofDate(accountId, gudRecordId, deviceId);
    		int ret;
    		try {
    		    ret = q.executeStatement(false, false);
    		} finally {
    		    StatementExecuter.resetThreadDefaultStatementExecuter();
    		}
    		return ret;
     } // executeEnterpriseMigration

    public static int execute(
		long accountId, 
		long gudRecordId, 
		long deviceId,
		ISQLExceptionFilter filter) 
	 throws PersistenceException 
	 {
			UpdateRecordMappingForOutofDate q = new UpdateRecordMappingForOutofDate(accountId, gudRecordId, deviceId);
			return q.executeStatement(filter, false, false);
	 } // execute

    
    public static int executeEnterpriseMigration(
    		long accountId, 
    		long gudRecordId, 
    		long deviceId,
    		ISQLExceptionFilter filter) 
    	 throws PersistenceException 
     {
    	   StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	
    		UpdateRecordMappingForOutofDate q = new UpdateRecordMappingForOutofDate(accountId, gudRecordId, deviceId);
    		int ret;
    		try {
    		    ret = q.executeStatement(filter, false, false);
    		} finally {
    		    StatementExecuter.resetThreadDefaultStatementExecuter();
    		}
    		return ret;
     } // executeEnterpriseMigration

    
	public UpdateRecordMappingForOutofDate(long accountId, long gudRecordId, long deviceId) {
		super();
		m_accountId = accountId;
		m_gudRecordId = gudRecordId;
		m_deviceId = deviceId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Indexes follow s_SQL: 1 is the account, 2 the record, 3 the device. For example,
		// execute(1, 2, 3) updates rows with TS_ACCOUNT_ID=1, TS_GUD_RECORD_ID=2 and
		// TS_DEVICE_ID=3.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_gudRecordId);
		statement.setLong(3, m_deviceId);
	}
	
	
}
