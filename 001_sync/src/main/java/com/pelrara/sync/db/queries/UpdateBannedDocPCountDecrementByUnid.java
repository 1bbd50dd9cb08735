/*
 * Lowers PCOUNT by one and refreshes LASTUPDATED on the banneddoc row for an account id and
 * backend GUID, in the SQL dialect of the current database. The static methods build an instance
 * from the two keys and call executeStatement, which takes the text from getSqlString and binds
 * the keys in setParameters. The EnterpriseMigration variants route the call through an
 * EnterpriseMigrationStatementExecutor set as the thread default and reset in finally. The filter
 * variants pass an ISQLExceptionFilter to the base class.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

public final class UpdateBannedDocPCountDecrementByUnid extends AbstractUpdateStatement {

	/**
	 * The subtraction happens inside the database in a single UPDATE, so no prior read of PCOUNT
	 * is needed; the statement applies no lower bound to the result.
	 */
	private static final String s_SQLDB2 = "UPDATE banneddoc SET PCOUNT=PCOUNT-1,LASTUPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_SQLServer = "UPDATE banneddoc SET PCOUNT=PCOUNT-1,LASTUPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_SQLCloudscape = "UPDATE banneddoc SET PCOUNT=PCOUNT-1,LASTUPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_MySQL = "UPDATE banneddoc SET PCOUNT=PCOUNT-1,LASTUPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(BANNEDDOC)SET PCOUNT=PCOUNT-1,LASTUPDATED=@sysdate WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?");

	@Override
	public String getSqlString() {
		// SQL Server and MySQL are checked first and get current_timestamp; any other database
		// gets the spaced current timestamp form, with Cloudscape and DB2 holding identical text.
		if (isSQLServer()) {
			return s_SQLServer;
		} else if (isMySQL()) {
			return s_MySQL;
		} else
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	public static int execute(long tsAccountId, String guid) throws PersistenceException {
		UpdateBannedDocPCountDecrementByUnid q = new UpdateBannedDocPCountDecrementByUnid(tsAccountId, guid);
		return q.executeStatement(false, true);
	}

	/**
	 * The migration executor is set before the try block and removed in finally, so it applies to
	 * this one statement only.
	 */
	public static int executeEnterpriseMigration(long tsAccountId, String guid) throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateBannedDocPCountDecrementByUnid q = new UpdateBannedDocPCountDecrementByUnid(tsAccountId, guid);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(long tsAccountId, String guid, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateBannedDocPCountDecrementByUnid q = new UpdateBannedDocPCountDecrementByUnid(tsAccountId, guid);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(long tsAccountId, String guid, ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateBannedDocPCountDecrementByUnid q = new UpdateBannedDocPCountDecrementByUnid(tsAccountId, guid);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final long m_tsAccountId;

	private final String m_guid;

	public UpdateBannedDocPCountDecrementByUnid(long tsAccountId, String guid)

	{
		m_tsAccountId = tsAccountId;

		m_guid = guid;

	}

	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
		// Index 1 is the long account id and index 2 the GUID string, matching TS_ACCOUNT_ID and
		// BACKEND_GUID in every dialect's text.
		statement.setLong(1, m_tsAccountId);

		statement.setString(2, m_guid);

	}

}
