/*
 * Updates one account/record/device row in ts_record_mapping: it zeroes TS_TAGGED_FOR_SLOW_SYNC
 * and writes caller-supplied values into TS_TIME_SYNC_IN_DEVICE and TS_FOLDER_GUD_RECORD_ID. Each
 * static execute method constructs an instance holding all five values and calls the inherited
 * executeStatement. That call gets s_SQL through getSqlString and binds the values through
 * setParameters. The executeEnterpriseMigration forms install an
 * EnterpriseMigrationStatementExecutor as the thread default for one call and remove it in
 * finally. The filter forms hand their ISQLExceptionFilter to executeStatement.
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

public final class UpdateRecordMappingForUpToDate extends AbstractUpdateStatement {

	/**
	 * There are five placeholders: the two SET values come first and the three key columns follow.
	 * That is why the constructor and setParameters take the new values before the ids.
	 */
	private static final String s_SQL = 
		"UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,TS_TIME_SYNC_IN_DEVICE=?,TS_FOLDER_GUD_RECORD_ID=? " +
		"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"update @tab(ts_record_mapping)" +
		"set ts_tagged_for_slow_sync=0," +
		"ts_time_sync_in_device=?," +
		"ts_folder_gud_record_id=? " +
		"where " +
		"ts_account_id=? and " +
		"ts_gud_record_id=? and " +
		"ts_device_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Holds the value written to TS_TIME_SYNC_IN_DEVICE. The next field holds the folder record id
	 * written by the same statement.
	 */
	private final long m_tsTimeSyncInDevice;
	private final long m_tsFolderGudRecordId;
	private final long m_accountId;
	private final long m_gudRecordId;
	private final long m_deviceId;
	
    public static int execute(
		long tsTimeSyncInDevice, 
		long tsFolderGudRecordId, 
		long accountId, 
		long gudRecordId, 
		long deviceId)
	 throws PersistenceException
	 {
			UpdateRecordMappingForUpToDate q = new UpdateRecordMappingForUpToDate(
					tsTimeSyncInDevice, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
			return q.executeStatement(false, false);
	 } // execute

    public static int executeEnterpriseMigration(
		long tsTimeSyncInDevice, 
		long tsFolderGudRecordId, 
		long accountId, 
		long gudRecordId, 
		long deviceId)
     throws PersistenceException
     {
 		   // Installed before construction and outside the try, then removed in finally. An
 		   // exception from executeStatement therefore cannot leave the migration executer as this
 		   // thread's default.
 		   StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

    		UpdateRecordMappingForUpToDate q = new UpdateRecordMappingForUpToDate(
    			    tsTimeSyncInDevice, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
    		int ret;
    		try {
    		    ret = q.executeStatement(false, false);
    		} finally {
    		    StatementExecuter.resetThreadDefaultStatementExecuter();
    		}
    		return ret;
     } // executeEnterpriseMigration
	
    public static int execute(
		long tsTimeSyncInDevice, 
		long tsFolderGudRecordId, 
		long accountId, 
		long gudRecordId, 
		long deviceId,
		ISQLExceptionFilter filter)
	 throws PersistenceException
	 {
			UpdateRecordMappingForUpToDate q = new UpdateRecordMappingForUpToDate(
					tsTimeSyncInDevice, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
			return q.executeStatement(filter, false, false);
	 } // execute

    public static int executeEnterpriseMigration(
		long tsTimeSyncInDevice, 
		long tsFolderGudRecordId, 
		long accountId, 
		long gudRecordId, 
		long deviceId,
		ISQLExceptionFilter filter)
     throws PersistenceException
     {
 		   // Same set-then-reset pattern as the unfiltered variant. The only difference is that
 		   // the filter is forwarded to executeStatement.
 		   StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

    		UpdateRecordMappingForUpToDate q = new UpdateRecordMappingForUpToDate(
    			    tsTimeSyncInDevice, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
    		int ret;
    		try {
    		    ret = q.executeStatement(filter, false, false);
    		} finally {
    		    StatementExecuter.resetThreadDefaultStatementExecuter();
    		}
    		return ret;
     } // executeEnterpriseMigration
    
	/**
	 * Argument order mirrors placeholder order. All five parameters are long, so swapping two of
	 * them still compiles but silently writes the wrong column or matches the wrong row.
	 */
	public UpdateRecordMappingForUpToDate(
		long tsTimeSyncInDevice, 
		long tsFolderGudRecordId, 
		long accountId, 
		long gudRecordId, 
		long deviceId) {
		super();
		m_tsTimeSyncInDevice = tsTimeSyncInDevice;
		m_tsFolderGudRecordId = tsFolderGudRecordId;
		m_accountId = accountId;
		m_gudRecordId = gudRecordId;
		m_deviceId = deviceId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// For example, execute(500, 7, 1, 2, 3) binds 500 to TS_TIME_SYNC_IN_DEVICE and 7 to
		// TS_FOLDER_GUD_RECORD_ID. It then matches TS_ACCOUNT_ID=1, TS_GUD_RECORD_ID=2 and
		// TS_DEVICE_ID=3.
		statement.setLong(1, m_tsTimeSyncInDevice);
		statement.setLong(2, m_tsFolderGudRecordId);
		statement.setLong(3, m_accountId);
		statement.setLong(4, m_gudRecordId);
		statement.setLong(5, m_deviceId);
	}
}
