/*
 * Issues an UPDATE on ts_gud_timestamp that sets TS_HASHCODE to its own value. It touches, without
 * changing, the logically deleted rows of one account and type field whose record ids appear in
 * ts_record_mapping for a device with a slow-sync tag at or above a threshold. Unlike the email
 * variant, it applies no folder filter. The constructor stores the four arguments, setParameters
 * binds them into six placeholders, and each static helper builds an instance and returns the int
 * from executeStatement, optionally under the migration executor or with an ISQLExceptionFilter.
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

public final class RowLockLogicalDeletedTaggedPIMRecords extends AbstractUpdateStatement {
	
	/**
	 * TS_LOGICAL_DEL<>0 keeps only rows whose flag is nonzero, and the >= test makes tsTaggedForSS
	 * a lower bound.
	 */
	private static final String s_SQL = "UPDATE ts_gud_timestamp SET TS_HASHCODE=TS_HASHCODE WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_LOGICAL_DEL<>0 AND TS_GUD_RECORD_ID IN(SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC>=? AND TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?)";


	public String getSqlString() {
		return s_SQL;
	}
	

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_gud_timestamp)set ts_hashcode=ts_hashcode where ts_account_id=? and ts_type_field_id=? and ts_logical_del<>0 AND ts_gud_record_id IN(SELECT ts_gud_record_id FROM @tab(ts_record_mapping)WHERE ts_device_id=? AND ts_tagged_for_slow_sync>=? AND ts_account_id=? AND ts_type_field_id=?)");
	private final long m_ACCOUNTID;
	private final long m_typeFieldId;
	private final long m_tsDeviceId;
	private final int m_tsTaggedForSS;
	
	/**
	 * Both executeStatement flags are fixed at false here, not taken from configuration.
	 */
	public static int execute(long ACCOUNTID, long typeFieldId, long tsDeviceId, int tsTaggedForSS) throws PersistenceException {
	    RowLockLogicalDeletedTaggedPIMRecords q = new RowLockLogicalDeletedTaggedPIMRecords(ACCOUNTID, typeFieldId, tsDeviceId, tsTaggedForSS);
	    return q.executeStatement(false, false);
	}
	    
	 public static int executeEnterpriseMigration(long ACCOUNTID, long typeFieldId, long tsDeviceId, int tsTaggedForSS) throws PersistenceException {
	        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
	        RowLockLogicalDeletedTaggedPIMRecords q = new RowLockLogicalDeletedTaggedPIMRecords(ACCOUNTID, typeFieldId, tsDeviceId, tsTaggedForSS);
	        int ret;
	        try {
	            ret = q.executeStatement(false, false);
	        } finally {
	            // Resetting in finally keeps the migration executor from outliving this one
	            // statement on the thread, even when it throws.
	            StatementExecuter.resetThreadDefaultStatementExecuter();
	        }
	        return ret;
	    }
	
	/**
	 * Passes filter to executeStatement; the update and its bindings are the same as in the plain
	 * execute.
	 */
	public static int execute(long ACCOUNTID, long typeFieldId, long tsDeviceId, int tsTaggedForSS, ISQLExceptionFilter filter)
	throws PersistenceException {
        RowLockLogicalDeletedTaggedPIMRecords q = new RowLockLogicalDeletedTaggedPIMRecords(ACCOUNTID, typeFieldId, tsDeviceId, tsTaggedForSS);
        return q.executeStatement(filter, false, false);
	}

    public static int executeEnterpriseMigration(long ACCOUNTID, long typeFieldId, long tsDeviceId, int tsTaggedForSS, ISQLExceptionFilter filter)
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        RowLockLogicalDeletedTaggedPIMRecords q = new RowLockLogicalDeletedTaggedPIMRecords(ACCOUNTID, typeFieldId, tsDeviceId, tsTaggedForSS);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
	
	public RowLockLogicalDeletedTaggedPIMRecords (long ACCOUNTID, long typeFieldId, long tsDeviceId, int tsTaggedForSS) {
		m_ACCOUNTID	= ACCOUNTID;
		m_typeFieldId	= typeFieldId;
		m_tsDeviceId	= tsDeviceId;
		m_tsTaggedForSS	= tsTaggedForSS;
	}
	
	/**
	 * Indices 1-2 are account and type for the outer WHERE, and 3-6 sit inside the subquery:
	 * device, tag threshold, then account and type again, so account and type are bound twice.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_ACCOUNTID);
		statement.setLong(2, m_typeFieldId);
		statement.setLong(3, m_tsDeviceId);
		statement.setInt(4, m_tsTaggedForSS);
		statement.setLong(5, m_ACCOUNTID);
		statement.setLong(6, m_typeFieldId);
	}
}
