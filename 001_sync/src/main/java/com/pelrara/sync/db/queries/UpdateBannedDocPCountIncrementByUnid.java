/*
 * Raises PCOUNT by one and stamps LASTUPDATED on the banneddoc row chosen by account id and
 * backend GUID. The static entry points construct an instance with the two keys and run
 * executeStatement, which asks getSqlString for dialect-specific text and setParameters for the
 * bindings. The EnterpriseMigration variants make an EnterpriseMigrationStatementExecutor the
 * thread's default executor for the duration of the call. The variants that take an
 * ISQLExceptionFilter hand it to the base class.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

public final class UpdateBannedDocPCountIncrementByUnid extends AbstractUpdateStatement {

	/**
	 * The addition runs inside the database as one UPDATE: a row with PCOUNT 4 becomes 5 without
	 * any read from Java.
	 */
	private static final String s_SQLDB2 = "UPDATE banneddoc SET PCOUNT=PCOUNT+1,LASTUPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_SQLServer = "UPDATE banneddoc SET PCOUNT=PCOUNT+1,LASTUPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_SQLCloudscape = "UPDATE banneddoc SET PCOUNT=PCOUNT+1,LASTUPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_MySQL = "UPDATE banneddoc SET PCOUNT=PCOUNT+1,LASTUPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(BANNEDDOC)SET PCOUNT=PCOUNT+1,LASTUPDATED=@sysdate WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?");

	@Override
	public String getSqlString() {
		// Dialects are tried in this order: SQL Server, then MySQL (both using current_timestamp),
		// then Cloudscape, with DB2 as the fallback (both using current timestamp).
		if (isSQLServer()) {
			return s_SQLServer;
		} else if (isMySQL()) {
			return s_MySQL;
		} else
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	public static int execute(long tsAccountId, String guid) throws PersistenceException {
		UpdateBannedDocPCountIncrementByUnid q = new UpdateBannedDocPCountIncrementByUnid(tsAccountId, guid);
		return q.executeStatement(false, true);
	}

	/**
	 * The executor is installed ahead of the try and reset in finally, so an exception from the
	 * update does not leave it as the thread's default.
	 */
	public static int executeEnterpriseMigration(long tsAccountId, String guid) throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateBannedDocPCountIncrementByUnid q = new UpdateBannedDocPCountIncrementByUnid(tsAccountId, guid);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(long tsAccountId, String guid, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateBannedDocPCountIncrementByUnid q = new UpdateBannedDocPCountIncrementByUnid(tsAccountId, guid);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(long tsAccountId, String guid, ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateBannedDocPCountIncrementByUnid q = new UpdateBannedDocPCountIncrementByUnid(tsAccountId, guid);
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

	public UpdateBannedDocPCountIncrementByUnid(long tsAccountId, String guid)

	{
		m_tsAccountId = tsAccountId;

		m_guid = guid;

	}

	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
		// The parameter order, account id then GUID, is the same in all four SQL variants.
		statement.setLong(1, m_tsAccountId);

		statement.setString(2, m_guid);

	}

}
