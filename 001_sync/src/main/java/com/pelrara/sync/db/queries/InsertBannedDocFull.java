/*
 * Inserts one row into the banneddoc table: a guid, a type code, an account id, two counts and a
 * last-updated timestamp. Each static execute method builds a one-shot instance with final fields
 * and runs it through the inherited executeStatement, passing the flags false and true. The
 * getSqlString and setParameters overrides supply the SQL text and bind the stored values. The
 * executeEnterpriseMigration variants make an EnterpriseMigrationStatementExecutor the thread's
 * default executor for that single call and reset the default in a finally block.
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
import java.sql.Timestamp;

public final class InsertBannedDocFull extends AbstractUpdateStatement {
	/**
	 * The column order here fixes the placeholder indexes that setParameters must use:
	 * BACKEND_GUID is ?1, TYPE is ?2, and so on up to LASTUPDATED at ?6.
	 */
	static private final String s_SQL =
		"INSERT INTO banneddoc (BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,FCOUNT,LASTUPDATED)VALUES(?,?,?,?,?,?)";

	static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(BANNEDDOC)(BACKEND_GUID,TYPE,TS_ACCOUNT_ID,PCOUNT,FCOUNT,LASTUPDATED)VALUES(?,?,?,?,?,?)");

	private final String m_guid;
	private final int m_infoType;
	private final long m_tsAccountID;
	private final int m_pCount;
	private final int m_fCount;
	private final Timestamp m_lastUpdated;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Runs on whatever executor is already the thread's default. Unlike the other insert
	 * statements in this package, it passes true as the second flag.
	 */
	public static int execute(String guid, int infoType, long tsAccountID, int pCount, int fCount, Timestamp lastUpdated) throws PersistenceException {
		final InsertBannedDocFull q =
			new InsertBannedDocFull(guid, infoType, tsAccountID, pCount, fCount, lastUpdated);

		return q.executeStatement(false, true);
	}

	public static int executeEnterpriseMigration(String guid, int infoType, long tsAccountID, int pCount, int fCount, Timestamp lastUpdated) throws PersistenceException {
		// The executor is set before the try so that the finally below resets the thread default
		// even when executeStatement throws. Without the reset, later statements on this thread
		// would keep running through the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertBannedDocFull q =
				new InsertBannedDocFull(guid, infoType, tsAccountID, pCount, fCount, lastUpdated);
		final int ret;
		try {
			ret = q.executeStatement(false, true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Works like the plain execute but hands the caller's ISQLExceptionFilter to executeStatement.
	 */
	public static int execute(String guid, int infoType, long tsAccountID, int pCount, int fCount, Timestamp lastUpdated, ISQLExceptionFilter filter) throws PersistenceException {
		final InsertBannedDocFull q =
			new InsertBannedDocFull(guid, infoType, tsAccountID, pCount, fCount, lastUpdated);

		return q.executeStatement(filter, false, true);
	}

	public static int executeEnterpriseMigration(String guid, int infoType, long tsAccountID, int pCount, int fCount, Timestamp lastUpdated, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertBannedDocFull q =
				new InsertBannedDocFull(guid, infoType, tsAccountID, pCount, fCount, lastUpdated);
		final int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public InsertBannedDocFull(String guid, int infoType, long tsAccountID, int pCount, int fCount, Timestamp lastUpdated) {
		this.m_guid = guid;
		this.m_infoType = infoType;
		this.m_tsAccountID = tsAccountID;
		this.m_pCount = pCount;
		this.m_fCount = fCount;
		this.m_lastUpdated = lastUpdated;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// These indexes match the column list in s_SQL one for one, so reordering either side
		// without the other binds values to the wrong columns.
		statement.setString(1, m_guid);
		statement.setInt(2, m_infoType);
		statement.setLong(3, m_tsAccountID);
		statement.setInt(4, m_pCount);
		statement.setInt(5, m_fCount);
		statement.setTimestamp(6, m_lastUpdated);
	}
}
