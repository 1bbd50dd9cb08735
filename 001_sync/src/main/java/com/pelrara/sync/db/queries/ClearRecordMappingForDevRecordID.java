/*
 * Detaches a record mapping from its device record by setting TS_DEVICE_RECORD_ID to NULL on the
 * rows matching an account, a device record id and a device id. One statement text serves every
 * platform, and setParameters binds the three values in WHERE-clause order. The static helpers run
 * the statement directly or under a temporarily installed EnterpriseMigrationStatementExecutor. A
 * mapping left with a null device record id is what CleanupRecordMapCompletedDeletes later removes
 * once its GUD record has no live timestamp.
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
 * Clear the device record id of a record mapping. Parameters:
 * accountid, device record id, device id.
 */
public final class ClearRecordMappingForDevRecordID extends AbstractUpdateStatement 
{    
    /**
     * No dialect-specific text is needed because the statement uses only NULL and plain equality
     * tests.
     */
    private static final String s_SQL = "UPDATE ts_record_mapping SET TS_DEVICE_RECORD_ID=NULL WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_RECORD_ID=? AND TS_DEVICE_ID=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_device_record_id=null where ts_account_id=? and ts_device_record_id=? and ts_device_id=?"); 
    
    private final long m_accountid;
    /**
     * This id is held as a String, unlike the numeric account and device ids, and is bound with
     * setString.
     */
    private final String m_deviceRecordId;
    private final long m_deviceid;
    
    /**
     * @return the SQL string for the target database platform.
     */
    public String getSqlString()
    {
        return s_SQL;
    }   

    public static int execute(long accountid, String deviceRecordId, long deviceid)
    throws PersistenceException
    {
        ClearRecordMappingForDevRecordID q = new ClearRecordMappingForDevRecordID(accountid, deviceRecordId, deviceid);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(long accountid, String deviceRecordId, long deviceid)
    throws PersistenceException
    {
        // The executer is set before the statement is built and reset in finally, which keeps it
        // off the thread once this call ends, whether normally or by exception.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ClearRecordMappingForDevRecordID q = new ClearRecordMappingForDevRecordID(accountid, deviceRecordId, deviceid);
        int ret;
        try {
        	ret=q.executeStatement(false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }

    public static int execute(long accountid, String deviceRecordId, long deviceid, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        ClearRecordMappingForDevRecordID q = new ClearRecordMappingForDevRecordID(accountid, deviceRecordId, deviceid);
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeEnterpriseMigration(long accountid, String deviceRecordId, long deviceid, ISQLExceptionFilter filter)
    throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        ClearRecordMappingForDevRecordID q = new ClearRecordMappingForDevRecordID(accountid, deviceRecordId, deviceid);
        int ret;
        try {
        	ret=q.executeStatement(filter, false, false);
        } finally {
        	StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;   
    }

	public ClearRecordMappingForDevRecordID(long accountid, String deviceRecordId, long deviceid) {
		super();
		m_accountid= accountid;
		m_deviceRecordId= deviceRecordId;
		m_deviceid= deviceid;
	}

    /* (non-Javadoc)
     * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // The order matches the WHERE clause: account, device record id, device id. If the device
        // record id is bound as SQL NULL, the equality test matches no row and nothing is updated.
        statement.setLong(1, m_accountid);
        statement.setString(2, m_deviceRecordId);
        statement.setLong(3, m_deviceid);
    }

}
