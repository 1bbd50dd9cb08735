/*
 * Adds the primary key PK_TRAVELERREPLICA on (ACCOUNT_ID, SERVER_ID) to travelerreplicas, and
 * getSqlString selects the dialect text for the connected product. The table must first exist from
 * TravelerReplicasCreateSql. The static entry points run a fresh instance through
 * executeStatement. The executeEnterpriseMigration variants set an
 * EnterpriseMigrationStatementExecutor as the thread default beforehand and reset it in a finally
 * block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TravelerReplicasPK extends AbstractUpdateStatement {
	/**
	 * The composite key allows at most one row per account and server pair. For example, two rows
	 * with ACCOUNT_ID 5 and SERVER_ID 2 make this ALTER fail, as would any later insert of that
	 * pair. PCTFREE 10 leaves ten percent of each page free on DB2.
	 */
	private static final String s_SQLDB2 =
		"ALTER TABLE travelerreplicas " +
		"ADD CONSTRAINT PK_TRAVELERREPLICA PRIMARY KEY(ACCOUNT_ID,SERVER_ID) " +
		"PCTFREE 10 ";

	/**
	 * On SQL Server a fill factor of 90 leaves the same ten percent free.
	 */
	private static final String s_SQLServer =
		"ALTER TABLE travelerreplicas " +
		"ADD CONSTRAINT PK_TRAVELERREPLICA PRIMARY KEY(ACCOUNT_ID,SERVER_ID) " +
		"with fillfactor = 90";

	private static final String s_MySQL =
		"ALTER TABLE travelerreplicas " +
		"ADD CONSTRAINT PK_TRAVELERREPLICA PRIMARY KEY(ACCOUNT_ID,SERVER_ID)";

	private static final String s_SQLCloudscape =
		"ALTER TABLE travelerreplicas " +
		"ADD CONSTRAINT PK_TRAVELERREPLICA PRIMARY KEY(ACCOUNT_ID,SERVER_ID)";
	
	private static final String s_SQLDB2AS400 =
		"ALTER TABLE travelerreplicas " +
		"ADD CONSTRAINT PK_TRAVELERREPLICA PRIMARY KEY(ACCOUNT_ID,SERVER_ID)";	

	@Override
	public String getSqlString() {
		// AS/400 is tested before plain DB2, so a connection matching both gets the text without
		// PCTFREE.
		if( isAS400DB2() ) {
			return s_SQLDB2AS400;
		} else if( isDB2() ) {
			return s_SQLDB2;
		} else if (isCloudscape()) {
			return s_SQLCloudscape;
		} else if (isMySQL()) {
    		return s_MySQL;
		} else {
			// Products not matched above, not only SQL Server, receive the fillfactor form.
			return s_SQLServer;
		}
	}

	protected void setParameters(PreparedStatement statement) throws SQLException {
		// No parameters
	}

	/**
	 * Executes the statement.
	 * 
	 * @return the number of rows affected.
	 * @throws PersistenceException
	 *             If execution fails.
	 */
	public static int execute() throws PersistenceException {
		TravelerReplicasPK stmt = new TravelerReplicasPK();
		return stmt.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration() throws PersistenceException {
		// Resetting in finally keeps a failed ALTER from leaving the migration executor on this
		// thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasPK stmt = new TravelerReplicasPK();
		int ret = -1;
		try {
			// The second flag is false here, while the other three entry points pass true.
			ret = stmt.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Executes the statement.
	 * 
	 * @return the number of rows affected.
	 * @throws PersistenceException
	 *             If execution fails.
	 */
	public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
		TravelerReplicasPK stmt = new TravelerReplicasPK();
		return stmt.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasPK stmt = new TravelerReplicasPK();
		int ret = -1;
		try {
			ret = stmt.executeStatement(filter, false, true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

}
