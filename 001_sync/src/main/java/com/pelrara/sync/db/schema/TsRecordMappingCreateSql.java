/*
 * Creates the ts_record_mapping table, choosing one of five dialect-specific DDL strings at run
 * time from the database-type checks inherited from AbstractUpdateStatement. Every variant has the
 * same columns. They differ only in the TS_REMEMBER type, a DB2 tablespace clause and an AS400
 * character-set clause on one column. Static entry points create a one-off instance and execute
 * it, and the enterprise-migration overloads wrap the run in a thread default migration executor
 * that is cleared in finally. The primary key and the index on this table are added by separate
 * statements, so this one has to run first.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsRecordMappingCreateSql
		extends AbstractUpdateStatement {

	/**
	 * This text is the fallback for every database not matched in getSqlString. Here TS_REMEMBER
	 * is varbinary(MAX), where the other variants use BLOB(20000).
	 */
	private static final String s_SQLServer =
			"CREATE TABLE ts_record_mapping ("
			+"TS_GUD_RECORD_ID BIGINT NOT NULL,"
			+"TS_ACCOUNT_ID BIGINT NOT NULL,"
			+"TS_DEVICE_ID BIGINT NOT NULL,"
			+"TS_TYPE_FIELD_ID BIGINT,"
			+"TS_FOLDER_GUD_RECORD_ID BIGINT,"
			+"TS_DEVICE_RECORD_ID VARCHAR(754),"
			+"TS_TIME_SYNC_IN_DEVICE BIGINT NOT NULL,"
			+"TIME_SENT BIGINT,"
			+"TS_TAGGED_FOR_SLOW_SYNC SMALLINT,"
			+"TS_REMEMBER varbinary(MAX),"
			+"TS_CHANGE_READ SMALLINT DEFAULT 0,"
			+"TS_CHANGE_MOVE SMALLINT DEFAULT 0,"
			+"TS_CHANGE_DATA SMALLINT DEFAULT 0)";

	/**
	 * The columns match the SQL Server form but use a BLOB column. A trailing IN clause places the
	 * table in a named tablespace, which must exist before this runs.
	 */
	private static final String s_SQLDB2 =
			"CREATE TABLE ts_record_mapping ("
					+"TS_GUD_RECORD_ID BIGINT NOT NULL,"
					+"TS_ACCOUNT_ID BIGINT NOT NULL,"
					+"TS_DEVICE_ID BIGINT NOT NULL,"
					+"TS_TYPE_FIELD_ID BIGINT,"
					+"TS_FOLDER_GUD_RECORD_ID BIGINT,"
					+"TS_DEVICE_RECORD_ID VARCHAR(754),"
					+"TS_TIME_SYNC_IN_DEVICE BIGINT NOT NULL,"
					+"TIME_SENT BIGINT,"
					+"TS_TAGGED_FOR_SLOW_SYNC SMALLINT,"
					+"TS_REMEMBER BLOB(20000),"
					+"TS_CHANGE_READ SMALLINT DEFAULT 0,"
					+"TS_CHANGE_MOVE SMALLINT DEFAULT 0,"
					+"TS_CHANGE_DATA SMALLINT DEFAULT 0) IN TRAVELER8KTS ";

	/**
	 * Like the DB2 form but without the tablespace clause, and with a CCSID on TS_DEVICE_RECORD_ID
	 * that fixes the encoding of that string column.
	 */
	private static final String s_SQLDB2AS400 =
			"CREATE TABLE ts_record_mapping ("
					+"TS_GUD_RECORD_ID BIGINT NOT NULL,"
					+"TS_ACCOUNT_ID BIGINT NOT NULL,"
					+"TS_DEVICE_ID BIGINT NOT NULL,"
					+"TS_TYPE_FIELD_ID BIGINT,"
					+"TS_FOLDER_GUD_RECORD_ID BIGINT,"
					+"TS_DEVICE_RECORD_ID VARCHAR(754)  CCSID 1208 ,"
					+"TS_TIME_SYNC_IN_DEVICE BIGINT NOT NULL,"
					+"TIME_SENT BIGINT,"
					+"TS_TAGGED_FOR_SLOW_SYNC SMALLINT,"
					+"TS_REMEMBER BLOB(20000),"
					+"TS_CHANGE_READ SMALLINT DEFAULT 0,"
					+"TS_CHANGE_MOVE SMALLINT DEFAULT 0,"
					+"TS_CHANGE_DATA SMALLINT DEFAULT 0)";

	/**
	 * The text is identical to s_MySQL, so a column change has to be made in both constants.
	 */
	private static final String s_SQLCloudscape =
			"CREATE TABLE ts_record_mapping ("
					+"TS_GUD_RECORD_ID BIGINT NOT NULL,"
					+"TS_ACCOUNT_ID BIGINT NOT NULL,"
					+"TS_DEVICE_ID BIGINT NOT NULL,"
					+"TS_TYPE_FIELD_ID BIGINT,"
					+"TS_FOLDER_GUD_RECORD_ID BIGINT,"
					+"TS_DEVICE_RECORD_ID VARCHAR(754),"
					+"TS_TIME_SYNC_IN_DEVICE BIGINT NOT NULL,"
					+"TIME_SENT BIGINT,"
					+"TS_TAGGED_FOR_SLOW_SYNC SMALLINT,"
					+"TS_REMEMBER BLOB(20000),"
					+"TS_CHANGE_READ SMALLINT DEFAULT 0,"
					+"TS_CHANGE_MOVE SMALLINT DEFAULT 0,"
					+"TS_CHANGE_DATA SMALLINT DEFAULT 0)";

	private static final String s_MySQL =
			"CREATE TABLE ts_record_mapping ("
					+"TS_GUD_RECORD_ID BIGINT NOT NULL,"
					+"TS_ACCOUNT_ID BIGINT NOT NULL,"
					+"TS_DEVICE_ID BIGINT NOT NULL,"
					+"TS_TYPE_FIELD_ID BIGINT,"
					+"TS_FOLDER_GUD_RECORD_ID BIGINT,"
					+"TS_DEVICE_RECORD_ID VARCHAR(754),"
					+"TS_TIME_SYNC_IN_DEVICE BIGINT NOT NULL,"
					+"TIME_SENT BIGINT,"
					+"TS_TAGGED_FOR_SLOW_SYNC SMALLINT,"
					+"TS_REMEMBER BLOB(20000),"
					+"TS_CHANGE_READ SMALLINT DEFAULT 0,"
					+"TS_CHANGE_MOVE SMALLINT DEFAULT 0,"
					+"TS_CHANGE_DATA SMALLINT DEFAULT 0)";

	/**
	 * The AS400 check comes before the general DB2 check, so the AS400 text wins if both report
	 * true. A database for which all four checks return false gets the SQL Server text.
	 */
	public String getSqlString() {
		if (isAS400DB2()) {
			return s_SQLDB2AS400;
		} else if (isDB2()) {
			return s_SQLDB2;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;
		} else if (isMySQL()) {
			return s_MySQL;
		}

		return s_SQLServer;
	}

	public static int execute() throws PersistenceException {
		TsRecordMappingCreateSql stmt = new TsRecordMappingCreateSql();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Resetting in finally keeps a thrown PersistenceException from leaving the migration
		// executor as this thread's default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TsRecordMappingCreateSql stmt = new TsRecordMappingCreateSql();

		try {
			int ret = stmt.executeStatement(false, false);
			return ret;
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		TsRecordMappingCreateSql stmt = new TsRecordMappingCreateSql();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TsRecordMappingCreateSql stmt = new TsRecordMappingCreateSql();

		try {
			int ret = stmt.executeStatement(filter, false, true);
			return ret;
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * None of the five variants contains placeholders.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}

}
