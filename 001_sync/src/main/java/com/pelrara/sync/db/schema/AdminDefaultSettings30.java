/*
 * Adds DEVPANDROIDENCRYPTACTION, a one-character text column defaulting to '3', to
 * defaultsettings, with getSqlString choosing the ALTER TABLE text by database type. The static
 * methods construct an instance and return the int from the inherited executeStatement. In the
 * migration variants an EnterpriseMigrationStatementExecutor serves as the thread's default
 * executor only until the finally block resets it.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings30 extends AbstractUpdateStatement {
	/**
	 * The DB2, SQL Server, MySQL and Cloudscape texts are identical, so a change to one needs
	 * matching changes in the others.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTACTION VARCHAR(1)DEFAULT'3'"; //$NON-NLS-1$

	private static final String s_SQLServer = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTACTION VARCHAR(1)DEFAULT'3'"; //$NON-NLS-1$

	private static final String s_MySQL = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTACTION VARCHAR(1)DEFAULT'3'"; //$NON-NLS-1$

	private static final String s_SQLCloudscape = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTACTION VARCHAR(1)DEFAULT'3'"; //$NON-NLS-1$

	/**
	 * The AS/400 DB2 form differs only by CCSID 1208, IBM's identifier for UTF-8, which sets the
	 * column's encoding.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE defaultsettings ADD DEVPANDROIDENCRYPTACTION VARCHAR(1)  CCSID 1208 DEFAULT'3'"; //$NON-NLS-1$

	/**
	 * AS/400 is checked ahead of DB2 so its CCSID text takes priority if both match; a database
	 * that fails all four checks gets the SQL Server text.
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
		AdminDefaultSettings30 stmt = new AdminDefaultSettings30();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Installed before the try; the finally resets it even if running the ALTER throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings30 stmt = new AdminDefaultSettings30();
		try {
			ret = stmt.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Forwards the filter to executeStatement along with the same flags as execute().
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings30 stmt = new AdminDefaultSettings30();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings30 stmt = new AdminDefaultSettings30();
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
