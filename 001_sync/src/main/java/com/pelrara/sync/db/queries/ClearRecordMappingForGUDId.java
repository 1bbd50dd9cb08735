/*
 * Clears the device-side state of ts_record_mapping rows that match an account id, a GUD record id
 * and a device id. TS_TIME_SYNC_IN_DEVICE, TS_CHANGE_READ and TS_CHANGE_MOVE are set to 0 and
 * TS_DEVICE_RECORD_ID to NULL. Each static entry point builds an instance holding the three ids
 * and calls the inherited executeStatement, which takes its SQL from getSqlString and binds values
 * through setParameters. The migration variants install an EnterpriseMigrationStatementExecutor as
 * the thread's default executor for that one call, and the filter variants hand an
 * ISQLExceptionFilter through to executeStatement.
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

public final class ClearRecordMappingForGUDId extends AbstractUpdateStatement {
	private static final String s_SQL =
		"UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_DEVICE_RECORD_ID=NULL,TS_CHANGE_READ=0,TS_CHANGE_MOVE=0 " +
		"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_device_record_id=null,ts_change_read=0,ts_change_move=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
	/**
	 * Example: execute(7, 42, 3) binds 7, 42 and 3 to the three placeholders in that order and
	 * returns the int that executeStatement produces. Both flags are passed as false here and in
	 * every other entry point of this class.
	 */
	public static int execute (long accountid,long gudID,long deviceid) throws PersistenceException
	{
		ClearRecordMappingForGUDId q = new ClearRecordMappingForGUDId(accountid,gudID,deviceid);
		return q.executeStatement(false,false);
	}

	
	public static int executeEnterpriseMigration (long accountid,long gudID,long deviceid) throws PersistenceException
	{
		 // The executor is set before the statement runs so this call uses the migration executor.
		 // It is reset in finally so that a thrown PersistenceException does not leave the
		 // override in place for later statements on the same thread.
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClearRecordMappingForGUDId q = new ClearRecordMappingForGUDId(accountid,gudID,deviceid);
            int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
	
	
	public static int execute(long accountid, long gudID, long deviceid, ISQLExceptionFilter filter) throws PersistenceException
	{
		ClearRecordMappingForGUDId q = new ClearRecordMappingForGUDId(accountid, gudID, deviceid);
		// Same as the three-argument execute, except that the filter is given to executeStatement
		// along with the two false flags.
		return q.executeStatement(filter, false, false);
	}

	
	public static int executeEnterpriseMigration(long accountid, long gudID, long deviceid, ISQLExceptionFilter filter) throws PersistenceException
	{
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClearRecordMappingForGUDId q = new ClearRecordMappingForGUDId(accountid,gudID,deviceid);
            int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
    
	private final long m_accountid;
	private final long m_gudID;
    private final long m_deviceid;
    
		public ClearRecordMappingForGUDId(long accountid, long gudID, long deviceid) {
		m_accountid = accountid;
    	m_gudID = gudID;
    	m_deviceid = deviceid;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// The indexes must follow the placeholder order of the WHERE clause: account, GUD record,
		// device. All three are long, so swapping two arguments still compiles and binds but
		// matches different rows.
		statement.setLong(1,m_accountid);
		statement.setLong(2,m_gudID);
		statement.setLong(3, m_deviceid);
	}
}
