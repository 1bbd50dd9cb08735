/*
 * Resets TS_TAGGED_FOR_SLOW_SYNC to 0 on ts_record_mapping rows matching an account id, a GUD
 * record id and a device id, and leaves every other column unchanged. Static entry points
 * construct an instance holding the three ids and run the inherited executeStatement, which uses
 * getSqlString for the SQL and setParameters to bind the ids. The executeEnterpriseMigration
 * variants wrap that call in setting and resetting the thread's default StatementExecuter. The
 * overloads taking an ISQLExceptionFilter pass it straight to executeStatement.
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

public final class ClearRecordMappingTaggedForSlowSync extends AbstractUpdateStatement {
	private static final String s_SQL =
		"UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0 " +
		"WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }
    
	/**
	 * Example: execute(5, 900, 12) clears the flag only on rows whose account is 5, GUD record is
	 * 900 and device is 12. It returns the int from executeStatement, called with both flags
	 * false.
	 */
	public static int execute (long aAccountId, long aGudRecordId, long aDeviceId) throws PersistenceException
	{
		ClearRecordMappingTaggedForSlowSync q = new ClearRecordMappingTaggedForSlowSync(aAccountId, aGudRecordId, aDeviceId);
		return q.executeStatement(false,false);
	}

	
	public static int executeEnterpriseMigration (long aAccountId, long aGudRecordId, long aDeviceId) throws PersistenceException
	{
		 // Installs the migration executor only for the current thread and only for this call. The
		 // finally block restores the default even when executeStatement throws, so later queries
		 // on the thread are not redirected.
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClearRecordMappingTaggedForSlowSync q = new ClearRecordMappingTaggedForSlowSync(aAccountId, aGudRecordId, aDeviceId);
            int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
	
	
	public static int execute(long aAccountId, long aGudRecordId, long aDeviceId, ISQLExceptionFilter aFilter) throws PersistenceException
	{
		ClearRecordMappingTaggedForSlowSync q = new ClearRecordMappingTaggedForSlowSync(aAccountId, aGudRecordId, aDeviceId);
		// The filter is passed through unchanged. The SQL and the bound values are the same as in
		// the three-argument form.
		return q.executeStatement(aFilter, false, false);
	}

	
	public static int executeEnterpriseMigration(long aAccountId, long aGudRecordId, long aDeviceId, ISQLExceptionFilter aFilter) throws PersistenceException
	{
		 StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            ClearRecordMappingTaggedForSlowSync q = new ClearRecordMappingTaggedForSlowSync(aAccountId, aGudRecordId, aDeviceId);
            int ret;
		try {
			ret = q.executeStatement(aFilter, false, false);
		} finally {
		 	StatementExecuter.resetThreadDefaultStatementExecuter();
		}
               return ret;
    }
    
	private final long m_accountId;
	private final long m_gudRecordId;
    private final long m_deviceId;

	public ClearRecordMappingTaggedForSlowSync(long aAccountId, long aGudRecordId, long aDeviceId) {
		m_accountId = aAccountId;
    	m_gudRecordId = aGudRecordId;
    	m_deviceId = aDeviceId;
	}

	@Override
	protected void setParameters(PreparedStatement aStatement) throws SQLException
	{
		// The binding order must match the WHERE clause: account, then GUD record, then device.
		// Because the three values share one type, an argument mix-up is not caught by the
		// compiler.
		aStatement.setLong(1,m_accountId);
		aStatement.setLong(2,m_gudRecordId);
		aStatement.setLong(3, m_deviceId);
	}
}
