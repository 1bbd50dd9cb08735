/*
 * Inserts one row into ts_gud_timestamp from fourteen column values. Each static execute or
 * executeEnterpriseMigration helper builds an immutable instance from its arguments and calls the
 * inherited executeStatement. The getSqlString and setParameters overrides supply the SQL and bind
 * the stored fields. Overloads that take an ISQLExceptionFilter hand it to executeStatement along
 * with the same two false flags. The migration helpers install a new
 * EnterpriseMigrationStatementExecutor as the thread default executer before running and reset it
 * in a finally block.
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
 * Every field is final and set only in the constructor, so each instance describes exactly one row
 * and a new instance is built for each call.
 */
public final class InsertGudTimestamp extends AbstractUpdateStatement {

	/** The SQL string to be executed. */
	private static final String s_SQL = "INSERT INTO ts_gud_timestamp (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_SHORT_VALUE,TS_HASHCODE,TS_CACHE1,TS_CACHE2,TS_CACHE3,TS_FOLDER_GUD_RECORD_ID)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_gud_timestamp)(ts_account_id,ts_gud_record_id,ts_type_field_id,ts_folder_field_id,ts_mod_time_in_gud,ts_mod_time_in_device,ts_mod_time_in_be,ts_logical_del,ts_short_value,ts_hashcode,ts_cache1,ts_cache2,ts_cache3,ts_folder_gud_record_id)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

	private final long m_accountId;
	private final long m_gudRecordId;
	private final long m_typeFieldId;
	private final long m_folderFieldId;
	private final long m_modTimeInGud;
	private final long m_modTimeInDevice;
	private final long m_modTimeInBE;
	private final int m_logicalDel;
	/**
	 * Kept by reference, not copied, so any change a caller makes to the array before the
	 * statement runs changes the value bound at index 9.
	 */
	private final byte[] m_shortValue;
	private final int m_hashcode;
	private final long m_cache1;
	private final long m_cache2;
	private final long m_cache3;
	private final long m_folderGudRecordId;
	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#getSqlString()
	 */
	public String getSqlString() {
		// Same text for every instance; the column order here fixes the placeholder indexes that
		// setParameters binds.
		return s_SQL;
	}
	
	/** Convenience method to excecute this statement with all fields as parameters
	 * @return the number of updated records.
	 */
	public static int execute(long accountId,
	long gudRecordId, 
	long typeFieldId, 
	long folderFieldId, 
	long modTimeInGud, 
	long modTimeInDevice, 
	long modTimeInBE, 
	int logicalDel, 
	byte[] shortValue, 
	int hashcode, 
	long cache1, 
	long cache2, 
	long cache3,
	long folderGudRecordId) throws PersistenceException{
		InsertGudTimestamp q = new InsertGudTimestamp(accountId, 
			gudRecordId, 
			typeFieldId, 
			folderFieldId, 
			modTimeInGud, 
			modTimeInDevice, 
			modTimeInBE, 
			logicalDel, 
			shortValue, 
			hashcode, 
			cache1, 
			cache2, 
			cache3,
			folderGudRecordId);
		// Returns the count from executeStatement unchanged; failures reach the caller as
		// PersistenceException.
		return q.executeStatement(false, false);
	}
	/** Convenience method to excecute this enterprise migration statement with all
	 * fields as parameters
	 * @return the number of updated records.
	 */
	public static int executeEnterpriseMigration(long accountId,
	long gudRecordId, 
	long typeFieldId, 
	long folderFieldId, 
	long modTimeInGud, 
	long modTimeInDevice, 
	long modTimeInBE, 
	int logicalDel, 
	byte[] shortValue, 
	int hashcode, 
	long cache1, 
	long cache2, 
	long cache3,
	long folderGudRecordId) throws PersistenceException {
		// A fresh migration executer is installed for this thread before the statement is built,
		// so the executeStatement call below runs through it rather than the usual default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		InsertGudTimestamp q = new InsertGudTimestamp(accountId, 
			gudRecordId, 
			typeFieldId, 
			folderFieldId, 
			modTimeInGud, 
			modTimeInDevice, 
			modTimeInBE, 
			logicalDel, 
			shortValue, 
			hashcode, 
			cache1, 
			cache2, 
			cache3,
			folderGudRecordId);
		int ret;
		try{
			ret = q.executeStatement(false, false);
		}
		finally{
			// Runs whether executeStatement returns or throws, so the migration executer does not
			// stay installed for later statements on the same thread.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
	}
	/** Convenience method to excecute this statement with all fields as parameters
	 * @return the number of updated records.
	 */
	public static int execute(long accountId,
	long gudRecordId, 
	long typeFieldId, 
	long folderFieldId, 
	long modTimeInGud, 
	long modTimeInDevice, 
	long modTimeInBE, 
	int logicalDel, 
	byte[] shortValue, 
	int hashcode, 
	long cache1, 
	long cache2, 
	long cache3,
	long folderGudRecordId,
	ISQLExceptionFilter filter) throws PersistenceException {
		InsertGudTimestamp q = new InsertGudTimestamp(accountId, 
			gudRecordId, 
			typeFieldId, 
			folderFieldId, 
			modTimeInGud, 
			modTimeInDevice, 
			modTimeInBE, 
			logicalDel, 
			shortValue, 
			hashcode, 
			cache1, 
			cache2, 
			cache3,
			folderGudRecordId);
		// Same as the unfiltered execute except that the filter is passed to executeStatement
		// along with the flags.
		return q.executeStatement(filter, false, false);
	}
	/** Convenience method to excecute this enterprise migration statement with all
	 * fields as parameters
	 * @return the number of updated records.
	 */
	public static int executeEnterpriseMigration(long accountId,
	long gudRecordId, 
	long typeFieldId, 
	long folderFieldId, 
	long modTimeInGud, 
	long modTimeInDevice, 
	long modTimeInBE, 
	int logicalDel, 
	byte[] shortValue, 
	int hashcode, 
	long cache1, 
	long cache2, 
	long cache3,
	long folderGudRecordId,
	ISQLExceptionFilter filter) throws PersistenceException {
		// Mirrors the unfiltered migration helper: install the executer first, run with the
		// filter, reset in finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		InsertGudTimestamp q = new InsertGudTimestamp(accountId, 
			gudRecordId, 
			typeFieldId, 
			folderFieldId, 
			modTimeInGud, 
			modTimeInDevice, 
			modTimeInBE, 
			logicalDel, 
			shortValue, 
			hashcode, 
			cache1, 
			cache2, 
			cache3,
			folderGudRecordId);
		int ret;
		try{
			ret = q.executeStatement(filter, false, false);
		}
		finally{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
	}
	
	/** Constructor with all fields as parameters */
	public InsertGudTimestamp(long accountId,
	long gudRecordId, 
	long typeFieldId, 
	long folderFieldId, 
	long modTimeInGud, 
	long modTimeInDevice, 
	long modTimeInBE, 
	int logicalDel, 
	byte[] shortValue, 
	int hashcode, 
	long cache1, 
	long cache2, 
	long cache3,
	long folderGudRecordId) {
		// Plain assignments with no checks, so zero or negative ids and times go into the insert
		// exactly as given.
		m_accountId = accountId;
		m_gudRecordId = gudRecordId;
		m_typeFieldId = typeFieldId;
		m_folderFieldId = folderFieldId;
		m_modTimeInGud = modTimeInGud;
		m_modTimeInDevice = modTimeInDevice;
		m_modTimeInBE = modTimeInBE;
		m_logicalDel = logicalDel;
		m_shortValue = shortValue;
		m_hashcode = hashcode;
		m_cache1 = cache1;
		m_cache2 = cache2;
		m_cache3 = cache3;		
		m_folderGudRecordId = folderGudRecordId;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.db.AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Indexes 1 to 14 follow the column order in s_SQL; reordering either side without the
		// other puts values into the wrong columns.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_gudRecordId);
		statement.setLong(3, m_typeFieldId);
		statement.setLong(4, m_folderFieldId);
		statement.setLong(5, m_modTimeInGud);
		statement.setLong(6, m_modTimeInDevice);
		statement.setLong(7, m_modTimeInBE);
		// logicalDel at 8 and hashcode at 10 are the only int parameters; shortValue at 9 is the
		// only one bound as bytes.
		statement.setInt(8, m_logicalDel);
		statement.setBytes(9, m_shortValue);
		statement.setInt(10, m_hashcode);
		statement.setLong(11, m_cache1);
		statement.setLong(12, m_cache2);
		statement.setLong(13, m_cache3);
		statement.setLong(14, m_folderGudRecordId);
	}
}
