/*
 * Adds DEVPANDROIDENCRYPTION, a one-character text column defaulting to '0', to defaultsettings,
 * with getSqlString picking the ALTER TABLE text for the connected database type. The static
 * methods build an instance and run it through the inherited executeStatement, returning its int.
 * The migration variants make an EnterpriseMigrationStatementExecutor the thread's default
 * executor for the call and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings29 extends AbstractUpdateStatement {
	/**
	 * The DB2, SQL Server, MySQL and Cloudscape texts are identical; keep them in step if one
	 * changes.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTION VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTION VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTION VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$

	private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTION VARCHAR(1)DEFAULT'0'"; //$NON-NLS-1$

	/**
	 * Only this AS/400 DB2 form differs: CCSID 1208, IBM's identifier for UTF-8, sets the column's
	 * encoding.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTION VARCHAR(1)  CCSID 1208 DEFAULT'0'"; //$NON-NLS-1$

	/**
	 * Tests run AS/400 first, then DB2, Cloudscape and MySQL, so the CCSID form wins if both DB2
	 * checks would match; a database that matches none gets the SQL Server text.
	 */
	@Override
	public String getSqlString() {
		if (isAS400DB2())
			return s_SQLDB2AS400;
		else if (isDB2())
			return s_SQLDB2;
		else if (isCloudscape())
			return s_SQLCloudscape;
		else if(isMySQL())
			return s_MySQL;
		return s_SQLServer;
	}

	public static int execute() throws PersistenceException {
		AdminDefaultSettings29 stmt = new AdminDefaultSettings29();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Set before the try, so the finally resets the thread's default executor even when the
		// ALTER throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings29 stmt = new AdminDefaultSettings29();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The filter goes to executeStatement together with the same flags as execute().
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings29 stmt = new AdminDefaultSettings29();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings29 stmt = new AdminDefaultSettings29();
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
