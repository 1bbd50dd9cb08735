/*
 * Creates the secondary index IDX_TS_RECORD_MAP_9 on ts_record_mapping with one statement text
 * that is the same for every database. Each static entry point builds a throwaway instance and
 * runs it through the inherited executeStatement. The enterprise-migration overloads install a
 * migration executor as the thread's default for that one run and remove it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMapCreateIDXSql9
extends AbstractUpdateStatement {
	/**
	 * The last key column sorts descending. Among rows with equal device, type field, folder and
	 * sync time values, higher record ids therefore come first in the index.
	 */
	private static final String s_SQL = "CREATE INDEX IDX_TS_RECORD_MAP_9 ON ts_record_mapping (TS_DEVICE_ID,TS_TYPE_FIELD_ID,TS_FOLDER_GUD_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_GUD_RECORD_ID DESC)";
	
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute() throws PersistenceException {
		TsRecordMapCreateIDXSql9 stmt = new TsRecordMapCreateIDXSql9();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// The executor is set before the try and reset in finally, so it never stays on the thread
		// after this statement, even when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TsRecordMapCreateIDXSql9 stmt = new TsRecordMapCreateIDXSql9();

		try {
			int ret = stmt.executeStatement(false, false);
			return ret;
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		TsRecordMapCreateIDXSql9 stmt = new TsRecordMapCreateIDXSql9();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TsRecordMapCreateIDXSql9 stmt = new TsRecordMapCreateIDXSql9();

		try {
			int ret = stmt.executeStatement(filter, false, true);
			return ret;
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Left empty because the statement has no placeholders to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
