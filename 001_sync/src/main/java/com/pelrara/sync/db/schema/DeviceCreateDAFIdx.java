/*
 * Creates the index IDX_DEVICE_AF on the APPROVALFLAG column of the device table, choosing the SQL
 * text to suit the database in use. The static entry points each build a new statement and hand it
 * to the inherited executeStatement. The migration variants first make an
 * EnterpriseMigrationStatementExecutor the thread's default executor and remove it again when they
 * finish.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DeviceCreateDAFIdx extends AbstractUpdateStatement {
	/**
	 * On DB2, PCTFREE 10 leaves 10 percent of each index page free. On SQL Server, fillfactor = 90
	 * fills pages to 90 percent, which leaves the same 100 - 90 = 10 percent free.
	 */
	private static final String s_SQLDB2 = "CREATE INDEX IDX_DEVICE_AF ON device " + "("
			+ "APPROVALFLAG" + ") PCTFREE 10 ";

	private static final String s_SQLServer = "CREATE INDEX IDX_DEVICE_AF ON device " + "("
			+ "APPROVALFLAG" + ") with fillfactor = 90";

	private static final String s_MySQL = "CREATE INDEX IDX_DEVICE_AF ON device " + "("
      + "APPROVALFLAG" + ")";
  
  private static final String s_SQLCloudscape = "CREATE INDEX IDX_DEVICE_AF ON device " + "("
      + "APPROVALFLAG" +  ")";

  private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_DEVICE_AF ON device " + "("
      + "APPROVALFLAG" + ")";

	/**
	 * The AS/400 check runs before the plain DB2 check, so if both hold, the AS/400 text, which
	 * has no PCTFREE clause, is chosen.
	 */
	public String getSqlString() {
    if (isAS400DB2()) {
      return s_SQLDB2AS400;
    }

		if (isDB2()) {
			return s_SQLDB2;
		}
    
    if (isCloudscape()) {
      return s_SQLCloudscape;
    }
    
    if (isMySQL()) {
      return s_MySQL;
    }

		return s_SQLServer;
	}

	public static int execute() throws PersistenceException {
		DeviceCreateDAFIdx stmt = new DeviceCreateDAFIdx();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// The default executor is set before the try block. The finally clause removes it even
		// when executeStatement throws, so it is not left on this thread for later statements.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeviceCreateDAFIdx stmt = new DeviceCreateDAFIdx();
		try {
		  return stmt.executeStatement(false, false);
		} finally {
		  StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		DeviceCreateDAFIdx stmt = new DeviceCreateDAFIdx();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		DeviceCreateDAFIdx stmt = new DeviceCreateDAFIdx();
		try {
		  return stmt.executeStatement(filter, false, true);
		} finally {
		  StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Empty because none of the index texts contains a ? placeholder to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
