/*
 * Runs an UPDATE on ts_gud_timestamp that assigns TS_HASHCODE to itself, so no values change but
 * every matching row is written; in databases that lock updated rows, those rows stay locked until
 * the transaction ends. A row matches when it belongs to the given account, type field and folder,
 * is flagged logically deleted, and has a record id listed in ts_record_mapping for the given
 * device with a slow-sync tag at or above the threshold. Static execute helpers build an instance
 * holding the five arguments, whose setParameters binds them into eight placeholders, and return
 * the int from executeStatement.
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

public final class RowLockLogicalDeletedTaggedEmailRecords extends AbstractUpdateStatement {
	
	/**
	 * Account, type field and folder appear in both the outer WHERE and the subquery, so those
	 * values are bound twice.
	 */
	private static final String s_SQL = "UPDATE ts_gud_timestamp SET TS_HASHCODE=TS_HASHCODE WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_LOGICAL_DEL<>0 AND TS_GUD_RECORD_ID IN(SELECT TS_GUD_RECORD_ID FROM ts_record_mapping WHERE TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC>=? AND TS_FOLDER_GUD_RECORD_ID=? AND TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=?)";


	public String getSqlString() {
		return s_SQL;
	}
	

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_gud_timestamp)set ts_hashcode=ts_hashcode where ts_account_id=? and ts_type_field_id=? and ts_folder_gud_record_id=? and ts_logical_del<>0 AND ts_gud_record_id IN(SELECT ts_gud_record_id FROM @tab(ts_record_mapping)WHERE ts_device_id=? AND ts_tagged_for_slow_sync>=? AND ts_folder_gud_record_id=? AND ts_account_id=? AND ts_type_field_id=?)");
	private final long m_ACCOUNTID;
	private final long m_typeFieldId;
	private final long m_folderGudRecordId;
	private final long m_tsDeviceId;
	private final int m_tsTaggedForSS;
	
	public static int execute(long ACCOUNTID, long typeFieldId, long folderGudRecordId, long tsDeviceId, int tsTaggedForSS) throws PersistenceException {
	    RowLockLogicalDeletedTaggedEmailRecords q = new RowLockLogicalDeletedTaggedEmailRecords(ACCOUNTID, typeFieldId, folderGudRecordId, tsDeviceId, tsTaggedForSS);
	    // Both flags are passed as false regardless of configuration, unlike the select queries
	    // that read NTS_DB_AUTO_COMMIT.
	    return q.executeStatement(false, false);
	}
	    
	public static int executeEnterpriseMigration(long ACCOUNTID, long typeFieldId, long folderGudRecordId, long tsDeviceId, int tsTaggedForSS) throws PersistenceException {
	    // The migration executor applies only while executeStatement runs; the finally block
	    // restores the thread default even on failure, and ret is returned afterwards.
	    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
	    RowLockLogicalDeletedTaggedEmailRecords q = new RowLockLogicalDeletedTaggedEmailRecords(ACCOUNTID, typeFieldId, folderGudRecordId, tsDeviceId, tsTaggedForSS);
	    int ret;
	    try {
	        ret = q.executeStatement(false, false);
	    } finally {
	        StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return ret;
	}
	
	/**
	 * Same update, but the ISQLExceptionFilter is handed to executeStatement along with the two
	 * false flags.
	 */
	public static int execute(long ACCOUNTID, long typeFieldId, long folderGudRecordId, long tsDeviceId, int tsTaggedForSS, ISQLExceptionFilter filter)
	throws PersistenceException {
        RowLockLogicalDeletedTaggedEmailRecords q = new RowLockLogicalDeletedTaggedEmailRecords(ACCOUNTID, typeFieldId, folderGudRecordId, tsDeviceId, tsTaggedForSS);
        return q.executeStatement(filter, false, false);
	}

    public static int executeEnterpriseMigration(long ACCOUNTID, long typeFieldId, long folderGudRecordId, long tsDeviceId, int tsTaggedForSS, ISQLExceptionFilter filter)
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
        RowLockLogicalDeletedTaggedEmailRecords q = new RowLockLogicalDeletedTaggedEmailRecords(ACCOUNTID, typeFieldId, folderGudRecordId, tsDeviceId, tsTaggedForSS);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
	
	public RowLockLogicalDeletedTaggedEmailRecords (long ACCOUNTID, long typeFieldId, long folderGudRecordId, long tsDeviceId, int tsTaggedForSS) {
		m_ACCOUNTID	= ACCOUNTID;
		m_typeFieldId	= typeFieldId;
		m_folderGudRecordId	= folderGudRecordId;
		m_tsDeviceId	= tsDeviceId;
		m_tsTaggedForSS	= tsTaggedForSS;
	}
	
	/**
	 * Indices follow the ? order in s_SQL: 1-3 are account, type and folder for the outer clause,
	 * 4 is the device, 5 the tag threshold, and 6-8 are folder, account and type for the subquery.
	 * For example, tsTaggedForSS=1 matches mapping rows tagged 1 or higher, but not 0.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_ACCOUNTID);
		statement.setLong(2, m_typeFieldId);
		statement.setLong(3, m_folderGudRecordId);
		statement.setLong(4, m_tsDeviceId);
		statement.setInt(5, m_tsTaggedForSS);
		statement.setLong(6, m_folderGudRecordId);
		statement.setLong(7, m_ACCOUNTID);
		statement.setLong(8, m_typeFieldId);
	}
}
