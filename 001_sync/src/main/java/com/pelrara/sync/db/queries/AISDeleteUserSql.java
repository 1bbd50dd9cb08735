package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * executes a delete statement (or update statement), no results returned.
 * This class of query is intended for delete or update query execution, no results rows are expected.
 */
public final class AISDeleteUserSql extends AbstractUpdateStatement
{
	/**
	 * Deletes every graduated_sync row for the account, whatever its PIM type.
	 */
	private static final String s_SQL = "DELETE FROM graduated_sync WHERE TS_ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(GRADUATED_SYNC)where ts_account_id=?");

	private final long m_accountId;

	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * execute plain update statement
	 */
	public static int execute(long accountId )
	throws PersistenceException {
		AISDeleteUserSql q = new AISDeleteUserSql(accountId);
		// Unlike the insert and update classes, this delete passes true for retry.
		return q.executeStatement(false/*for_batch*/, true/*retry*/);
	}
	
	/**
	 * execute plain update statement using special EnterpriseMigrationStatementExecuter
	 */
	public static int executeEnterpriseMigration(long accountId )
	throws PersistenceException {
		// The executor change is thread-wide, so the finally reset must stay even though the
		// constructor cannot throw.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		try {
			AISDeleteUserSql q = new AISDeleteUserSql(accountId);
			return q.executeStatement(false/*for_batch*/, true/*retry*/);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * execute update statement user results from passed in filter.
	 */
	public static int execute( long accountId, ISQLExceptionFilter filter )
		throws PersistenceException {
			AISDeleteUserSql q = new AISDeleteUserSql(accountId);
			// The filter decides how SQL exceptions surface. Retry stays true here as well.
			return q.executeStatement(filter, false/*for_batch*/, true/*retry*/);
	}

	/**
	 * execute update statement using special EnterpriseMigrationStatementExecuter, results from passed in filter.
	 */
	public static int executeEnterpriseMigration( long accountId, ISQLExceptionFilter filter )
		throws PersistenceException {
			StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
			try {
				AISDeleteUserSql q = new AISDeleteUserSql(accountId);
				return q.executeStatement(filter, false/*for_batch*/, true/*retry*/);
			} finally {
				StatementExecuter.resetThreadDefaultStatementExecuter();
			}
	}

	public AISDeleteUserSql( long accountId ) {
		super();
		m_accountId = accountId;
	}

	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		statement.setLong	( 1, m_accountId);
	}
}
