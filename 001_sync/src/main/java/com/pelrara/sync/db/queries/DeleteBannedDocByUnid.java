/*
 * Deletes the banneddoc rows matching one account id and one backend GUID. An instance holds the
 * two values, and setParameters binds them into the prepared statement when executeStatement runs
 * it. Each static method constructs such an instance, executes it and returns the int result. The
 * migration variants set an EnterpriseMigrationStatementExecutor as the thread's default executer
 * around the call and reset it in finally. The filter overloads also forward an
 * ISQLExceptionFilter.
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

public final class DeleteBannedDocByUnid extends AbstractUpdateStatement {

    /**
     * Both conditions must hold: with account 42 and GUID A1, a row for account 42 with GUID B2
     * stays, and only rows holding both 42 and A1 are removed.
     */
    private static final String s_SQL = "DELETE FROM banneddoc WHERE TS_ACCOUNT_ID=? AND BACKEND_GUID=?";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(BANNEDDOC)where TS_ACCOUNT_ID=? and BACKEND_GUID=?");

    @Override public String getSqlString() { return s_SQL; }

    /**
     * Batch or single execution version.
     *
     * @throws PersistenceException
     */
	public static int execute( long tsAccountId, String guid ) throws PersistenceException {
		DeleteBannedDocByUnid q = new DeleteBannedDocByUnid(tsAccountId, guid);
		// Unlike the table-wide deletes in this package, this statement passes true as the second
		// flag.
		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(long tsAccountId, String guid ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteBannedDocByUnid q = new DeleteBannedDocByUnid(tsAccountId, guid);
			ret = q.executeStatement(false, true);
		} finally {
			// In finally so a failed delete still resets the thread's default executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Execute with ISQLExceptionFilter, batch or single execution version.
     *
     * @param  filter ISQLExceptionFilter object
     * @throws PersistenceException
     */
	public static int execute( long tsAccountId, String guid, ISQLExceptionFilter filter ) throws PersistenceException {
		DeleteBannedDocByUnid q = new DeleteBannedDocByUnid(tsAccountId, guid);
		// The same flags as the unfiltered call; only the filter is added.
		return q.executeStatement(filter, false, true);
	}

	/**
	 * Execute with ISQLExceptionFilter, batch or single for the enterprise migration execution version.
	 *
	 * @param  filter ISQLExceptionFilter object
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration( long tsAccountId, String guid, ISQLExceptionFilter filter ) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		int ret;
		try {
			DeleteBannedDocByUnid q = new DeleteBannedDocByUnid(tsAccountId, guid);
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * Final and set only by the constructor, so an instance always deletes for the same account
     * and GUID pair.
     */
    private final long m_tsAccountId;
    private final String m_guid;

    public DeleteBannedDocByUnid(long tsAccountId, String guid) {
        m_tsAccountId = tsAccountId;
        m_guid = guid;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // JDBC indexes start at 1; this order must match the placeholders, so swapping the two
        // calls would bind the account id to BACKEND_GUID and the GUID to TS_ACCOUNT_ID.
        statement.setLong(1, m_tsAccountId);
        statement.setString(2, m_guid);
    }
}
