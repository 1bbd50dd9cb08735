/*
 * Inserts one row into ts_gud_timestamp with the same fourteen-column SQL and binding order as the
 * plain timestamp insert, adding a route through the move manager's executer. Each static helper
 * builds an immutable instance and calls the inherited executeStatement; overloads taking an
 * ISQLExceptionFilter pass it along. executeMoveManager and executeEnterpriseMigration swap the
 * thread default executer before running and reset it in finally, while plain execute runs on
 * whatever default the thread already has. The move manager helpers reuse the executer returned by
 * MoveManagerStatementExecuter.getExecuter(), whereas the migration helpers create a new one on
 * each call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Unlike the plain insert class it keeps no derived table name, and its getSqlString is protected,
 * so it is reachable only from this package and subclasses.
 */
public final class InsertGudTimestampMove extends AbstractUpdateStatement {

	/** The SQL string to be executed. */
	private static final String s_SQL = "INSERT INTO ts_gud_timestamp (TS_ACCOUNT_ID,TS_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_FOLDER_FIELD_ID,TS_MOD_TIME_IN_GUD,TS_MOD_TIME_IN_DEVICE,TS_MOD_TIME_IN_BE,TS_LOGICAL_DEL,TS_SHORT_VALUE,TS_HASHCODE,TS_CACHE1,TS_CACHE2,TS_CACHE3,TS_FOLDER_GUD_RECORD_ID)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Values for the fourteen columns, all final and assigned once in the constructor.
	 */
	private final long m_accountId;
	private final long m_gudRecordId;
	private final long m_typeFieldId;
	private final long m_folderFieldId;
	private final long m_modTimeInGud;
	private final long m_modTimeInDevice;
	private final long m_modTimeInBE;
	private final int m_logicalDel;
	/**
	 * Stored by reference, not copied, so changing the caller's array before execution changes
	 * what is bound at index 9.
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
	protected String getSqlString() {
		// Identical to the SQL of the plain insert, so both classes write the same table and the
		// same set of columns.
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
	long folderGudRecordId) throws PersistenceException {
		InsertGudTimestampMove q = new InsertGudTimestampMove(accountId, 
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
		// No executer swap here: the statement runs with whatever default executer the thread
		// currently has.
		return q.executeStatement(false, false);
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
		InsertGudTimestampMove q = new InsertGudTimestampMove(accountId, 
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
		// The filter is forwarded with the same false/false flags as the unfiltered call.
		return q.executeStatement(filter, false, false);
	}
	/** Convenience method to excecute this statement with all fields as parameters
	 * on the Move Manager connection
	 * @return the number of updated records.
	 */
	public static int executeMoveManager(long accountId,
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
		// The executer comes from MoveManagerStatementExecuter.getExecuter() rather than a new
		// instance, and it is installed before the try so that the reset below undoes it.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		InsertGudTimestampMove q = new InsertGudTimestampMove(accountId, 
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
			// Reached whether the insert succeeds or throws, so the move manager executer does not
			// remain the thread default after this call.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
	}
	
	/** Convenience method to excecute this statement with all fields as parameters
	 * on the Move Manager connection
	 * @return the number of updated records.
	 */
	public static int executeMoveManager(long accountId,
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
		// Filtered twin of the method above; the order of install, construct, execute with filter,
		// then reset must be kept.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		InsertGudTimestampMove q = new InsertGudTimestampMove(accountId, 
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
			// Resets even when the filtered execute throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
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
		// A new migration executer is created per call and set as the thread default before
		// execution.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		InsertGudTimestampMove q = new InsertGudTimestampMove(accountId, 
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
			// Restores the thread default regardless of the outcome.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return(ret);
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
		// Same sequence as the unfiltered migration helper, with the filter passed to
		// executeStatement.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		InsertGudTimestampMove q = new InsertGudTimestampMove(accountId, 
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
	public InsertGudTimestampMove(long accountId,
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
		// Plain assignments with no checks, so zero or negative values reach the database
		// unchanged.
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
		// Binding order matches the column list in s_SQL one to one, from index 1 for
		// TS_ACCOUNT_ID through 14 for TS_FOLDER_GUD_RECORD_ID.
		statement.setLong(1, m_accountId);
		statement.setLong(2, m_gudRecordId);
		statement.setLong(3, m_typeFieldId);
		statement.setLong(4, m_folderFieldId);
		statement.setLong(5, m_modTimeInGud);
		statement.setLong(6, m_modTimeInDevice);
		statement.setLong(7, m_modTimeInBE);
		// Positions 8 and 10 are bound as int and 9 as bytes; every other position is bound as
		// long.
		statement.setInt(8, m_logicalDel);
		statement.setBytes(9, m_shortValue);
		statement.setInt(10, m_hashcode);
		statement.setLong(11, m_cache1);
		statement.setLong(12, m_cache2);
		statement.setLong(13, m_cache3);
		statement.setLong(14, m_folderGudRecordId);
	}
}
