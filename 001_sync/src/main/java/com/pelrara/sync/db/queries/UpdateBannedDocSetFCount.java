/*
 * Sets FCOUNT to a given value and refreshes LASTUPDATED on the banneddoc row matching an account
 * id and backend GUID. The text is chosen per database in getSqlString, and the base class's
 * executeStatement binds the three values through setParameters. The static execute methods wrap
 * the arguments in an instance. The EnterpriseMigration versions run the update through an
 * EnterpriseMigrationStatementExecutor set as the thread default and reset in finally. The filter
 * overloads forward an ISQLExceptionFilter.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

public final class UpdateBannedDocSetFCount extends AbstractUpdateStatement {

	/**
	 * Unlike the increment and decrement statements, FCOUNT receives an absolute value from the
	 * caller, so repeating the call with the same fcount leaves the same count.
	 */
	private static final String s_SQLDB2 = "UPDATE banneddoc SET FCOUNT=?,LASTUPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_SQLServer = "UPDATE banneddoc SET FCOUNT=?,LASTUPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_SQLCloudscape = "UPDATE banneddoc SET FCOUNT=?,LASTUPDATED=current timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String s_MySQL = "UPDATE banneddoc SET FCOUNT=?,LASTUPDATED=current_timestamp  WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("UPDATE @tab(BANNEDDOC)SET FCOUNT=?,LASTUPDATED=@sysdate WHERE TS_ACCOUNT_ID=? and BACKEND_GUID=?");

	@Override
	public String getSqlString() {
		// SQL Server and MySQL take current_timestamp; every other database falls through to the
		// spaced form, which Cloudscape and DB2 share.
		if (isSQLServer()) {
			return s_SQLServer;
		} else if (isMySQL()) {
			return s_MySQL;
		} else
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}

	public static int execute(int fcount, long tsAccountId, String guid) throws PersistenceException {
		UpdateBannedDocSetFCount q = new UpdateBannedDocSetFCount(fcount, tsAccountId, guid);
		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(int fcount, long tsAccountId, String guid)
			throws PersistenceException {
		// The thread default executor stays in effect only until the finally block resets it,
		// including when executeStatement throws.
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateBannedDocSetFCount q = new UpdateBannedDocSetFCount(fcount, tsAccountId, guid);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(int fcount, long tsAccountId, String guid, ISQLExceptionFilter filter)
			throws PersistenceException {
		UpdateBannedDocSetFCount q = new UpdateBannedDocSetFCount(fcount, tsAccountId, guid);
		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(int fcount, long tsAccountId, String guid, ISQLExceptionFilter filter)
			throws PersistenceException {
		StatementExecuter
				.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		UpdateBannedDocSetFCount q = new UpdateBannedDocSetFCount(fcount, tsAccountId, guid);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final int m_fcount;

	private final long m_tsAccountId;

	private final String m_guid;

	public UpdateBannedDocSetFCount(int fcount, long tsAccountId, String guid)

	{
		m_fcount = fcount;

		m_tsAccountId = tsAccountId;

		m_guid = guid;

	}

	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
		// The count comes first because FCOUNT=? is the first placeholder: execute(3, 12, "g")
		// binds FCOUNT=3, TS_ACCOUNT_ID=12 and BACKEND_GUID='g'.
		statement.setInt(1, m_fcount);

		statement.setLong(2, m_tsAccountId);

		statement.setString(3, m_guid);

	}

}
