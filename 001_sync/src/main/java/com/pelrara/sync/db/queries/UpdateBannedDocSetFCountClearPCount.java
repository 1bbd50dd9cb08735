/*
 * Sets one banned-document row's FCOUNT to a given value, zeroes its PCOUNT and stamps LASTUPDATED
 * with the database's own clock, for the row matching an account id and backend guid. The static
 * helpers build an instance from the three values and run it through the inherited
 * executeStatement. The base class asks getSqlString for the text that suits the current database
 * and calls setParameters to bind the values. The enterprise-migration variants run the same
 * statement, but with a migration executor installed as the thread's default for the length of the
 * call.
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

public final class UpdateBannedDocSetFCountClearPCount extends AbstractUpdateStatement {

	/**
	 * DB2 and Cloudscape write the database clock as "current timestamp" with a space, while SQL
	 * Server and MySQL use "current_timestamp". The four texts differ only there, so a change to
	 * the columns must be made in all four.
	 */
	private final static String s_SQLDB2 = "UPDATE banneddoc SET FCOUNT=?,PCOUNT=0,LASTUPDATED=current timestamp" + "  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?"; // $NON-NLS-1$
	private final static String s_SQLServer = "UPDATE banneddoc SET FCOUNT=?,PCOUNT=0,LASTUPDATED=current_timestamp" + "  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?"; // $NON-NLS-1$
	private final static String s_SQLCloudscape = "UPDATE banneddoc SET FCOUNT=?,PCOUNT=0,LASTUPDATED=current timestamp" + "  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?"; // $NON-NLS-1$
	private final static String s_MySQL = "UPDATE banneddoc SET FCOUNT=?,PCOUNT=0,LASTUPDATED=current_timestamp" + "  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?"; // $NON-NLS-1$
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(BANNEDDOC)" + "SET FCOUNT=?,PCOUNT=0,LASTUPDATED=@sysdate" + " WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?"); // $NON-NLS-1$

	@Override
	public String getSqlString() {
		// SQL Server is tested first, then MySQL, then Cloudscape. A database that matches none of
		// the three falls through to the DB2 text.
		if (isSQLServer())
			return s_SQLServer;
		if (isMySQL())
			return s_MySQL;
		return (isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
	}

	/**
	 * Creates a fresh single-use instance per call and returns the int that executeStatement
	 * produces, without changing it.
	 */
	public static int execute(int fcount, long tsAccountId, String guid) throws PersistenceException {
		final UpdateBannedDocSetFCountClearPCount q = new UpdateBannedDocSetFCountClearPCount(fcount, tsAccountId, guid);
		return q.executeStatement(false, true);
	}

	/**
	 * couple of methods for enterprise migration; they run with a different StatementExecutor
	 */
	public static int executeEnterpriseMigration(int fcount, long tsAccountId, String guid) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// The migration executor is installed before the statement runs, and the finally block
		// restores the thread default even when executeStatement throws PersistenceException.
		// Without it, later statements on the same thread would keep using the migration executor.
		final UpdateBannedDocSetFCountClearPCount q = new UpdateBannedDocSetFCountClearPCount(fcount, tsAccountId, guid);
		try {
			return q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Same as the three-argument execute, but passes the exception filter on to executeStatement.
	 */
	public static int execute(int fcount, long tsAccountId, String guid, ISQLExceptionFilter filter) throws PersistenceException {
		final UpdateBannedDocSetFCountClearPCount q = new UpdateBannedDocSetFCountClearPCount(fcount, tsAccountId, guid);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(int fcount, long tsAccountId, String guid, ISQLExceptionFilter filter) throws PersistenceException {
		// setup the StatementExecutor
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final UpdateBannedDocSetFCountClearPCount q = new UpdateBannedDocSetFCountClearPCount(fcount, tsAccountId, guid);
		try {
			return q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	private final int m_fcount;
	private final long m_tsAccountId;
	private final String m_guid;

	public UpdateBannedDocSetFCountClearPCount(int fcount, long tsAccountId, String guid) {
		m_fcount = fcount;
		m_tsAccountId = tsAccountId;
		m_guid = guid;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Indexes follow the placeholders in order: 1 is FCOUNT, 2 is TS_ACCOUNT_ID and 3 is
		// BACKEND_GUID. PCOUNT and LASTUPDATED take no parameter.
		statement.setInt(1, m_fcount);
		statement.setLong(2, m_tsAccountId);
		statement.setString(3, m_guid);
	}

}
