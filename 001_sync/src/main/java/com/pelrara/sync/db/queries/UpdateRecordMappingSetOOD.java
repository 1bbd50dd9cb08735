/*
 * Zeroes TS_TIME_SYNC_IN_DEVICE and TS_TAGGED_FOR_SLOW_SYNC on every ts_record_mapping row for one
 * account and record, whatever the device. Each static entry point builds an instance holding the
 * two ids, and the inherited executeStatement binds them through setParameters. The
 * executeEnterpriseMigration forms install an EnterpriseMigrationStatementExecutor as the thread
 * default for one call and reset it in finally. The filter forms forward an ISQLExceptionFilter.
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

public final class UpdateRecordMappingSetOOD extends AbstractUpdateStatement {

	// TS_TIME_SYNC_IN_DEVICE=0 to force the record to be sent in next fast sync
	// TS_TAGGED_FOR_SLOW_SYNC=0 to undo any tagging that was made in a previous slow sync that has not 
	// actually been sent to device
	private static final String s_SQL = 
		"UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0 " +
		"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
	
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"update @tab(ts_record_mapping)" +
		"set " +
		"ts_time_sync_in_device=0," +
		"ts_tagged_for_slow_sync=0 " +
		"where " +
		"ts_account_id=? and " +
		"ts_gud_record_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Only two keys are held. No device id exists, unlike UpdateRecordMappingForOutofDate, which
	 * narrows the same reset to one TS_DEVICE_ID.
	 */
	private final long m_accountId;
	private final long m_tsGudRecordId;
	
    /**
     * For example, if account 1 and record 2 have mapping rows for three device ids, execute(1, 2)
     * resets all three in one statement.
     */
    public static int execute(long accountId, long tsGudRecordId) throws PersistenceException 
	{
		UpdateRecordMappingSetOOD q = new UpdateRecordMappingSetOOD(accountId, tsGudRecordId);
		return q.executeStatement(false, false);
	} // execute
    
    public static int executeEnterpriseMigration(long accountId, long tsGudRecordId) throws PersistenceException 
        {
	       // Installed before the try and cleared in finally, so the thread's default executer is
	       // restored even when the update throws.
	       StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateRecordMappingSetOOD q = new UpdateRecordMappingSetOOD(accountId, tsGudRecordId);
		int ret;
		try {
		    ret = q.executeStatement(false, false);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	    } // executeEnterpriseMigration
    
	   public static int execute(long accountId, long tsGudRecordId, ISQLExceptionFilter filter) 
	    throws PersistenceException 
	        {
		   UpdateRecordMappingSetOOD q = new UpdateRecordMappingSetOOD(accountId, tsGudRecordId);
		   return q.executeStatement(filter, false, false);
	    } // execute
	   
	   public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, ISQLExceptionFilter filter) 
               throws PersistenceException 
          {
          // Same set-then-reset sequence, with the filter handed to executeStatement.
          StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
              UpdateRecordMappingSetOOD q = new UpdateRecordMappingSetOOD(accountId, tsGudRecordId);
              int ret;
              try {
                  ret = q.executeStatement(filter, false, false);
              } finally {
                  StatementExecuter.resetThreadDefaultStatementExecuter();
              }
              return ret;
       } // executeEnterpriseMigration
	   
	public UpdateRecordMappingSetOOD(long accountId, long tsGudRecordId) {
		super();
		m_accountId = accountId;
		m_tsGudRecordId = tsGudRecordId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Position 1 is the account and position 2 the record, following the WHERE clause order in
		// s_SQL.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_tsGudRecordId);
	}
}
