/*
 * Removes the ts_gud_timestamp row keyed by an account id and a GUD record id. The static methods
 * create an immutable instance, and the inherited executeStatement runs the SQL from getSqlString
 * after setParameters binds the two ids. The filter overloads pass an ISQLExceptionFilter into
 * that same call. The migration overloads wrap the call by setting and then resetting the thread's
 * default statement executer.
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

public final class DeleteGudTimestampByID extends AbstractUpdateStatement {

	private static final String s_SQL = 
		"DELETE FROM ts_gud_timestamp "
	  + "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?"; 

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"delete from @tab(ts_gud_timestamp)where ts_account_id=? and ts_gud_record_id=?");
	
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(long accountId, long tsGudRecordID) throws PersistenceException {
		DeleteGudTimestampByID q = new DeleteGudTimestampByID(accountId, tsGudRecordID);
		return q.executeStatement(false, false);
	}

    public static int executeEnterpriseMigration(long accountId, long tsGudRecordID) throws PersistenceException {
		// Each call installs a fresh EnterpriseMigrationStatementExecutor as the thread default.
		// The reset in the finally block runs both on success and on PersistenceException, so the
		// default is cleared before ret is returned or the exception propagates.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGudTimestampByID q = new DeleteGudTimestampByID(accountId, tsGudRecordID);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }

	/**
	 * Runs the same delete as the two-argument execute with the same false, false flags, with the
	 * filter passed as an extra argument to executeStatement.
	 */
	public static int execute(long accountId, long tsGudRecordID, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteGudTimestampByID q = new DeleteGudTimestampByID(accountId, tsGudRecordID);
		return q.executeStatement(filter, false, false);
	}

    public static int executeEnterpriseMigration(long accountId, long tsGudRecordID, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGudTimestampByID q = new DeleteGudTimestampByID(accountId, tsGudRecordID);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	private final long m_accountId;
	private final long m_tsGudRecordID;

	public DeleteGudTimestampByID(long accountId, long tsGudRecordID) {
		m_accountId = accountId;
		m_tsGudRecordID = tsGudRecordID;
	}

	/**
	 * The binding order must follow the WHERE clause, TS_ACCOUNT_ID then TS_GUD_RECORD_ID.
	 * Swapping these two lines would match rows by the wrong keys.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int parameterIndex = 1;
		statement.setLong(parameterIndex++, m_accountId);
		statement.setLong(parameterIndex++, m_tsGudRecordID);
	}
}
