/*
 * Deletes the ts_gud_record_ex row for one account id and one GUD record id. Each static entry
 * point builds an instance holding both ids and calls executeStatement from the base class, which
 * uses getSqlString for the SQL text and setParameters to bind it. The executeEnterpriseMigration
 * variants do the same, but first install an EnterpriseMigrationStatementExecutor as the thread's
 * default executer and remove it afterwards.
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

public final class DeleteGudRecordExById extends AbstractUpdateStatement {

	private final static String s_SQL = 
	   "DELETE FROM ts_gud_record_ex "
	 + "WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?"; 

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"delete from @tab(ts_gud_record_ex)where ts_account_id=? and ts_gud_record_id=?");

	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(long acctId, long gudRecId) throws PersistenceException {
		DeleteGudRecordExById q = new DeleteGudRecordExById(acctId, gudRecId);
		return q.executeStatement(false, false);
	}

    public static int executeEnterpriseMigration(long acctId, long gudRecId) throws PersistenceException {
		// The executer is set before the try block. The finally block resets it even when the
		// delete throws, so later statements on this thread do not keep running on the migration
		// executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGudRecordExById q = new DeleteGudRecordExById(acctId, gudRecId);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }
    
	public static int execute(long acctId, long gudRecId, ISQLExceptionFilter filter) throws PersistenceException {
		DeleteGudRecordExById q = new DeleteGudRecordExById(acctId, gudRecId);
		return q.executeStatement(filter, false, false);
	}

    public static int executeEnterpriseMigration(long acctId, long gudRecId, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeleteGudRecordExById q = new DeleteGudRecordExById(acctId, gudRecId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
    }

    private final long m_acctId;
	private final long m_gudRecId;

	public DeleteGudRecordExById(long acctId, long gudRecId) {
		m_acctId = acctId;
		m_gudRecId = gudRecId;
	}

	/**
	 * Values are bound in placeholder order, account id first. For example, execute(42, 7) sets
	 * index 1 to 42 and index 2 to 7, leaving parameterIndex at 3.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		int parameterIndex = 1;
		statement.setLong(parameterIndex++, m_acctId);
		statement.setLong(parameterIndex++, m_gudRecId);
	}
}
