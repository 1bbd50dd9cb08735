/*
 * Adds primary key PK_TS_SYNC_TSTMP on ts_sync_timestamp over account id and device id, picking
 * the statement text by database type. SQL Server and DB2 get storage clauses that leave free
 * space in index pages. MySQL, Cloudscape and AS400 DB2 share the bare form. Static entry points
 * create a fresh instance and run it, and the migration overloads wrap the run in a thread default
 * migration executor that is cleared in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TsSyncTimestampAlterSqlPK
		extends AbstractUpdateStatement {

	/**
	 * With fillfactor 90, index pages are filled to 90 percent, which leaves 10 percent free for
	 * later inserts.
	 */
	private static final String s_SQLServer = "ALTER TABLE ts_sync_timestamp ADD CONSTRAINT PK_TS_SYNC_TSTMP"
			+ " PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID) with fillfactor = 90";

	/**
	 * PCTFREE 10 is the DB2 counterpart and keeps 10 percent of each page free.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE ts_sync_timestamp ADD CONSTRAINT PK_TS_SYNC_TSTMP"
			+ " PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID) PCTFREE 10 ";

	private static final String s_MySQL =
			"ALTER TABLE ts_sync_timestamp ADD CONSTRAINT PK_TS_SYNC_TSTMP"
					+ " PRIMARY KEY(TS_ACCOUNT_ID,TS_DEVICE_ID)";
	/**
	 * Both aliases point at the plain MySQL text, so editing s_MySQL changes all three dialects at
	 * once.
	 */
	private static final String s_SQLCloudscape = s_MySQL;
	private static final String s_SQLDB2AS400 = s_MySQL;

	/**
	 * AS400 is tested before general DB2, so the plain form wins when both checks match. A
	 * database matching none of the checks gets the SQL Server form with fillfactor.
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

	public static int execute()
			throws PersistenceException {
		TsSyncTimestampAlterSqlPK stmt = new TsSyncTimestampAlterSqlPK();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration()
			throws PersistenceException {
		// The thread default is restored in finally even when executeStatement throws, so later
		// statements on this thread are unaffected.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TsSyncTimestampAlterSqlPK stmt = new TsSyncTimestampAlterSqlPK();

		try {
			int ret = stmt.executeStatement(false, false);
			return ret;
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter)
			throws PersistenceException {
		TsSyncTimestampAlterSqlPK stmt = new TsSyncTimestampAlterSqlPK();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TsSyncTimestampAlterSqlPK stmt = new TsSyncTimestampAlterSqlPK();

		try {
			int ret = stmt.executeStatement(filter, false, true);
			return ret;
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * The constraint statement takes no parameters.
	 */
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
	}

}
