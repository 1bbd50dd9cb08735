/*
 * Adds the BTRUNCENABLEHA column, a one-character VARCHAR with no default, to the defaultsettings
 * table. getSqlString picks the ALTER TABLE text for the current database type. Every static entry
 * point constructs a new instance and passes control to the inherited executeStatement. The
 * enterprise-migration variants surround the run with setting and then resetting an
 * EnterpriseMigrationStatementExecutor as the thread default executer, and the reset sits in
 * finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class AdminDefaultSettings9 extends AbstractUpdateStatement {

	/*
	* The SQL Strings to add this column in different databases
	*/
	private static final String s_SQLDB2 = (new StringBuilder("ALTER TABLE ")).append("defaultsettings").append(" ADD ").append("BTRUNCENABLEHA").append(" ").append("VARCHAR(1)").toString();
	private static final String s_SQLServer = (new StringBuilder("ALTER TABLE ")).append("defaultsettings").append(" ADD ").append("BTRUNCENABLEHA").append(" ").append("VARCHAR(1)").toString();
	private static final String s_MySQL = (new StringBuilder("ALTER TABLE ")).append("defaultsettings").append(" ADD ").append("BTRUNCENABLEHA").append(" ").append("VARCHAR(1)").toString();
	private static final String s_SQLCloudscape = (new StringBuilder("ALTER TABLE ")).append("defaultsettings").append(" ADD ").append("BTRUNCENABLEHA").append(" ").append("VARCHAR(1)").toString();
	/**
	 * Differs from the others only in the CCSID 1208 (UTF-8) clause: "ALTER TABLE defaultsettings
	 * ADD BTRUNCENABLEHA VARCHAR(1)  CCSID 1208 ".
	 */
	private static final String s_SQLDB2AS400 = (new StringBuilder("ALTER TABLE ")).append("defaultsettings").append(" ADD ").append("BTRUNCENABLEHA").append(" ").append("VARCHAR(1)").append("  CCSID 1208 ").toString();

	// Return the appropriate statement based on the database type
	public String getSqlString() {
		// AS400 is matched before DB2 so it receives the CCSID form. Database types outside the
		// four checks get the SQL Server string.
		if (isAS400DB2())
			return s_SQLDB2AS400;
		if (isDB2())
			return s_SQLDB2;
		if (isCloudscape())
			return s_SQLCloudscape;
		if (isMySQL())
			return s_MySQL;
		else
			return s_SQLServer;
	}

	// Execute the statement with the default executer
	public static int execute() throws PersistenceException {
		AdminDefaultSettings9 stmt = new AdminDefaultSettings9();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// The migration executer must be in place before executeStatement runs; finally removes it
		// afterwards.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings9 stmt = new AdminDefaultSettings9();
		try {
			ret = stmt.executeStatement(false,false);
		} finally {
			// Resets even when the statement fails, so statements run later on this thread use the
			// normal default again.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	// Execute the statement using the given exception filter
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		AdminDefaultSettings9 stmt = new AdminDefaultSettings9();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		int ret;
		AdminDefaultSettings9 stmt = new AdminDefaultSettings9();
		try {
			ret = stmt.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The ALTER TABLE text takes no parameters, so this stays empty.
	 */
	protected void setParameters(PreparedStatement preparedstatement) throws SQLException {
	}
}
